/*
 * Gson shapes for the community endpoints: each response class fixes the type of
 * DataResponse.result, for one community, a page of communities, or a bare title.
 */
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
 * new_position is an Int, so a caller holding a Boolean must turn it into a number first.
 */
class JoinCommunityRequest(
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("fields") val fields: Map<String, Any>?,
    @SerializedName("new_position") val isNewPosition: Int
)
