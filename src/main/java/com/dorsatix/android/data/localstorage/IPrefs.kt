/*
 * Contract for the values the app keeps across launches: tokens and ids, the chosen place, the
 * last position, one-time flags and the saved user.
 */
package com.dorsatix.android.data.localstorage

import com.cocoahero.android.geojson.Position
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.model.profile.Profile

interface IPrefs {
    var ACCESS_TOKEN: String?
    var USER_ID: String?
    var CHAT_USER_ID: String?
    var CURRENT_PLACE: GeoCodeMock?
    var LAST_POSITION: Position?
    /** Holding an access token is being signed in. */
    val IS_LOGGED_IN: Boolean
    var IS_BG_GEO_DIALOG_SHOWN: Boolean
    var IS_FRESHCHAT_INITIALIZED: Boolean
    var PUSH_TOKEN_SENT: Boolean
    /**
     * Read-only here; saveUser is the way to change it.
     */
    val user: Profile?

    fun saveUser(profile: Profile)
}
