/*
 * Turns the position kept in IPrefs into a GeoJSON Point, or null if none is stored, without
 * asking the device for a new fix.
 */
package com.dorsatix.android.data.location

import com.cocoahero.android.geojson.Point
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import org.kodein.di.generic.instance

/** The device position that LocationUpdatesBroadcastReceiver stores. */
class LocationService : ILocationService {
    /**
     * Kodein resolves this from the app's container on first access.
     */
    private val prefs: IPrefs by App.kodein.instance()

    override fun getCachedLocation() = prefs.LAST_POSITION?.let { Point(it) }
}
