/*
 * Sets up a chatkit message list adapter that draws incoming and outgoing text and image messages
 * with custom view holders and layouts. It adds queries for the newest message and for messages
 * not yet read. When updating a message, it falls back to the message's local id if the given id
 * matches nothing. updateSentStatus builds on both: it searches only unread messages, changes the
 * status in place, and then updates the adapter.
 */
package app.chat

import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.chats.ExtendedIncomingImageMessageViewHolder
import com.dorsatix.android.layers.chats.ExtendedIncomingTextMessageViewHolder
import com.dorsatix.android.layers.chats.ExtendedOutcomingImageMessageViewHolder
import com.dorsatix.android.layers.chats.ExtendedOutcomingTextMessageViewHolder
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesListAdapter
import session.ChatSessionContext

/**
 * Registers one view holder and layout pair for each of the four message kinds.
 */
private fun createHolders(): MessageHolders = MessageHolders().apply {
    setIncomingImageConfig(
        ExtendedIncomingImageMessageViewHolder::class.java,
        R.layout.item_incoming_image_message
    )
    setIncomingTextConfig(
        ExtendedIncomingTextMessageViewHolder::class.java,
        R.layout.item_incoming_text_message_v2
    )
    setOutcomingTextConfig(
        ExtendedOutcomingTextMessageViewHolder::class.java,
        R.layout.item_outcoming_text_message_v2
    )
    setOutcomingImageConfig(
        ExtendedOutcomingImageMessageViewHolder::class.java,
        R.layout.item_outcoming_image_message
    )
}

class ChatMessagesAdapter(
    senderId: String?,
    imageLoader: ChatSessionContext?
) : MessagesListAdapter<BaseMessage>(senderId, createHolders(), imageLoader) {

    /**
     * Rows that do not hold a BaseMessage are skipped; returns null when there are none.
     */
    fun getLatestMessage() = items.mapNotNull { it.item as? BaseMessage }
        .maxByOrNull { it.createdAt.time }

    /**
     * Any status other than READ counts as unread.
     */
    fun getUnreadMessages() = items.mapNotNull { it.item as? BaseMessage }
        .filterNot { it.sentStatus == BaseMessage.SentStatus.READ }

    // When no message matches the given id, retries with the message's local id.
    override fun update(id: String?, data: BaseMessage?): Boolean {
        val result = super.update(id, data)
        // For example, update("42", data) with local id "L" first fails, then retries with "L"; it
        // does not retry when the local id is null or equals "42".
        if (!result && data?.localId != null && data.localId != id) {
            return super.update(data.localId, data)
        }
        return result
    }

    // Only messages that are not yet read are considered.
    fun updateSentStatus(messageId: String, sentStatus: BaseMessage.SentStatus) {
        val message = getUnreadMessages()
            .find { it.externalId == messageId }
            ?: return
        // The status is changed on the stored message itself, and the update then refreshes its
        // row.
        message.sentStatus = sentStatus
        update(message)
    }
}
