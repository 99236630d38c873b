// Stand-in for the Freshchat support-chat SDK (not served): it keeps what the app sends and opens.
package com.freshchat.consumer.sdk

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object Freshchat {
    val sentMessages = mutableListOf<FreshchatMessage>()
    val openedConversationTags = mutableListOf<String>()

    fun init(context: Context) {}

    fun sendMessage(context: Context, message: FreshchatMessage) {
        sentMessages.add(message)
    }

    fun showConversations(context: Context, tags: List<String>) {
        openedConversationTags.addAll(tags)
    }

    /** A support-chat push names its source in the data. */
    fun isFreshchatNotification(message: RemoteMessage) = message.data["source"] == "freshchat"

    fun handleFcmMessage(context: Context, message: RemoteMessage) {}
}
