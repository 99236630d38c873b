package com.dorsatix.android.layers

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationFragmentTest {
    private val prefs = App.kodein.direct.instance<IPrefs>()

    class Screen : LocationFragment() {
        var readyCount = 0

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)

        override fun onLocationReady() {
            readyCount++
        }

        fun request() = tryRequestGeo()
    }

    private fun open(): Screen {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen()
        activity.supportFragmentManager.beginTransaction().replace(R.id.activity_content_layout, screen).commitNow()
        screen.request()
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    @Test
    fun grantedPermissionMakesTheLocationReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(1, open().readyCount)
    }

    @Test
    fun withoutPermissionAChosenPlaceIsUsed() {
        prefs.CURRENT_PLACE = GeoCodeMock("Main St 1", 55.7, 37.6, false, null, null)
        assertEquals(1, open().readyCount)
        assertTrue(prefs.IS_BG_GEO_DIALOG_SHOWN)
    }

    @Test
    fun withoutPermissionOrPlaceTheGeoStubShows() {
        prefs.CURRENT_PLACE = null
        val screen = open()
        assertEquals(0, screen.readyCount)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.turn_on_geo_setting),
            screen.requireView().findViewById<TextView>(R.id.stub_message).text.toString())
    }
}
