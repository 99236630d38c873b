package com.dorsatix.android.data.model.image

import com.google.gson.annotations.SerializedName

/**
 * An uploaded image; its link comes from IPhotoApi.getImageLink(id).
 */
data class Image(@SerializedName("id") val id: String)
