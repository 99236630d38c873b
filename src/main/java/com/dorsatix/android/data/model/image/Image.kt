/*
 * Gson shape of an image with just its id, used as the result type of ImageResponse.
 */
package com.dorsatix.android.data.model.image

import com.google.gson.annotations.SerializedName

data class Image(@SerializedName("id") val id: String)
