/*
 * Builds image download links and uploads images. uploadImage compresses the file, takes its MIME
 * type from the extension, and sends it as a multipart form part through exec.
 */
package com.dorsatix.android.data.crabapi.photo

import android.webkit.MimeTypeMap
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import compressor.ImageCompressor
import java.io.File

class PhotoApi : BaseCrabApi(), IPhotoApi {

    /**
     * For an id X, this returns API_URL followed by "image/X/get".
     */
    override fun getImageLink(imageId: String): String {
        return BaseCrabApi.API_URL + "image/" + imageId + "/get"
    }

    override fun uploadImage(imageFile: File): BaseResponse {
        // The compressor is set to a maxWidth and maxHeight of 2000, and the compressed file, not
        // the original, is what gets uploaded.
        val compressor = ImageCompressor(App.mContext).maxWidth(2000).maxHeight(2000)
        val file = compressor.compress(imageFile)

        // Without a file extension (the lookup gives an empty one), an error is returned and
        // nothing is uploaded.
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath).ifEmpty { null } ?:
        return ErrorResponse(ErrorResponse.Code.UNSUPPORTED_IMAGE_CONTENT_TYPE)

        // The !! throws if MimeTypeMap has no MIME type for the extension.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)!!
        val requestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("File[upload]", file.name, requestBody)
        return exec(service.uploadImage(part))
    }

}
