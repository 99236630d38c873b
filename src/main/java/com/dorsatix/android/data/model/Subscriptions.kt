package com.dorsatix.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * What the user is subscribed to in a community.
 */
data class Subscriptions(@SerializedName("posts") val posts: Boolean) {
    enum class SubscriptionType { POST }
}
