/*
 * Sets a view's background or an image view's picture from a drawable resource id, each with one
 * view call.
 */
package styling

import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes

object ViewStyler {
    fun applyBackground(view: View, @DrawableRes drawableRes: Int) = view.setBackgroundResource(drawableRes)

    fun applyIcon(imageView: ImageView, @DrawableRes iconRes: Int) = imageView.setImageResource(iconRes)
}
