/*
 * Fetches events and their providers, and finds a location for nearest-event queries when the
 * caller gives none.
 */
package com.dorsatix.android.data.crabapi.events

import com.cocoahero.android.geojson.Position
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.ILocationService
import org.kodein.di.generic.instance

class EventsApi : BaseCrabApi(), IEventsApi {
    /**
     * Both dependencies are resolved lazily from the app's Kodein container on first use.
     */
    private val locationService: ILocationService by App.kodein.instance()
    private val prefs: IPrefs by App.kodein.instance()

    override fun getEventProviders(eventId: String, page: Int): BaseResponse {
        return exec(service.getEventProviders(eventId, page))
    }

    /**
     * With a point, the service is queried with its latitude and longitude. With null, the method
     * calls itself once with the saved current place, or else with the cached location. If neither
     * exists it returns GEO_DETERMINE_PROBLEM without making a request.
     */
    override fun getNearestEventsWithGeo(page: Int, point: Position?): BaseResponse {
        return point?.run {
            exec(service.getNearestEventsWithGeo(latitude, longitude, page))
        } ?: run {
            // This is read before the prefs check, so the cached location is fetched even when
            // CURRENT_PLACE ends up being used.
            val cachedPosition = locationService.getCachedLocation()?.position

            prefs.CURRENT_PLACE?.run {
                getNearestEventsWithGeo(page, Position(latitude, longitude))
            } ?: cachedPosition?.run {
                getNearestEventsWithGeo(page, Position(latitude, longitude))
            } ?: ErrorResponse(ErrorResponse.Code.GEO_DETERMINE_PROBLEM)
        }
    }
}
