/*
 * A generic reply whose result Gson fills from the "result" key; reading result before it is set
 * throws UninitializedPropertyAccessException.
 */
package com.dorsatix.android.data.crabapi.response

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

open class DataResponse<T : Any> : BaseResponse() {
    @SerializedName("result")
    lateinit var result: T
}

class JsonResponse : DataResponse<JsonElement>()
