/*
 * Implements IChatsApi by passing each CrabApiService call, taken from the inherited service, to
 * the inherited exec, which returns the reply as a BaseResponse. Only getChat has a side effect.
 */
package com.dorsatix.android.data.chatapi

import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.localstorage.IPrefs
import org.kodein.di.generic.instance

class ChatsApi : BaseCrabApi(), IChatsApi {

    /**
     * Looked up lazily from App.kodein on first use, so constructing ChatsApi does not yet need
     * mContext.
     */
    private val prefs: IPrefs by App.kodein.instance()

    /** Also keeps the caller's chat user id, by which the chat tells the user's own messages. */
    override fun getChat(chatId: String) = exec(service.getChat(chatId))
        .also { if (it is ChatInfoResponse) prefs.CHAT_USER_ID = it.result.chatUserId }

    override fun getMessages(chatId: String, offset: Int) = exec(service.getChatMessages(chatId, offset))

    override fun sendMessage(chatId: String, localId: String, text: String?, imageId: String?) =
        exec(service.sendChatMessage(chatId, SendChatMessageRequest(localId, text, imageId)))

    override fun joinChat(chatId: String) = exec(service.joinChat(chatId))

    override fun leaveChat(chatId: String) = exec(service.leaveChat(chatId))

    /**
     * One flag chooses between the ban and unban endpoints; both answer with ChatInfoResponse.
     */
    override fun setBanned(chatId: String, banned: Boolean) =
        exec(if (banned) service.banChatUser(chatId) else service.unbanChatUser(chatId))

    /**
     * Unlike setBanned, this sends the flag in the request body to a single endpoint.
     */
    override fun setNotificationsEnabled(chatId: String, enabled: Boolean) =
        exec(service.setChatNotifications(chatId, ChatFlagRequest(enabled)))

    override fun markAsRead(chatId: String, messageIds: List<String>) =
        exec(service.markChatRead(chatId, MarkReadRequest(messageIds)))
}
