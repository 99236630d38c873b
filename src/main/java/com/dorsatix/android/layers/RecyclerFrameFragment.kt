/*
 * Abstract list fragment that, when its arguments hold FRAME_MODE = true, runs embedded in a
 * frame. In that mode it hides its toolbar, applies a top padding from PADDING_TOP_EXTRA, and
 * keeps a running scroll total that switches the background between transparent and opaque light
 * grey. The scroll total and alpha are saved and restored across recreation, and applyPaddingTop
 * can later shrink the padding. Outside frame mode every hook returns early, and the fragment acts
 * as a plain BaseFragment.
 */
package com.dorsatix.android.layers

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.district.R
import com.dorsatix.android.extensions.views.FrameFragmentRecyclerView
import viewutils.setTopPadding

/**
 * Базовый фрагмент для списков, поддерживающий режим фрейма
 */
abstract class RecyclerFrameFragment: BaseFragment() {

    /**
     * Флаг показывает, что фрагмент создан в режиме фрейма
     */
    val isFrameMode get() = arguments!!.getBoolean("FRAME_MODE", false)
    /**
     * Последние прокрученное состояние списка
     */
    var scrollY: Int = 0
    /**
     * Последние состояние альфы
     */
    var lastAlpha: Int = 0

    /**
     * Value passed to the recycler's setParentFragmentPaddingTop. Subclasses override it.
     */
    open val paddingTop: Int = 0

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State is saved only in frame mode, which matches the early return on restore.
        if (!isFrameMode) {
            return
        }
        outState.putInt("SCROLL_Y_COUNTER_INSTANCE", scrollY)
        outState.putInt("LAST_ALPHA_INSTANCE", lastAlpha)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isFrameMode) {
            return
        }
        // The restored alpha is applied at once, so the background matches the scroll position
        // before any new scroll event.
        if (savedInstanceState != null) {
            scrollY = savedInstanceState.getInt("SCROLL_Y_COUNTER_INSTANCE")
            lastAlpha = savedInstanceState.getInt("LAST_ALPHA_INSTANCE")
            view.setBackgroundColor(Color.argb(lastAlpha, 245, 245, 245))
        }
        // Without a recycler, setup stops here, and the toolbar stays visible and the view stays
        // clickable.
        val recycler = view.findViewById<FrameFragmentRecyclerView?>(R.id.recycler) ?: return
        recycler.setTopPadding(arguments!!.getInt("PADDING_TOP_EXTRA"))
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Фон становится непрозрачным, когда список прокручен за верхний отступ
                scrollY += dy
                // Example: paddingTop 120, scrolls of 50 then 80 give scrollY 130 ≥ 120, so alpha
                // is 255. Scrolling back 20 gives 110, so alpha is 0. There are only two states,
                // with no fade.
                lastAlpha = if (scrollY >= recycler.paddingTop) 255 else 0
                view.setBackgroundColor(Color.argb(lastAlpha, 245, 245, 245))
            }
        })
        view.findViewById<View>(R.id.toolbar).visibility = View.GONE
        // A non-clickable, non-focusable root does not consume touches, so the frame beneath can
        // receive them.
        view.isClickable = false
        view.isFocusable = false
        recycler.setParentFragmentPaddingTop(paddingTop)
    }

    fun applyPaddingTop(paddingTop: Int) {
        if (!isFrameMode) {
            return
        }
        val view = this.view!!
        val recyclerView = view.findViewById<RecyclerView?>(R.id.recycler) ?: return
        // The padding can only shrink. With a stored 200, a new 150 is applied and stored, while a
        // new 250 is ignored.
        if (arguments!!.getInt("PADDING_TOP_EXTRA") > paddingTop) {
            arguments!!.putInt("PADDING_TOP_EXTRA", paddingTop)
            recyclerView.setTopPadding(paddingTop)
            // The list goes back to its top, so the scroll counter and the background start over.
            scrollY = 0
            lastAlpha = 0
            view.setBackgroundColor(Color.argb(lastAlpha, 245, 245, 245))
            recyclerView.scrollToPosition(0)
        }
    }

    companion object

}
