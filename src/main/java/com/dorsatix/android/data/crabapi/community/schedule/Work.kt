package com.dorsatix.android.data.crabapi.community.schedule

import com.google.gson.annotations.SerializedName

/**
 * One opening range of a day, e.g. "09:00" to "18:00".
 */
class Work(@SerializedName("from") val from: String, @SerializedName("to") val to: String)
