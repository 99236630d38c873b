/*
 * Turns a Firebase message that names a chat into a system notification that opens MainActivity on
 * that chat. The chat id is hashed to an Int. That Int serves as the PendingIntent request code
 * and, together with TAG, as the notification id, so each chat keeps one notification slot and one
 * pending intent. On Android O and later, the TAG channel is created the first time it is needed.
 */
package com.dorsatix.android.data.chatapi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.google.firebase.messaging.RemoteMessage

/** Tags a chat's notification [TAG] with the id [convertChatIdToInt] gives, so that the open chat can cancel it. */
object ChatPushHandler {
    private const val TAG = "Example chat"

    fun isChatNotification(data: Map<String, String>) = data["chat_id"] != null

    fun handleFcmMessage(context: Context, message: RemoteMessage) {
        val chatId = message.data["chat_id"] ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(TAG) == null) {
            manager.createNotificationChannel(NotificationChannel(TAG, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.Action.CHAT.name
            putExtra("CHAT_ID_EXTRA", chatId)
        }
        // A per-chat request code with FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // intent for the same chat and leaves other chats' intents alone. FLAG_IMMUTABLE is
        // required for pending intents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(context, convertChatIdToInt(chatId), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, TAG)
            .setAutoCancel(true)
            .setContentTitle(message.notification?.title ?: message.data["title"] ?: context.getString(R.string.app_name))
            .setContentText(message.notification?.body ?: message.data["message"])
            .setSmallIcon(R.drawable.ic_notify)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(TAG, convertChatIdToInt(chatId), notification)
    }

    /**
     * String.hashCode depends only on the characters, so the same chat id gives the same Int in
     * every run.
     */
    fun convertChatIdToInt(chatId: String) = chatId.hashCode()
}
