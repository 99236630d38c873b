/*
 * Declares the profile calls: reading and saving the user's own profile, reading another user,
 * subscriptions both ways with or without birthdays, places, chat setup and push token delivery.
 */
package com.dorsatix.android.data.crabapi.profile

import com.dorsatix.android.data.crabapi.response.BaseResponse
import userprofile.UserProfileOptions

interface IProfileApi {
    fun getFollowingUsers(userId: String, page: Int): BaseResponse
    fun getProfileFollowingWithBirthDays(userId: String): BaseResponse
    fun getUserSelf(): BaseResponse
    fun saveUserSelf(user: SaveProfileRequest): BaseResponse
    fun subscribe(userId: String): BaseResponse
    fun unsubscribe(userId: String): BaseResponse
    /**
     * lastCommentId and field are both optional.
     */
    fun getUser(userId: String, lastCommentId: String?, field: UserProfileOptions.Field?): BaseResponse
    fun getProfilePlaces(userId: String, page: Int): BaseResponse
    /**
     * Asks for a chat with a user and sends a first message with it, the shape
     * FirstChatMessageRequest carries.
     */
    fun requestChatId(userId: String, message: String): BaseResponse
    fun sendPushToken(token: String): BaseResponse
    fun getSubscribers(userId: String, page: Int): BaseResponse
    fun getSubscribersWithBirthDays(userId: String): BaseResponse
    fun refreshChatToken(): BaseResponse
}
