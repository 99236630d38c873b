/*
 * Callbacks through which the chat presenter updates the screen: messages, room info, progress
 * indicators and errors.
 */
package app.chat

import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.data.chatapi.IChatsApi.ChatPassport
import com.dorsatix.android.data.crabapi.community.ChatRoom
import com.dorsatix.android.data.crabapi.response.ErrorResponse.Code

interface ChatView {
    /**
     * The presenter uses this for read-receipt failures, which need no message to the user.
     */
    fun ignoreError(error: Code)
    fun showSuccessToast()
    fun showError(error: Code)
    fun onChatUpdated()
    fun clearInput()
    fun showNetworkError(error: Code)
    fun showAuthError(error: Code)
    fun showLoadError(error: Code)
    fun addMessage(message: BaseMessage)
    /**
     * Takes a server message id, which a message gets once it is stored.
     */
    fun updateMessageStatus(messageId: String, sentStatus: BaseMessage.SentStatus)
    /**
     * The presenter passes the local id here when a send fails.
     */
    fun removeMessage(messageId: String)
    /**
     * setMessages replaces the list with the first page, while showMessages gets an older page
     * from loadMore.
     */
    fun setMessages(items: List<BaseMessage>)
    fun showMessages(items: List<BaseMessage>)
    fun onEmptyState()
    fun showChatInfo(passport: ChatPassport?, chatRoom: ChatRoom)
    fun showJoinPrompt(passport: ChatPassport?, chatRoom: ChatRoom, userIsInvited: Boolean)
    fun onInviteRequired()
    fun onPendingInvite()
    fun onChatOpened(roomId: String)
    fun onLoadStarted()
    fun onLoadFinished()
    fun showLoadingDialog()
    fun hideLoadingDialog()
    fun hideLoadingOverlay()
    fun showLoadingOverlay()
    fun hideInputLoading()
    fun showLoadingSpinner()
    fun dismissChatNotification(chatId: String)
}
