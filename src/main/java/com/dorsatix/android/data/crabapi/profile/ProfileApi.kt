/*
 * Runs profile, subscription and chat requests through the inherited exec and reshapes or reacts
 * to the responses. Following and subscriber lists that arrive as a ProfileListResponse go through
 * one mapper into ParticipantsResponse pages, while any other response passes through unchanged.
 * Calls that return the current user's profile store it and its id in the injected prefs. Several
 * success paths also update analytics profile fields or post an app bus event.
 */
package com.dorsatix.android.data.crabapi.profile

import com.dorsatix.android.App
import com.dorsatix.android.data.analytics.Crabalytics
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr.BIRTHDAY
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr.GENDER
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr.HAS_AVATAR
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr.NOTIFICATIONS_ENABLED
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr.SUBSCRIPTIONS_NUM
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.OkResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.layers.AppEventBus
import com.dorsatix.android.layers.AppEventBus.AppEvent
import org.kodein.di.generic.instance
import utils.DateFormatter
import userprofile.UserProfileOptions

class ProfileApi : BaseCrabApi(), IProfileApi {

    private val prefs: IPrefs by App.kodein.instance()

    /**
     * Every profile becomes a Member with false as its second argument, and the source meta is
     * copied so paging carries over. An empty item list gives an empty page with the same meta.
     */
    private fun mapProfilesToParticipants(response: ProfileListResponse): ParticipantsResponse {
        val result = ParticipantsResponse()
        result.result = PaginationResult<ParticipantsResponse.Member>().apply {
            items.addAll(response.result.items.map { profile ->
                ParticipantsResponse.Member(profile, false)
            })
            meta = response.result.meta
        }
        return result
    }

    /**
     * An error or any other response type is returned as it came, which is why the return type
     * stays BaseResponse.
     */
    override fun getFollowingUsers(userId: String, page: Int): BaseResponse {
        val result = exec(service.getProfileFollowing(userId, page))
        return if (result is ProfileListResponse) mapProfilesToParticipants(result) else result
    }

    override fun getProfileFollowingWithBirthDays(userId: String): BaseResponse {
        val result = exec(service.getProfileFollowingWithBirthDays(userId))
        return if (result is ProfileListResponse) mapProfilesToParticipants(result) else result
    }

    /**
     * On a ProfileResponse the user is saved and USER_ID is set from it, so code that later reads
     * prefs.USER_ID gets this id.
     */
    override fun getUserSelf() = exec(service.getUserSelf())
            .onIf({ it is ProfileResponse }) {
                prefs.saveUser((it as ProfileResponse).result)
                prefs.USER_ID = it.result.id
            }

    override fun saveUserSelf(user: SaveProfileRequest) = exec(service.saveUserSelf(user))
            .onIf({ it is ProfileResponse }) {
                val profile = (it as ProfileResponse).result
                prefs.saveUser(profile)
                prefs.USER_ID = profile.id
                // A missing gender or birth date sends null instead of skipping the field, and
                // HAS_AVATAR is true exactly when avatarId is set.
                Crabalytics.updateProfileFields(
                    GENDER to profile.gender?.code?.name,
                    BIRTHDAY to profile.birthDate?.let { birthDate -> DateFormatter.parse(birthDate) },
                    HAS_AVATAR to (profile.avatarId != null)
                )
            }

    override fun subscribe(userId: String) = exec(service.subscribeUser(userId))
        .alsoIf({ it is OkResponse}) {
            Crabalytics.updateProfileFields(SUBSCRIPTIONS_NUM to 1)
            AppEventBus.post(AppEvent.PROFILE_SUBSCRIPTION_CHANGED)
        }

    /**
     * Sends -1 where subscribe sends 1 for SUBSCRIPTIONS_NUM, and both post
     * PROFILE_SUBSCRIPTION_CHANGED only after an OkResponse.
     */
    override fun unsubscribe(userId: String) = exec(service.unsubscribeUser(userId))
            .alsoIf({ it is OkResponse}) {
                Crabalytics.updateProfileFields(SUBSCRIPTIONS_NUM to -1)
                AppEventBus.post(AppEvent.PROFILE_SUBSCRIPTION_CHANGED)
            }

    /**
     * The optional field is sent by its enum constant name, or as null when absent.
     */
    override fun getUser(userId: String, lastCommentId: String?, field: UserProfileOptions.Field?)
            = exec(service.getUserProfile(userId, lastCommentId, field?.name))

    override fun getProfilePlaces(userId: String, page: Int)
        = exec(service.getProfilePlaces(userId, page))

    override fun requestChatId(userId: String, message: String)
        = exec(service.getProfileRoom(userId, FirstChatMessageRequest(message)))

    /**
     * The save request fills only the push token. PUSH_TOKEN_SENT is written on every call, so a
     * failed request sets it to false, and only success updates USER_ID and sets
     * NOTIFICATIONS_ENABLED in analytics.
     */
    override fun sendPushToken(token: String): BaseResponse {
        val result = exec(service.saveUserSelfNoExpand(SaveProfileRequest(null, null, null, null, pushToken = token)))
        val pushTokenSent = result is ProfileResponse
        prefs.PUSH_TOKEN_SENT = pushTokenSent
        if (pushTokenSent) {
            prefs.USER_ID = (result as ProfileResponse).result.id
            Crabalytics.updateProfileFields(NOTIFICATIONS_ENABLED to true)
        }

        return result
    }

    override fun getSubscribers(userId: String, page: Int)
            = exec(service.getProfileSubscribers(userId, page))
            .let { if (it is ProfileListResponse) mapProfilesToParticipants(it) else it }

    override fun getSubscribersWithBirthDays(userId: String)
            = exec(service.getProfileSubscribersWithBirthDays(userId))
            .let { if (it is ProfileListResponse) mapProfilesToParticipants(it) else it }

    override fun refreshChatToken(): BaseResponse = exec(service.refreshChatToken())

}
