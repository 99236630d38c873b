/*
 * Sends LocationUpdatesBroadcastReceiver an intent carrying a LocationResult and checks which fix
 * it stores in the prefs' LAST_POSITION.
 */
package com.dorsatix.android.data.location

import android.content.Intent
import android.location.Location
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationUpdatesBroadcastReceiverTest {
    @Test
    fun storesTheLastLocationOfTheUpdate() {
        // Two fixes, at latitudes 1.0 and then 55.75; the receiver is expected to store the last
        // one.
        val locations = listOf(1.0, 55.75).map { Location("fused").apply { latitude = it } }
        val intent = Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(locations))
        // onReceive is called directly with the application as context; no broadcast is sent.
        LocationUpdatesBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent)
        assertEquals(55.75, App.kodein.direct.instance<IPrefs>().LAST_POSITION!!.latitude, 0.0)
    }
}
