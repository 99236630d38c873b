/*
 * Gson shape of a subscription state: only a posts flag, with POST as the one subscription type.
 */
package com.dorsatix.android.data.model

import com.google.gson.annotations.SerializedName

data class Subscriptions(@SerializedName("posts") val posts: Boolean) {
    enum class SubscriptionType { POST }
}
