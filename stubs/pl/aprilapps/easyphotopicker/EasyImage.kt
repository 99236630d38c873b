// Stand-in for EasyImage (pl.aprilapps.easyphotopicker is not served): takes a photo or picks one from the gallery and
// hands the picture, copied to a file in the cache, to a DefaultCallback.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import java.io.File

object EasyImage {
    private const val REQUEST_CAMERA = 0x3451
    private const val REQUEST_GALLERY = 0x3452

    /** The type given to the last open call, handed back with its result. */
    private var type = 0

    fun openCamera(fragment: Fragment, type: Int) {
        this.type = type
        fragment.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
    }

    fun openGallery(fragment: Fragment, type: Int) {
        this.type = type
        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
    }

    /** Results of other requests, and cancelled ones, are left alone. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity?, callback: DefaultCallback) {
        val source = when (requestCode) {
            REQUEST_CAMERA -> ImageSource.CAMERA
            REQUEST_GALLERY -> ImageSource.GALLERY
            else -> return
        }
        if (resultCode != Activity.RESULT_OK || activity == null) return
        try {
            val file = File.createTempFile("picked", ".jpg", activity.cacheDir)
            file.outputStream().use { out ->
                // Without an output uri the camera returns a thumbnail in the "data" extra.
                if (source == ImageSource.CAMERA) (data?.extras?.get("data") as Bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out)
                else activity.contentResolver.openInputStream(data!!.data!!)!!.use { it.copyTo(out) }
            }
            callback.onImagesPicked(mutableListOf(file), source, type)
        } catch (e: Exception) {
            callback.onImagePickerError(e, source, type)
        }
    }

    enum class ImageSource { CAMERA, GALLERY }
}

abstract class DefaultCallback {
    abstract fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource?, type: Int)

    open fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {}
}
