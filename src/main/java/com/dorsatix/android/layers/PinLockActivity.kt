/*
 * Concrete PIN-lock screen built on ThemedActivity. It fixes the PIN length at 4 digits and
 * ignores the PIN setup and change callbacks. The reset dialog's confirm action only closes the
 * activity.
 */
package com.dorsatix.android.layers

import com.afollestad.materialdialogs.MaterialDialog
import com.dorsatix.android.district.R
import core.UiContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pinlock.ThemedActivity

class PinLockActivity : ThemedActivity() {

    override fun showResetPinDialog() {
        MaterialDialog(this)
                .title(R.string.reset_pin_code)
                .message(R.string.reset_pin_dialog_message)
                .positiveButton(R.string.yes) {
                    // Confirming the reset only finishes the activity, posted to the main context.
                    // No PIN data is touched here.
                    GlobalScope.launch(UiContext.main()) {
                        finish()
                    }
                }
                .negativeButton(R.string.back) { it.dismiss() }
                .show()
    }

    /**
     * Four-digit PIN.
     */
    override fun getPinLength(): Int = 4

    /**
     * Setup and change events are ignored, so this activity stores no PIN itself.
     */
    override fun onPinSetupStarted(pinCode: Int) {
        //no-op
    }

    override fun onPinCodeChanged(pinCode: Int) {
        //no-op
    }

    override fun onPinSetupFinished(pinCode: Int) {
        //no-op
    }
}
