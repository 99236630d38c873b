/*
 * View extensions: one sets a background drawable (null clears it), and the other sets a text
 * colour from a colour resource, resolved with the view's own context.
 */
package viewstyle

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun View.applyBackground(drawable: Drawable?) {
    background = drawable
}

fun TextView.applyTextColorRes(@ColorRes colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))
