package com.dorsatix.android.data.analytics

import android.util.Log

/** The app's analytics: no analytics service is attached, so what is reported is logged. */
object Crabalytics {
    private const val TAG = "Crabalytics"

    enum class ProfileAttr { WORKPLACE_NAME, WORKPLACE_ID, SUBSCRIPTIONS_NUM, ORDERS_COUNT, GENDER, BIRTHDAY, HAS_AVATAR, NOTIFICATIONS_ENABLED }

    @Suppress("EnumEntryName")
    enum class Event { post_open }

    private val profile = mutableMapOf<ProfileAttr, Any?>()

    /** Sets each attribute; a number is added to the number already kept. */
    @Synchronized
    fun updateProfileFields(vararg fields: Pair<ProfileAttr, Any?>) {
        fields.forEach { (attr, value) ->
            val old = profile[attr]
            profile[attr] = if (value is Int && old is Int) old + value else value
            Log.i(TAG, "profile $attr = ${profile[attr]}")
        }
    }

    fun logEndTimedEvent(event: Event) {
        Log.i(TAG, "end $event")
    }
}
