/*
 * Gives every screen its shared UI plumbing. The error/loading stub and the progress overlay are
 * created on demand inside overlayHost, which is the fragment's root or its container. Both views
 * are reused until onDestroyView removes them. onDestroyView also cancels the coroutines started
 * in viewContext and closes the progress dialog. Errors either show on the stub, with a retry
 * button that falls back to onRetry, or appear as a toast through handleError.
 */
package com.dorsatix.android.layers

import android.app.ProgressDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RawRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.district.R
import com.dorsatix.android.router.AnalyticsRouter
import core.UiContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import mvp.BasePresenter
import views.ViewIds
import kotlin.coroutines.CoroutineContext

/**
 * Base of the screens: navigation, the error and loading stub, the progress overlay and dialog.
 */
abstract class BaseFragment : AnalyticsFragment<BasePresenter>() {

    /**
     * A read-only public view of mRouter.
     */
    val router: AnalyticsRouter
        get() = mRouter

    /**
     * A separate BasePresenter made for each fragment instance and returned by getActivePresenter.
     */
    private val activePresenter = BasePresenter()
    /**
     * Created by stub() on first need and cleared in onDestroyView.
     */
    private var stubView: View? = null
    private var progressView: View? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Because this is a SupervisorJob, one failing child doesn't cancel its siblings.
     * onDestroyView calls cancelChildren rather than cancel, so the job stays usable for the next
     * view this fragment creates.
     */
    private val viewJob = SupervisorJob()

    /** The UI context of the screen's own work: it is cancelled with the screen's view, so no answer reaches a view that is gone. */
    val viewContext: CoroutineContext
        get() = UiContext.main() + viewJob

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds the stub right after the view exists; whether it shows at first depends on the
        // visibility set in base_error_stub.
        stub()
    }

    override fun onDestroyView() {
        // Coroutines are cancelled before the views go, so none of them resumes against a removed
        // view. The stub and overlay are removed from whatever parent holds them. When that parent
        // is the container, they would otherwise stay behind after the fragment's view is gone.
        viewJob.cancelChildren()
        hideProgressDialog()
        listOf(stubView, progressView).forEach { (it?.parent as? ViewGroup)?.removeView(it) }
        stubView = null
        progressView = null
        super.onDestroyView()
    }

    /** The screen's root if it can hold a child over the others, else the container it sits in. */
    private fun overlayHost(): ViewGroup? = listOf(view, view?.parent).firstOrNull {
        // && binds tighter than ||, so the scroll-view exclusion only applies to the FrameLayout
        // branch. A NestedScrollView root inside a FrameLayout container therefore yields the
        // container. When neither the root nor its parent qualifies, the result is null and no
        // stub or overlay is shown.
        it is FrameLayout && it !is ScrollView && it !is HorizontalScrollView && it !is NestedScrollView ||
            it is ConstraintLayout || it is RelativeLayout || it is CoordinatorLayout
    } as ViewGroup?

    private fun stub(): View? = stubView ?: overlayHost()?.let { host ->
        LayoutInflater.from(host.context).inflate(R.layout.base_error_stub, host, false).also {
            // The view is inflated without attaching and then added last, so it takes layout
            // params from the host and draws above the earlier children.
            host.addView(it)
            stubView = it
        }
    }

    /**
     * Loading shows the spinner and hides the button; an error does the reverse. The settings view
     * is hidden here, and showErrorStub may show it again.
     */
    private fun showStub(message: String?, loading: Boolean): View? = stub()?.apply {
        visibility = View.VISIBLE
        findViewById<View>(R.id.stub_progress).isVisible = loading
        findViewById<TextView>(R.id.stub_message).text = message
        findViewById<View>(R.id.stub_button).isVisible = !loading
        findViewById<View>(ViewIds.settings).isVisible = false
    }

    /**
     * A tap hides the stub first, then runs onRetryClick if one was given. invoke returns Unit,
     * which is never null, so onRetry runs only when onRetryClick is null. The settings view stays
     * hidden.
     */
    fun showError(error: ErrorResponse.Code, isAuthError: Boolean = false, onRetryClick: ((View) -> Unit)? = null) {
        showErrorStub(error, isAuthError, View.OnClickListener {
            hideError()
            onRetryClick?.invoke(it) ?: onRetry()
        }, R.raw.glow_loading, getString(R.string.base_retry), false)
    }

    fun showErrorView(error: ErrorResponse.Code, onRetryClick: (() -> Unit)? = null) {
        // When no callback is given, the wrapper lambda calls onRetry.
        showError(error) { onRetryClick?.invoke() ?: onRetry() }
    }

    fun showErrorStub(error: ErrorResponse.Code, isAuthError: Boolean, onClickListener: View.OnClickListener,
                      @RawRes animationRes: Int, buttonText: String, showSettings: Boolean) {
        // The progress overlay is hidden first so it doesn't cover the error. Without an overlay
        // host, the method returns with nothing shown.
        hideProgress()
        val stub = showStub(error.message, false) ?: return
        stub.findViewById<Button>(R.id.stub_button).apply {
            text = buttonText
            setOnClickListener(onClickListener)
        }
        stub.findViewById<View>(ViewIds.settings).isVisible = showSettings
    }

    fun hideError() {
        // Only hides the stub; the view stays in place for the next show.
        stubView?.visibility = View.GONE
    }

    fun showLoading(@RawRes animationRes: Int = R.raw.glow_loading, message: String? = null) {
        // Any button left from an earlier error is hidden while the spinner shows.
        showStub(message, true)
    }

    fun showProgress() {
        // The overlay is built once and reused. It fills the host and is clickable, so taps don't
        // reach the views beneath it. 0x66FFFFFF is white at about 40% opacity.
        val overlay = progressView ?: overlayHost()?.let { host ->
            FrameLayout(host.context).apply {
                isClickable = true
                setBackgroundColor(0x66FFFFFF)
                addView(ProgressBar(context), FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                host.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                progressView = this
            }
        }
        overlay?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressView?.visibility = View.GONE
    }

    fun showProgressDialog(message: String? = null) {
        // The earlier dialog is closed first, so at most one is open. With no context, the elvis
        // return leaves before a dialog is shown. The arguments make the dialog indeterminate and
        // not cancelable, so back can't dismiss it.
        hideProgressDialog()
        progressDialog = ProgressDialog.show(context ?: return, null, message, true, false)
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun handleError(error: ErrorResponse.Code) {
        // Does nothing when the fragment has no context.
        Toast.makeText(context ?: return, error.message, Toast.LENGTH_LONG).show()
    }

    /** Called by the activity on back. */
    open fun onBackPressed() = onBack()

    /**
     * By default, going back pops one screen through the router; subclasses override this to
     * handle back themselves.
     */
    open fun onBack() = router.exit()

    /** Called by the retry button of an error that has no retry action of its own. */
    open fun onRetry() {}

    fun getActivePresenter(): BasePresenter = activePresenter
}
