package gallery

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import utils.loadUrl

/** Shows the first of the given images full screen in a dialog, at once. */
class ImageGalleryViewer(context: Context, urls: List<String>) {

    val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        val imageView = ImageView(context)
        imageView.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(imageView)
        Glide.with(context).loadUrl(urls.first()).into(imageView)
        dialog.show()
    }
}
