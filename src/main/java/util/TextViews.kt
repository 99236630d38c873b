package util

import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** Shows the text, or hides the view when there is none. */
fun TextView.bindText(text: String?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

fun TextView.isTextFitting() = (layout?.lineCount ?: 0) <= maxLines

/** Shows the first lines of the text; a tap shows it whole. */
fun TextView.setCollapsedText(lines: Int, text: String) {
    this.text = text
    maxLines = lines
    ellipsize = TextUtils.TruncateAt.END
    setOnClickListener {
        maxLines = Int.MAX_VALUE
        ellipsize = null
        setOnClickListener(null)
    }
}
