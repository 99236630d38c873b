/*
 * Declares paged lookups: field values and field places for an owner, each with an optional search
 * text, and the local places of a place.
 */
package com.dorsatix.android.data.crabapi.fields

import com.dorsatix.android.data.crabapi.response.BaseResponse

interface ITreeListApi {
    fun getFieldList(fieldId: String, ownerId: String, search: String?, page: Int): BaseResponse
    fun getFieldPlaceList(fieldId: String, ownerId: String, search: String?, page: Int): BaseResponse
    fun getLocalPlaces(placeId: String, page: Int): BaseResponse
}
