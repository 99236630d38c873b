package com.dorsatix.android.data.chatapi

import com.google.gson.annotations.SerializedName
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import java.util.Date

/**
 * A chat message. externalId is the server's id, set once the server has stored it; localId is
 * the id this device gave a message it sent, so the stored copy can replace the local one.
 */
open class BaseMessage(
    var externalId: String?,
    val localId: String?,
    override val text: String?,
    override val createdAt: Date,
    override val user: ChatUser,
    var sentStatus: SentStatus
) : IMessage {

    override val id: String
        get() = externalId ?: localId ?: ""

    enum class SentStatus { SENDING, SENT, READ }
}

data class ChatUser(
    @SerializedName("id") override val id: String,
    @SerializedName("avatar") override val avatar: String?
) : IUser
