/*
 * Implements the community endpoints on top of BaseCrabApi. Each method builds a call on service
 * and runs it through exec, so HTTP errors come back as error BaseResponse values rather than
 * exceptions. Some methods reshape the result: two reduce it to a plain value with a fallback, and
 * getNeighbors rewrites the member list. The join, subscribe and unsubscribe methods also push
 * profile fields to Crabalytics. The current user id is read from prefs on each call.
 */
package com.dorsatix.android.data.crabapi.community

import com.dorsatix.android.App
import com.dorsatix.android.data.analytics.Crabalytics
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.OkResponse
import com.dorsatix.android.data.crabapi.services.NeighborsResponse
import com.dorsatix.android.data.crabapi.profile.ParticipantsResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.model.Subscriptions
import org.kodein.di.generic.instance

class CommunityApi : BaseCrabApi(), ICommunityApi {

    private val prefs: IPrefs by App.kodein.instance()

    override fun getBaseCommunityWithType(communityId: String): ICommunityApi.BaseCommunity? {
        val baseResponse = exec(service.getCommunityInfoType(communityId))
        // Any other response, whether an auth, validation or connection error, becomes null, so
        // callers cannot tell the cause.
        return if (baseResponse is CommunityResponse) ICommunityApi.BaseCommunity(baseResponse.result.id, baseResponse.result.title, baseResponse.result.communityType) else null
    }

    override fun getCommunityInfo(communityId: String): BaseResponse {
        return exec(service.getCommunityDetails(communityId))
    }

    override fun getCommunityMembers(communityId: String, page: Int): BaseResponse {
        return exec(service.getCommunityMembers(communityId, page))
    }

    override fun getCommunityMembersWithBirthDays(communityId: String): BaseResponse {
        return exec(service.getCommunityMembersWithBirthDays(communityId))
    }

    override fun getCommunityName(communityId: String): String {
        val baseResponse = exec(service.getCommunityTitleObj(communityId))
        // On failure this returns the literal "NOT_DEFINED" rather than an error, so callers must
        // compare against that string.
        return if (baseResponse is CommunityTitleObjResponse) baseResponse.result.title else "NOT_DEFINED"
    }

    override fun getCommunityOrganizations(communityId: String, page: Int): BaseResponse {
        // A missing user id is sent as an empty string here, while getFields passes it on as null.
        return exec(service.getCommunityOrganizations(communityId, page, prefs.USER_ID ?: ""))
    }

    override fun getFields(communityId: String): BaseResponse {
        return exec(service.getCommunityFields(communityId, prefs.USER_ID))
    }

    override fun getNeighbors(communityId: String): BaseResponse {
        // Only page 1 of members is requested, so members on later pages never appear as
        // neighbors.
        val baseResponse = exec(service.getCommunityMembers(communityId, 1))
        return if (baseResponse is ParticipantsResponse) {
            NeighborsResponse().apply {
                // Drops the current user by id. totalCount is copied unchanged from the response
                // meta and is not adjusted for the removed entry. Any other response type is
                // returned as is.
                result = NeighborsResponse.NeighborsResult(baseResponse.result.items.map { it.user }.filter { it.id != prefs.USER_ID }, baseResponse.result.meta.totalCount)
            }
        } else baseResponse
    }

    override fun joinToCommunityWithRequest(communityId: String, communityName: String, latitude: Double?, longitude: Double?, fieldsMap: Map<String, Any>, isNewPosition: Boolean): BaseResponse {
        if (isNewPosition) {
            // The profile fields are written before the request runs, so they are set even if
            // joining fails.
            Crabalytics.updateProfileFields(Crabalytics.ProfileAttr.WORKPLACE_NAME to communityName, Crabalytics.ProfileAttr.WORKPLACE_ID to communityId)
        }
        // compareTo(false) turns the flag into 1 for true and 0 for false in the request body.
        return exec(service.joinCommunity(communityId, JoinCommunityRequest(latitude, longitude, fieldsMap, isNewPosition.compareTo(false))))
    }

    override fun joinToOpenCommunity(communityId: String, communityName: String, latitude: Double, longitude: Double, isNewPosition: Boolean): BaseResponse {
        if (isNewPosition) {
            Crabalytics.updateProfileFields(Crabalytics.ProfileAttr.WORKPLACE_NAME to communityName, Crabalytics.ProfileAttr.WORKPLACE_ID to communityId)
        }
        // Works like the request-based join, but takes non-null coordinates and sends no fields
        // map.
        return exec(service.joinCommunity(communityId, JoinCommunityRequest(latitude, longitude, null, isNewPosition.compareTo(false))))
    }

    override fun leaveCommunity(communityId: String): BaseResponse {
        return exec(service.leaveCommunity(communityId))
    }

    override fun setOrganizationAsWork(orgCommunityId: String, setAsWorkRequest: ICommunityApi.SetAsWorkRequest): BaseResponse {
        return exec(service.setOrganizationAsWork(orgCommunityId, setAsWorkRequest))
    }

    override fun subscribe(communityId: String, type: Subscriptions.SubscriptionType): BaseResponse {
        // The analytics update runs only when exec returns an OkResponse, so error responses leave
        // the profile untouched.
        return exec(service.subscribeCommunity(communityId, type)).also {
            if (it is OkResponse) {
                Crabalytics.updateProfileFields(Crabalytics.ProfileAttr.SUBSCRIPTIONS_NUM to 1)
            }
        }

    }

    override fun unsubscribe(communityId: String, type: Subscriptions.SubscriptionType): BaseResponse {
       return exec(service.unsubscribeCommunity(communityId, type)).also {
           if (it is OkResponse) {
               // Mirrors subscribe, passing -1 instead of 1, and only on an OkResponse.
               Crabalytics.updateProfileFields(Crabalytics.ProfileAttr.SUBSCRIPTIONS_NUM to -1)
           }
       }
    }
}
