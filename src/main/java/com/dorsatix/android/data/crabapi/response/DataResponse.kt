package com.dorsatix.android.data.crabapi.response

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A reply whose data stands under "result".
 */
open class DataResponse<T : Any> : BaseResponse() {
    @SerializedName("result")
    lateinit var result: T
}

/**
 * A reply whose data no screen reads field by field.
 */
class JsonResponse : DataResponse<JsonElement>()
