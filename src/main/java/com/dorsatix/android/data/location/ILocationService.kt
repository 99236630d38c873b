package com.dorsatix.android.data.location

import com.cocoahero.android.geojson.Point

interface ILocationService {
    /** The last known device position, or null when none was stored. */
    fun getCachedLocation(): Point?
}
