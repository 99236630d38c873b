/*
 * Short toasts from a fragment: showToast does nothing when the fragment has no context, and
 * showToastRes resolves its string first through getString.
 */
package extensions

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Fragment.showToast(text: String?) {
    Toast.makeText(context ?: return, text, Toast.LENGTH_SHORT).show()
}

fun Fragment.showToastRes(@StringRes res: Int) = showToast(getString(res))
