/*
 * Shows HTML in compact mode and trims the whitespace the conversion leaves at either end.
 */
package utils

import android.widget.TextView
import androidx.core.text.HtmlCompat

fun setFormattedText(textView: TextView, text: String) {
    textView.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
}
