/*
 * Gson shape of a from/to pair kept as raw strings, with no parsing or checking.
 */
package com.dorsatix.android.data.crabapi.community.schedule

import com.google.gson.annotations.SerializedName

class Work(@SerializedName("from") val from: String, @SerializedName("to") val to: String)
