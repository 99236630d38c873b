package com.dorsatix.android.data.analytics

/**
 * Analytics switches shared by screens.
 */
object AUtil {
    /** Whether leaving a post ends its post_open timed event. */
    var canEndPostRead = true
}
