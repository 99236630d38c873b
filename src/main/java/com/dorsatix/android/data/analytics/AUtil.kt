package com.dorsatix.android.data.analytics

object AUtil {
    /** Whether leaving a post ends its post_open timed event. */
    var canEndPostRead = true
}
