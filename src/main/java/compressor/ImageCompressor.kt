/*
 * maxWidth and maxHeight return the compressor itself, so calls can chain before compress.
 * compress reads the file, scales it and writes the result to cache/compressed.
 */
package compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Scales an image down to fit maxWidth x maxHeight, as PNG or else JPEG, into the cache folder. */
class ImageCompressor(private val context: Context) {
    private var maxWidth = 1000
    private var maxHeight = 1000

    fun maxWidth(width: Int) = apply { maxWidth = width }

    fun maxHeight(height: Int) = apply { maxHeight = height }

    fun compress(file: File): File {
        // A file that can't be decoded is returned unchanged.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return file
        // Including 1 in the minimum keeps images from being enlarged. A 4000x3000 image with
        // 1000x1000 limits gets scale 0.25 and becomes 1000x750.
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        // maxOf(1, ...) keeps each side at least one pixel, because createScaledBitmap rejects a
        // zero size.
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        val png = file.extension.equals("png", ignoreCase = true)
        // All results share one folder by name, so compressing another file with the same name
        // overwrites the earlier result. Non-PNG files are renamed to .jpg.
        val result = File(File(context.cacheDir, "compressed").apply { mkdirs() }, if (png) file.name else file.nameWithoutExtension + ".jpg")
        // For PNG, the quality value 85 is ignored, because PNG is lossless.
        result.outputStream().use { scaled.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 85, it) }
        return result
    }
}
