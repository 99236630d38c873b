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
    private fun location(latitude: Double, longitude: Double) = Location("fused").apply {
        this.latitude = latitude
        this.longitude = longitude
    }

    @Test
    fun storesTheLastLocationOfTheUpdate() {
        val result = LocationResult.create(listOf(location(1.0, 2.0), location(55.75, 37.62)))
        val intent = Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", result)

        LocationUpdatesBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent)

        val position = App.kodein.direct.instance<IPrefs>().LAST_POSITION!!
        assertEquals(55.75, position.latitude, 0.0)
        assertEquals(37.62, position.longitude, 0.0)
    }
}
