package com.dorsatix.android.data.chatapi

import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.google.gson.annotations.SerializedName

/** Replies are ChatInfoResponse, ChatMessagesResponse (a page, newest first), ChatMessageResponse, OkResponse or ErrorResponse. */
interface IChatsApi {
    fun getChat(chatId: String): BaseResponse
    fun getMessages(chatId: String, offset: Int): BaseResponse
    fun sendMessage(chatId: String, localId: String, text: String?, imageId: String?): BaseResponse
    fun joinChat(chatId: String): BaseResponse
    fun leaveChat(chatId: String): BaseResponse
    fun setBanned(chatId: String, banned: Boolean): BaseResponse
    fun setNotificationsEnabled(chatId: String, enabled: Boolean): BaseResponse
    fun markAsRead(chatId: String, messageIds: List<String>): BaseResponse

    /** What the room is for the current user; title and avatarUrl are the other side's in a direct chat. */
    data class ChatPassport(
        @SerializedName("is_direct") val isDirectChat: Boolean,
        @SerializedName("title") val title: String?,
        @SerializedName("avatar_url") val avatarUrl: String?,
        @SerializedName("is_joined") val isJoined: Boolean,
        @SerializedName("is_invited") val isInvited: Boolean,
        @SerializedName("is_banned") val isBanned: Boolean,
        @SerializedName("is_notifications_enabled") val isNotificationsEnabled: Boolean
    )
}
