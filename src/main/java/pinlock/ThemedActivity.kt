/*
 * A pin lock screen driven by a step machine: each full-length entry in the pin field goes to
 * onPinEntered, which acts on the current step and moves to the next one. Subclasses give the pin
 * length and the reset dialog and receive setup and change callbacks; the end of each path
 * finishes the activity with RESULT_OK.
 */
package pinlock

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.dorsatix.android.district.R
import core.BaseActivity

/**
 * Pin entry of [getPinLength] digits, kept in the app's preferences: the first pin is set once a second entry
 * confirms it; later entries unlock, and after the current pin a new one replaces it.
 */
abstract class ThemedActivity : BaseActivity() {

    /**
     * SETUP then CONFIRM set the first pin; UNLOCK checks it; CHANGE_CHECK then CHANGE replace it
     * once the old pin is entered.
     */
    private enum class Step { SETUP, CONFIRM, UNLOCK, CHANGE_CHECK, CHANGE }

    /**
     * Lazy because getSharedPreferences needs the activity's context, which is not attached while
     * fields are initialized.
     */
    private val preferences by lazy { getSharedPreferences("dorsatix_prefs", Context.MODE_PRIVATE) }
    private var step = Step.UNLOCK
    private var firstEntry = ""

    abstract fun showResetPinDialog()

    abstract fun getPinLength(): Int

    abstract fun onPinSetupStarted(pinCode: Int)

    abstract fun onPinCodeChanged(pinCode: Int)

    abstract fun onPinSetupFinished(pinCode: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pin_lock_layout)
        findViewById<EditText>(R.id.pin_input).apply {
            // Caps the field at the pin length, so the listener below sees at most that many
            // characters.
            filters = arrayOf(InputFilter.LengthFilter(getPinLength()))
            doAfterTextChanged { s ->
                if (s == null || s.length < getPinLength()) return@doAfterTextChanged
                val pin = s.toString()
                // Clearing fires this listener again with empty text, which the length check ends
                // at once; the pin was copied out first.
                s.clear()
                onPinEntered(pin)
            }
        }
        findViewById<TextView>(R.id.pin_change).setOnClickListener { show(Step.CHANGE_CHECK, R.string.pin_enter) }
        findViewById<TextView>(R.id.pin_reset).setOnClickListener { showResetPinDialog() }
        if (storedPin() == null) show(Step.SETUP, R.string.pin_setup) else show(Step.UNLOCK, R.string.pin_enter)
    }

    private fun storedPin() = preferences.getString(PIN_KEY, null)

    private fun show(step: Step, titleRes: Int) {
        this.step = step
        findViewById<TextView>(R.id.pin_title).setText(titleRes)
        findViewById<TextView>(R.id.pin_change).isVisible = step == Step.UNLOCK
    }

    private fun onPinEntered(pin: String) {
        when (step) {
            Step.SETUP -> {
                firstEntry = pin
                // toInt drops leading zeros, so an entry of 0042 reaches the callbacks as 42 while
                // the stored string keeps 0042.
                onPinSetupStarted(pin.toInt())
                show(Step.CONFIRM, R.string.pin_confirm)
            }
            Step.CONFIRM -> if (pin == firstEntry) {
                savePin(pin)
                onPinSetupFinished(pin.toInt())
                unlock()
            } else {
                // A mismatch restarts setup, so the next entry replaces firstEntry and both
                // entries must be typed again.
                show(Step.SETUP, R.string.pin_wrong)
            }
            Step.UNLOCK -> if (pin == storedPin()) unlock() else show(Step.UNLOCK, R.string.pin_wrong)
            Step.CHANGE_CHECK -> if (pin == storedPin()) show(Step.CHANGE, R.string.pin_setup) else show(Step.UNLOCK, R.string.pin_wrong)
            // The new pin is saved on its first entry; this step has no confirm entry.
            Step.CHANGE -> {
                savePin(pin)
                onPinCodeChanged(pin.toInt())
                unlock()
            }
        }
    }

    private fun savePin(pin: String) = preferences.edit().putString(PIN_KEY, pin).apply()

    private fun unlock() {
        // Whoever started this activity for a result gets RESULT_OK once the pin is accepted or
        // set.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        private const val PIN_KEY = "PIN_CODE"
    }
}
