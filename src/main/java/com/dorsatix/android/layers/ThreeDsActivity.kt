/*
 * Abstract activity that turns 3DS callbacks into onActivityResult calls and forwards every
 * activity result to the fragment in activity_content_layout. Back presses go to that fragment
 * when it is a BaseFragment. The lifecycle navigator gets a fresh router from createRouter on each
 * resume and loses it on pause.
 */
package com.dorsatix.android.layers

import android.content.Intent
import com.dorsatix.android.App
import com.dorsatix.android.district.R
import core.AppNavigator
import core.BaseActivity
import threeds.ThreeDsCallback

/**
 * Активити, передающая результат 3DS текущему фрагменту
 */
abstract class ThreeDsActivity: BaseActivity(), ThreeDsCallback {

    abstract fun createRouter(): AppNavigator

    /**
     * Передаем ошибку 3DS в текущий фрагмент через onActivityResult
     */
    override fun onThreeDsError(errorMessage: String?) {
        Intent().also {
            it.putExtra("THREE_DS_ERROR_MSG_EXTRA", errorMessage)
        }.run {
            // Request code 32459. Result 32457 means error and 32458 means success, and the
            // receiving fragment must check for these codes.
            onActivityResult(32459, 32457, this)
        }
    }

    /**
     * Передаем результат 3DS в текущий фрагмент через onActivityResult
     */
    override fun onThreeDsResult(md: String?, paRes: String?) {
        Intent().also {
            it.putExtra("THREE_DS_MD_EXTRA", md)
            it.putExtra("THREE_DS_PA_RES_EXTRA", paRes)
        }.run {
            onActivityResult(32459, 32458, this)
        }
    }

    /**
     * Вручную прокидываем результат активити в текущий фрагмент
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded by hand to the fragment holding the content container. If that
        // container is empty, the result goes nowhere.
        this.supportFragmentManager.findFragmentById(R.id.activity_content_layout)?.apply {
            onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        when (val fragment = this.supportFragmentManager.findFragmentById(R.id.activity_content_layout)) {
            is BaseFragment -> {
                // A BaseFragment handles back entirely, and the activity's default back is not
                // called.
                fragment.onBackPressed()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onPause() {
        // Removed before super.onPause, so navigation is not routed to this activity while it is
        // paused.
        App.getLifecycleNavigator().removeListener()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A new router is made on every resume, so createRouter must be cheap to call repeatedly.
        App.getLifecycleNavigator()
                .addListener(createRouter())
    }

    companion object
}
