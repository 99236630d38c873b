/*
 * Contract for the last known position as a GeoJSON Point, or null when none is known.
 */
package com.dorsatix.android.data.location

import com.cocoahero.android.geojson.Point

interface ILocationService {
    fun getCachedLocation(): Point?
}
