/*
 * Declares the event calls: paged providers of one event, and paged nearby events, where the point
 * may be null.
 */
package com.dorsatix.android.data.crabapi.events

import com.cocoahero.android.geojson.Position
import com.dorsatix.android.data.crabapi.response.BaseResponse

interface IEventsApi {
    fun getEventProviders(eventId: String, page: Int): BaseResponse
    fun getNearestEventsWithGeo(page: Int, point: Position?): BaseResponse
}
