/*
 * Declares the image calls: building a link string from an image id, and uploading a file.
 * ImageResponse, declared here, carries an Image whose only field is its id.
 */
package com.dorsatix.android.data.crabapi.photo

import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.dorsatix.android.data.model.image.Image
import java.io.File

interface IPhotoApi {
    fun getImageLink(imageId: String): String
    fun uploadImage(imageFile: File): BaseResponse
}

class ImageResponse : DataResponse<Image>()
