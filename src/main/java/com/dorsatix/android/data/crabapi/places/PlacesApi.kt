package com.dorsatix.android.data.crabapi.places

import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.localstorage.IPrefs
import org.kodein.di.generic.instance

class PlacesApi : BaseCrabApi(), IPlacesApi {

    private val prefs: IPrefs by App.kodein.instance()

    override fun getMyPlaces(page: Int) = exec(service.getMyPlaces(page))

    // first page with a limit large enough to hold every place
    override fun getAllMyPlaces() = exec(service.getMyPlaces(1, 999))

    override fun getNearestPlacesForLocalPlaceSelect(lat: Double, lon: Double, fromDist: Int)
            = exec(service.getNearestPlacesForLocalPlaceSelect(lat, lon, fromDist))

    /**
     * Unlike the local-select variant, this sends the stored USER_ID, and the service takes the
     * longitude before the latitude.
     */
    override fun getNearestPlacesWithGeo(lat: Double, lon: Double, fromDist: Int)
            = exec(service.getNearestPlacesWithGeo(prefs.USER_ID, lon, lat, fromDist))

    /**
     * USER_ID comes from prefs, which ProfileApi fills after a profile load, save or push-token
     * send.
     */
    override fun getNearestPlaces(fromDist: Int)
            = exec(service.getNearestPlaces(prefs.USER_ID, fromDist))
}
