package utils

import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Shows [text] with its HTML markup applied.
 */
fun setFormattedText(textView: TextView, text: String) {
    textView.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
}
