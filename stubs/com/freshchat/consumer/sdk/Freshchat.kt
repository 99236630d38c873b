// Stand-in for the Freshchat support-chat SDK (not served): it keeps what the app sends and opens.
package com.freshchat.consumer.sdk

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

/**
 * The support chat: messages sent, pushes handled and conversations opened are kept in memory.
 */
object Freshchat {
    var isInitialized = false
        private set
    val sentMessages = mutableListOf<FreshchatMessage>()
    val handledPushes = mutableListOf<RemoteMessage>()
    val openedConversationTags = mutableListOf<String>()

    fun init(context: Context) {
        isInitialized = true
    }

    fun sendMessage(context: Context, message: FreshchatMessage) {
        sentMessages.add(message)
    }

    fun showConversations(context: Context, tags: List<String>) {
        openedConversationTags.addAll(tags)
    }

    /**
     * A support-chat push names its source in the data.
     */
    fun isFreshchatNotification(message: RemoteMessage) = message.data["source"] == "freshchat"

    fun handleFcmMessage(context: Context, message: RemoteMessage) {
        handledPushes.add(message)
    }
}
