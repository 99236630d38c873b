package com.dorsatix.android.data.chatapi

import com.google.gson.annotations.SerializedName
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import java.util.Date

/** externalId is the server's id, set once it has stored the message; localId is the one this device gave it. */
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
