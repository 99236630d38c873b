/*
 * Declares the place lookups: the user's places page by page or all at once, and nearest places
 * around given coordinates or with none passed, each taking a fromDist Int.
 */
package com.dorsatix.android.data.crabapi.places

import com.dorsatix.android.data.crabapi.response.BaseResponse

interface IPlacesApi {
    fun getMyPlaces(page: Int): BaseResponse
    fun getAllMyPlaces(): BaseResponse
    fun getNearestPlacesForLocalPlaceSelect(lat: Double, lon: Double, fromDist: Int): BaseResponse
    fun getNearestPlacesWithGeo(lat: Double, lon: Double, fromDist: Int): BaseResponse
    fun getNearestPlaces(fromDist: Int): BaseResponse
}
