/*
 * Fetches paged tree listings of fields, field places and local places; each method passes its
 * arguments straight to one service call and returns whatever exec gives back.
 */
package com.dorsatix.android.data.crabapi.fields

import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse

class TreeListApi : BaseCrabApi(), ITreeListApi {

    override fun getFieldList(fieldId: String, ownerId: String, search: String?, page: Int): BaseResponse =
        exec(service.getFieldsTree(fieldId, ownerId, search, page))

    override fun getFieldPlaceList(fieldId: String, ownerId: String, search: String?, page: Int): BaseResponse =
        exec(service.getFieldsPlaceTree(fieldId, ownerId, search, page))

    override fun getLocalPlaces(placeId: String, page: Int): BaseResponse =
        exec(service.localPlacesTree(placeId, page))

}
