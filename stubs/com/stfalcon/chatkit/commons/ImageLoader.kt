// Stand-in for ChatKit's image loader callback (com.stfalcon.chatkit is not served).
package com.stfalcon.chatkit.commons

import android.widget.ImageView

fun interface ImageLoader {
    fun loadImage(imageView: ImageView?, url: String?, payload: Any?)
}
