/*
 * Gson shape of an order, its status and the status code. Codes match the enum names, so any other
 * string leaves code null, and status itself may be absent.
 */
package com.dorsatix.android.data.model.order

import com.google.gson.annotations.SerializedName

class Order(@SerializedName("id") val id: String, @SerializedName("status") val status: Status?) {
    class Status(@SerializedName("code") val code: StatusCode?) {
        enum class StatusCode { NEW, IN_PROGRESS, DONE, CANCELED }
    }
}
