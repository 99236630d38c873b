/*
 * Gson models for the chat replies and request bodies; ChatMessageJson converts a message from the
 * server into the chat-kit message that the UI shows.
 */
package com.dorsatix.android.data.chatapi

import com.dorsatix.android.data.crabapi.community.ChatRoom
import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.google.gson.annotations.SerializedName
import java.util.Date

class ChatInfo(
    @SerializedName("room") val room: ChatRoom,
    @SerializedName("passport") val passport: IChatsApi.ChatPassport,
    @SerializedName("chat_user_id") val chatUserId: String
)

/** createdAt is in milliseconds. */
class ChatMessageJson(
    @SerializedName("id") val id: String,
    @SerializedName("local_id") val localId: String?,
    @SerializedName("text") val text: String?,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("user") val user: ChatUser,
    @SerializedName("status") val status: BaseMessage.SentStatus
) {
    /**
     * A non-null image_url decides the type: a message with both image_url and text becomes a
     * BaseImageMessage whose text is null. Only a null image_url gives a text message. created_at
     * is already in milliseconds, so it goes to Date unchanged.
     */
    fun toMessage(): BaseMessage = imageUrl
        ?.let { BaseImageMessage(id, localId, Date(createdAt), user, status, it) }
        ?: BaseMessage(id, localId, text, Date(createdAt), user, status)
}

/**
 * These concrete subclasses fix the generic argument of DataResponse. Gson cannot see erased type
 * parameters, so this tells it which class result holds.
 */
class ChatInfoResponse : DataResponse<ChatInfo>()

class ChatMessagesResponse : DataResponse<PaginationResult<ChatMessageJson>>()

class ChatMessageResponse : DataResponse<ChatMessageJson>()

class SendChatMessageRequest(
    @SerializedName("local_id") val localId: String,
    @SerializedName("text") val text: String?,
    @SerializedName("image_id") val imageId: String?
)

class ChatFlagRequest(@SerializedName("enabled") val enabled: Boolean)

class MarkReadRequest(@SerializedName("ids") val ids: List<String>)
