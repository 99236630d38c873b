/*
 * Keeps each setting under its own key in one private SharedPreferences file. Every get reads the
 * file and every set writes it, with no copy held in memory. Strings map straight across and
 * Booleans read false until set. The place, the position and the user are turned to and from text.
 * Setting a nullable value to null stores null, which the SharedPreferences editor treats as
 * removing the key, so the getter returns null again.
 */
package com.dorsatix.android.data.localstorage

import android.content.Context
import androidx.core.content.edit
import com.cocoahero.android.geojson.Position
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.model.profile.Profile
import com.google.gson.Gson

/**
 * IPrefs on the app's SharedPreferences: places as GeoCodeMock JSON, the position as
 * "latitude,longitude", the user as Gson JSON.
 */
class Prefs(context: Context) : IPrefs {
    /**
     * MODE_PRIVATE keeps the file to this app, and every property of this class shares this one
     * file.
     */
    private val preferences = context.getSharedPreferences("dorsatix_prefs", Context.MODE_PRIVATE)

    private fun string(key: String) = preferences.getString(key, null)
    /**
     * androidx edit uses apply by default, so a read right after a write sees the new value in
     * memory even though the disk write may still be pending.
     */
    private fun putString(key: String, value: String?) = preferences.edit { putString(key, value) }
    private fun putBoolean(key: String, value: Boolean) = preferences.edit { putBoolean(key, value) }

    override var ACCESS_TOKEN: String?
        get() = string("ACCESS_TOKEN")
        set(value) = putString("ACCESS_TOKEN", value)
    override var USER_ID: String?
        get() = string("USER_ID")
        set(value) = putString("USER_ID", value)
    override var CHAT_USER_ID: String?
        get() = string("CHAT_USER_ID")
        set(value) = putString("CHAT_USER_ID", value)
    /**
     * The place goes through GeoCodeMock's own toJson and fromJson, so the two directions must
     * stay in step.
     */
    override var CURRENT_PLACE: GeoCodeMock?
        get() = string("CURRENT_PLACE")?.let { GeoCodeMock.fromJson(it) }
        set(value) = putString("CURRENT_PLACE", value?.let { GeoCodeMock.toJson(it) })
    /**
     * A position with latitude 55.75 and longitude 37.62 is stored as "55.75,37.62". Reading
     * splits on the comma and passes the two parts to Position in that order. String templates
     * write doubles with a dot whatever the locale, so the comma only ever separates the two
     * numbers.
     */
    override var LAST_POSITION: Position?
        get() = string("LAST_POSITION")?.split(",")?.let { Position(it[0].toDouble(), it[1].toDouble()) }
        set(value) = putString("LAST_POSITION", value?.let { "${it.latitude},${it.longitude}" })
    /**
     * Not stored: it is computed from ACCESS_TOKEN on every read, so setting the token to null
     * turns it false.
     */
    override val IS_LOGGED_IN: Boolean
        get() = ACCESS_TOKEN != null
    override var IS_BG_GEO_DIALOG_SHOWN: Boolean
        get() = preferences.getBoolean("IS_BG_GEO_DIALOG_SHOWN", false)
        set(value) = putBoolean("IS_BG_GEO_DIALOG_SHOWN", value)
    override var IS_FRESHCHAT_INITIALIZED: Boolean
        get() = preferences.getBoolean("IS_FRESHCHAT_INITIALIZED", false)
        set(value) = putBoolean("IS_FRESHCHAT_INITIALIZED", value)
    override var PUSH_TOKEN_SENT: Boolean
        get() = preferences.getBoolean("PUSH_TOKEN_SENT", false)
        set(value) = putBoolean("PUSH_TOKEN_SENT", value)

    /**
     * A new Gson parses the stored JSON on every read, so each access returns a new Profile
     * object.
     */
    override val user: Profile?
        get() = string("USER")?.let { Gson().fromJson(it, Profile::class.java) }

    /**
     * Writes the JSON that the user getter parses back.
     */
    override fun saveUser(profile: Profile) = putString("USER", Gson().toJson(profile))
}
