/*
 * Declares the community calls: reading a community, its members, organizations, fields and
 * neighbours, joining or leaving, subscribing, and marking an organization as work. All calls
 * except getBaseCommunityWithType and getCommunityName return a BaseResponse. BaseResponse holds
 * no data itself, so callers tell the outcome by its subclass and cast it to read a result.
 */
package com.dorsatix.android.data.crabapi.community

import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.model.Subscriptions
import com.dorsatix.android.data.model.place.Community
import com.google.gson.annotations.SerializedName

interface ICommunityApi {
    /**
     * A slim view of a community with only its id, title and type; getBaseCommunityWithType
     * returns it and may return null.
     */
    data class BaseCommunity(val id: String, val title: String, val communityType: Community.CommunityTypeCode)

    class SetAsWorkRequest(@SerializedName("position") val position: String?)

    fun getBaseCommunityWithType(communityId: String): BaseCommunity?
    fun getCommunityInfo(communityId: String): BaseResponse
    fun getCommunityMembers(communityId: String, page: Int): BaseResponse
    fun getCommunityMembersWithBirthDays(communityId: String): BaseResponse
    fun getCommunityName(communityId: String): String
    fun getCommunityOrganizations(communityId: String, page: Int): BaseResponse
    fun getFields(communityId: String): BaseResponse
    fun getNeighbors(communityId: String): BaseResponse
    /**
     * Unlike joinToOpenCommunity, the coordinates may be null and a map of filled-in field values
     * goes along. JoinCommunityRequest in this package has the same nullable coordinates and
     * fields map, plus an Int new_position.
     */
    fun joinToCommunityWithRequest(communityId: String, communityName: String, latitude: Double?, longitude: Double?, fieldsMap: Map<String, Any>, isNewPosition: Boolean): BaseResponse
    fun joinToOpenCommunity(communityId: String, communityName: String, latitude: Double, longitude: Double, isNewPosition: Boolean): BaseResponse
    fun leaveCommunity(communityId: String): BaseResponse
    fun setOrganizationAsWork(orgCommunityId: String, setAsWorkRequest: SetAsWorkRequest): BaseResponse
    fun subscribe(communityId: String, type: Subscriptions.SubscriptionType): BaseResponse
    fun unsubscribe(communityId: String, type: Subscriptions.SubscriptionType): BaseResponse
}
