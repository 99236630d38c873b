/*
 * Receives location broadcasts and checks their action. It pulls the newest fix out of the
 * LocationResult and stores it as LAST_POSITION, where LocationService reads it.
 */
package com.dorsatix.android.data.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cocoahero.android.geojson.Position
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.google.android.gms.location.LocationResult
import org.kodein.di.generic.instance

/** Receives the background location updates and keeps the last position. */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    private val prefs: IPrefs by App.kodein.instance()

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are dropped, so only the update intents overwrite the
        // stored position.
        if (intent.action != ACTION_PROCESS_UPDATES) return
        // extractResult gives null when the intent holds no LocationResult, and lastLocation is
        // the newest fix of the batch. If either is missing, the call ends without touching the
        // stored position.
        val location = LocationResult.extractResult(intent)?.lastLocation ?: return
        prefs.LAST_POSITION = Position(location.latitude, location.longitude)
    }

    companion object {
        /**
         * Must match the action on the PendingIntent that the updates are requested with, or every
         * broadcast is ignored.
         */
        const val ACTION_PROCESS_UPDATES = "com.dorsatix.android.action.PROCESS_UPDATES"
    }
}
