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
import if_.x0_2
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
 * One chat room: its passport and messages, sending, joining and the room menu's actions.
 * lastMessage is the newest message shown; newer ones arrive through the chat session.
 */
class ChatPresenter(private val chatId: String) : BasePresenter() {

    private val api: IChatsApi by App.kodein.instance()
    private val photoApi: IPhotoApi by App.kodein.instance()
    private val prefs: IPrefs by App.kodein.instance()
    private var view: ChatView? = null
    private var chatRoom: ChatRoom? = null
    private var lastMessage: BaseMessage? = null
    private val sentLocalIds = mutableSetOf<String>()

    fun attachView(view: ChatView) {
        this.view = view
        ChatSession.listener = { loadNewMessages() }
    }

    fun setLastMessage(message: BaseMessage?) {
        lastMessage = message
    }

    /**
     * Loads the room; a joined one shows its header and messages, else the join prompt.
     */
    fun refreshMessages() {
        view?.showLoadingOverlay()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.getChat(chatId) }
            view?.hideLoadingOverlay()
            when (response) {
                is ChatInfoResponse -> {
                    val room = response.result.room.also { chatRoom = it }
                    val passport = response.result.passport
                    if (passport.isJoined) {
                        view?.showChatInfo(passport, room)
                        if (lastMessage == null) loadFirstPage() else loadNewMessages()
                    } else {
                        view?.showJoinPrompt(passport, room, passport.isInvited)
                    }
                }
                is ErrorResponse -> handleError(response.error) { view?.showLoadError(it) }
            }
        }
    }

    /**
     * The input waits under the overlay, so that no message is sent into the list it replaces.
     */
    private fun loadFirstPage() {
        view?.showLoadingOverlay()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.getMessages(chatId, 0) }
            view?.hideLoadingOverlay()
            when (response) {
                is ChatMessagesResponse -> {
                    val items = response.result.items.map { it.toMessage() }
                    lastMessage = items.firstOrNull()
                    view?.setMessages(items)
                    if (items.isEmpty()) view?.onEmptyState()
                    onOpened()
                }
                is ErrorResponse -> handleError(response.error) { view?.showLoadError(it) }
            }
        }
    }

    /**
     * Adds, oldest first, the first page's messages newer than lastMessage that this screen did
     * not send itself.
     */
    private fun loadNewMessages() {
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.getMessages(chatId, 0) }
            if (response !is ChatMessagesResponse) return@launch
            val after = lastMessage?.createdAt?.time ?: 0
            val items = response.result.items.map { it.toMessage() }
                .filter { it.createdAt.time > after && it.localId !in sentLocalIds }
            items.firstOrNull()?.let { lastMessage = it }
            items.reversed().forEach { view?.addMessage(it) }
            if (items.isNotEmpty()) view?.onChatUpdated()
            onOpened()
        }
    }

    private fun onOpened() {
        view?.onChatOpened(chatId)
        view?.dismissChatNotification(chatId)
    }

    /**
     * The next older page, from the number of messages already shown.
     */
    fun loadMore(page: Int, totalItemsCount: Int) {
        view?.onLoadStarted()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.getMessages(chatId, totalItemsCount) }
            view?.onLoadFinished()
            when (response) {
                is ChatMessagesResponse -> view?.showMessages(response.result.items.map { it.toMessage() })
                is ErrorResponse -> handleError(response.error) { view?.showLoadError(it) }
            }
        }
    }

    /**
     * Shows the message at once as SENDING; an image is uploaded first. When the server has
     * stored it, the message takes the server's id and becomes SENT.
     */
    fun sendMessage(content: String, isImage: Boolean) {
        val localId = UUID.randomUUID().toString()
        val user = ChatUser(prefs.CHAT_USER_ID ?: "", null)
        val message = if (isImage) {
            BaseImageMessage(null, localId, Date(), user, BaseMessage.SentStatus.SENDING, Uri.fromFile(File(content)).toString())
        } else {
            BaseMessage(null, localId, content, Date(), user, BaseMessage.SentStatus.SENDING)
        }
        sentLocalIds.add(localId)
        view?.addMessage(message)
        if (isImage) view?.showLoadingSpinner() else view?.clearInput()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) {
                if (isImage) {
                    when (val upload = photoApi.uploadImage(File(content))) {
                        is ImageResponse -> api.sendMessage(chatId, localId, null, upload.result.id)
                        else -> upload
                    }
                } else {
                    api.sendMessage(chatId, localId, content, null)
                }
            }
            if (isImage) view?.hideInputLoading()
            when (response) {
                is ChatMessageResponse -> {
                    message.externalId = response.result.id
                    lastMessage = response.result.toMessage()
                    view?.updateMessageStatus(response.result.id, BaseMessage.SentStatus.SENT)
                }
                is ErrorResponse -> handleError(response.error) { view?.showError(it) }
            }
        }
    }

    /**
     * In a direct chat, the user on the other side: the room's creator, or the one the creator
     * opened it with.
     */
    fun getInterlocutorId(): String {
        val room = chatRoom ?: return ""
        return if (room.creatorId == prefs.USER_ID) room.entityId else room.creatorId
    }

    fun banUser() = changeChat { api.setBanned(chatId, true) }

    fun unbanUser() = changeChat { api.setBanned(chatId, false) }

    fun enableNotifications() = changeChat { api.setNotificationsEnabled(chatId, true) }

    fun disableNotifications() = changeChat { api.setNotificationsEnabled(chatId, false) }

    /**
     * Joining loads the room's messages; a room the server refuses to let the user into needs an
     * invitation.
     */
    fun joinChat() {
        view?.showLoadingDialog()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.joinChat(chatId) }
            view?.hideLoadingDialog()
            when (response) {
                is ChatInfoResponse -> {
                    view?.showChatInfo(response.result.passport, response.result.room)
                    loadFirstPage()
                }
                is ErrorResponse -> handleError(response.error) { view?.onInviteRequired() }
            }
        }
    }

    fun leaveGroup() {
        view?.showLoadingDialog()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.leaveChat(chatId) }
            view?.hideLoadingDialog()
            if (response is ErrorResponse) handleError(response.error) { view?.showError(it) } else exit()
        }
    }

    /**
     * Marks the other side's given messages read on the server, then in the list.
     */
    fun markAsRead(messages: List<BaseMessage>) {
        val ids = messages.filter { it.user.id != prefs.CHAT_USER_ID }.mapNotNull { it.externalId }
        if (ids.isEmpty()) return
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { api.markAsRead(chatId, ids) }
            if (response is ErrorResponse) {
                view?.ignoreError(response.error)
            } else {
                ids.forEach { view?.updateMessageStatus(it, BaseMessage.SentStatus.READ) }
            }
        }
    }

    /**
     * A menu action: on success the header shows the room's new passport.
     */
    private fun changeChat(call: () -> BaseResponse) {
        view?.showLoadingDialog()
        GlobalScope.launch(x0_2.c()) {
            val response = withContext(Dispatchers.IO) { call() }
            view?.hideLoadingDialog()
            when (response) {
                is ChatInfoResponse -> {
                    view?.showChatInfo(response.result.passport, response.result.room)
                    view?.showSuccessToast()
                }
                is ErrorResponse -> handleError(response.error) { view?.showError(it) }
            }
        }
    }

    private fun handleError(error: ErrorResponse.Code, otherwise: (ErrorResponse.Code) -> Unit) = when (error) {
        ErrorResponse.Code.AUTH_ERROR -> view?.showAuthError(error)
        ErrorResponse.Code.NO_CONNECTION -> view?.showNetworkError(error)
        else -> otherwise(error)
    }
}
