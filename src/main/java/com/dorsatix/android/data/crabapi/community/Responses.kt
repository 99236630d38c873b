package com.dorsatix.android.data.crabapi.community

import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.dorsatix.android.data.model.place.Community
import com.google.gson.annotations.SerializedName

class CommunityResponse : DataResponse<Community>()

class CommunityListResponse : DataResponse<PaginationResult<Community>>()

class CommunityTitleObjResponse : DataResponse<CommunityTitleObjResponse.TitleObj>() {
    class TitleObj(@SerializedName("title") val title: String)
}

/**
 * Joins the user to a community; fields holds the answers of the community's join form.
 */
class JoinCommunityRequest(
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("fields") val fields: Map<String, Any>?,
    @SerializedName("new_position") val isNewPosition: Int
)
