/*
 * Drives one chat room screen. It loads the room's info, then either asks the user to join or
 * loads messages, and keeps the list current as the chat session signals new ones. Every network
 * call goes through request, which runs it on Dispatchers.IO and handles the response on the UI
 * context. lastMessage marks the newest message already shown and is the cut-off for
 * loadNewMessages. sentLocalIds keeps this screen's own sends from being added twice. Auth and
 * connection errors are routed by handleError before any caller-specific handling.
 */
package app.chat

import android.net.Uri
import com.dorsatix.android.App
import com.dorsatix.android.data.chatapi.BaseImageMessage
import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.data.chatapi.ChatInfoResponse
import com.dorsatix.android.data.chatapi.ChatMessageResponse
import com.dorsatix.android.data.chatapi.ChatMessagesResponse
import com.dorsatix.android.data.chatapi.ChatUser
import com.dorsatix.android.data.chatapi.IChatsApi
import com.dorsatix.android.data.crabapi.community.ChatRoom
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.photo.ImageResponse
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import core.UiContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mvp.BasePresenter
import org.kodein.di.generic.instance
import session.ChatSession
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * One chat room; lastMessage is the newest message shown, newer ones arrive through the chat session.
 */
class ChatPresenter(private val chatId: String) : BasePresenter() {

    private val api: IChatsApi by App.kodein.instance()
    private val photoApi: IPhotoApi by App.kodein.instance()
    private val prefs: IPrefs by App.kodein.instance()
    private var view: ChatView? by screenView()
    private var chatRoom: ChatRoom? = null
    private var lastMessage: BaseMessage? = null
    /**
     * Local ids of messages sent through this presenter; entries are never removed, so the filter
     * holds for the presenter's whole life.
     */
    private val sentLocalIds = mutableSetOf<String>()

    fun attachView(view: ChatView) {
        this.view = view
        // Each signal from the session triggers a fresh loadNewMessages.
        ChatSession.listener = { loadNewMessages() }
    }

    fun setLastMessage(message: BaseMessage?) {
        lastMessage = message
    }

    /** Runs [call] off the main thread and hands its response to [onResponse] on it. */
    private fun request(call: () -> BaseResponse, onResponse: (BaseResponse) -> Unit) {
        GlobalScope.launch(UiContext.main()) { onResponse(withContext(Dispatchers.IO) { call() }) }
    }

    fun refreshMessages() {
        view?.showLoadingOverlay()
        request({ api.getChat(chatId) }) { response ->
            view?.hideLoadingOverlay()
            when (response) {
                is ChatInfoResponse -> {
                    val passport = response.result.passport
                    chatRoom = response.result.room
                    // Rooms the user has not joined show the join prompt and load no messages.
                    if (!passport.isJoined) {
                        view?.showJoinPrompt(passport, response.result.room, passport.isInvited)
                    } else {
                        view?.showChatInfo(passport, response.result.room)
                        // With a message already shown, from setLastMessage or an earlier load,
                        // only newer messages are added instead of reloading the first page.
                        if (lastMessage == null) loadFirstPage() else loadNewMessages()
                    }
                }
                is ErrorResponse -> handleError(response.error) { view?.showLoadError(it) }
            }
        }
    }

    /** The input waits under the overlay, so that no message is sent into the list it replaces. */
    private fun loadFirstPage() {
        // Shown again even right after refreshMessages hid it, since joinChat also reaches this
        // method.
        view?.showLoadingOverlay()
        request({ api.getMessages(chatId, 0) }) { response ->
            view?.hideLoadingOverlay()
            when (response) {
                is ChatMessagesResponse -> {
                    val items = response.result.items.map { it.toMessage() }
                    // The first item is taken as the newest, matching loadNewMessages, which
                    // reverses the list to add oldest first.
                    lastMessage = items.firstOrNull()
                    view?.setMessages(items)
                    if (items.isEmpty()) view?.onEmptyState()
                    onOpened()
                }
                is ErrorResponse -> handleError(response.error) { view?.showLoadError(it) }
            }
        }
    }

    /** Adds, oldest first, the messages newer than lastMessage that this screen did not send itself. */
    private fun loadNewMessages() = request({ api.getMessages(chatId, 0) }) { response ->
        if (response !is ChatMessagesResponse) return@request
        // Without lastMessage the cut-off is 0, so every returned message passes the time test.
        val after = lastMessage?.createdAt?.time ?: 0
        // E.g. with lastMessage at 1000 ms, messages at 1200 and 1100 pass and one at 1000 does
        // not. One whose localId was sent here is dropped either way.
        val items = response.result.items.map { it.toMessage() }.filter { it.createdAt.time > after && it.localId !in sentLocalIds }
        // The first remaining item is the newest, so it becomes the next cut-off.
        items.firstOrNull()?.let { lastMessage = it }
        items.reversed().forEach { view?.addMessage(it) }
        if (items.isNotEmpty()) view?.onChatUpdated()
        onOpened()
    }

    private fun onOpened() {
        view?.onChatOpened(chatId)
        view?.dismissChatNotification(chatId)
    }

    /**
     * Asks for messages starting at totalItemsCount, the number already in the list.
     */
    fun loadMore(page: Int, totalItemsCount: Int) {
        view?.onLoadStarted()
        request({ api.getMessages(chatId, totalItemsCount) }) { response ->
            view?.onLoadFinished()
            when (response) {
                is ChatMessagesResponse -> view?.showMessages(response.result.items.map { it.toMessage() })
                is ErrorResponse -> handleError(response.error) { view?.showLoadError(it) }
            }
        }
    }

    /** Shows the message at once as SENDING; once stored (an image uploaded first) it takes the server's id, and a refused one leaves the list. */
    fun sendMessage(content: String, isImage: Boolean) {
        // The local id ties the optimistic list entry to the server's copy and to the sentLocalIds
        // filter.
        val localId = UUID.randomUUID().toString()
        val user = ChatUser(prefs.CHAT_USER_ID ?: "", null)
        val message = if (isImage) {
            // For an image, content is a file path, and the list shows that local file until the
            // upload finishes.
            BaseImageMessage(null, localId, Date(), user, BaseMessage.SentStatus.SENDING, Uri.fromFile(File(content)).toString())
        } else {
            BaseMessage(null, localId, content, Date(), user, BaseMessage.SentStatus.SENDING)
        }
        // Recorded before sending, so any later loadNewMessages that sees the server's copy skips
        // it.
        sentLocalIds.add(localId)
        view?.addMessage(message)
        if (isImage) view?.showLoadingSpinner() else view?.clearInput()
        request({
            if (!isImage) {
                api.sendMessage(chatId, localId, content, null)
            } else when (val upload = photoApi.uploadImage(File(content))) {
                is ImageResponse -> api.sendMessage(chatId, localId, null, upload.result.id)
                else -> upload
            }
        }) { response ->
            if (isImage) view?.hideInputLoading()
            when (response) {
                is ChatMessageResponse -> {
                    // The shown message object gains the server id, which updateMessageStatus uses
                    // to mark it SENT.
                    message.externalId = response.result.id
                    // The sent message becomes the cut-off, so loadNewMessages only adds messages
                    // after it.
                    lastMessage = response.result.toMessage()
                    view?.updateMessageStatus(response.result.id, BaseMessage.SentStatus.SENT)
                }
                is ErrorResponse -> {
                    // Removed by local id, since a failed message never got a server id.
                    view?.removeMessage(localId)
                    handleError(response.error) { view?.showError(it) }
                }
            }
        }
    }

    /** In a direct chat, the user on the other side. */
    fun getInterlocutorId(): String {
        // Empty until refreshMessages has stored the room.
        val room = chatRoom ?: return ""
        // If the user created the room, the other side is its entityId; otherwise it is the
        // creator.
        return if (room.creatorId == prefs.USER_ID) room.entityId else room.creatorId
    }

    /**
     * These four settings calls use changeChat's defaults: a success toast, or showError for
     * errors other than auth and connection.
     */
    fun banUser() = changeChat { api.setBanned(chatId, true) }

    fun unbanUser() = changeChat { api.setBanned(chatId, false) }

    fun enableNotifications() = changeChat { api.setNotificationsEnabled(chatId, true) }

    fun disableNotifications() = changeChat { api.setNotificationsEnabled(chatId, false) }

    /** A room the server refuses to let the user into needs an invitation. */
    fun joinChat() = changeChat({ loadFirstPage() }, { view?.onInviteRequired() }) { api.joinChat(chatId) }

    fun leaveGroup() {
        view?.showLoadingDialog()
        request({ api.leaveChat(chatId) }) { response ->
            view?.hideLoadingDialog()
            // Any response that is not an error closes the screen.
            if (response is ErrorResponse) handleError(response.error) { view?.showError(it) } else exit()
        }
    }

    /** Marks the other side's messages read on the server, then in the list. */
    fun markAsRead(messages: List<BaseMessage>) {
        // The user's own messages and those without a server id are left out; if none remain, no
        // request is made.
        val ids = messages.filter { it.user.id != prefs.CHAT_USER_ID }.mapNotNull { it.externalId }
        if (ids.isEmpty()) return
        request({ api.markAsRead(chatId, ids) }) { response ->
            if (response is ErrorResponse) {
                // Failures go to ignoreError and leave the statuses unchanged.
                view?.ignoreError(response.error)
            } else {
                ids.forEach { view?.updateMessageStatus(it, BaseMessage.SentStatus.READ) }
            }
        }
    }

    /** On success the header shows the room's new passport. */
    private fun changeChat(
        onSuccess: () -> Unit = { view?.showSuccessToast() },
        onError: (ErrorResponse.Code) -> Unit = { view?.showError(it) },
        call: () -> BaseResponse
    ) {
        view?.showLoadingDialog()
        request(call) { response ->
            view?.hideLoadingDialog()
            when (response) {
                is ChatInfoResponse -> {
                    // Only a ChatInfoResponse counts as success; any other non-error response just
                    // hides the dialog.
                    view?.showChatInfo(response.result.passport, response.result.room)
                    onSuccess()
                }
                is ErrorResponse -> handleError(response.error, onError)
            }
        }
    }

    /**
     * Auth and connection errors always go to their own view methods and never reach otherwise.
     */
    private fun handleError(error: ErrorResponse.Code, otherwise: (ErrorResponse.Code) -> Unit) = when (error) {
        ErrorResponse.Code.AUTH_ERROR -> view?.showAuthError(error)
        ErrorResponse.Code.NO_CONNECTION -> view?.showNetworkError(error)
        else -> otherwise(error)
    }
}
