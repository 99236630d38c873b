/*
 * Handles Firebase Cloud Messaging for the app. New tokens go to the profile API. Every incoming
 * message is first handed to the Metrica push service and then routed, in priority order, to
 * Freshchat, to the chat push handler, or to a locally built notification. The local path posts
 * only when the message has a notification payload. It turns the optional JSON "data" entry into a
 * tap intent and creates the tag-named channel on Android O and later before posting.
 */
package com.dorsatix.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dorsatix.android.App
import com.dorsatix.android.data.chatapi.ChatPushHandler
import com.dorsatix.android.data.crabapi.profile.IProfileApi
import com.dorsatix.android.district.R
import com.freshchat.consumer.sdk.Freshchat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.yandex.metrica.push.firebase.MetricaMessagingService
import notifications.NotificationIntents
import org.json.JSONObject
import org.kodein.di.generic.instance

class PushMessagingService : FirebaseMessagingService() {

    /**
     * Resolved lazily from the app-wide Kodein container on first access.
     */
    private val profileApi: IProfileApi by App.kodein.instance()

    /** A new token goes to the backend at once; this runs off the main thread. */
    override fun onNewToken(token: String) {
        profileApi.sendPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Runs for every message before routing, so Metrica sees each push no matter which branch
        // then handles it.
        MetricaMessagingService().processPush(this, message)
        if (Freshchat.isFreshchatNotification(message)) {
            Freshchat.handleFcmMessage(this, message)
        } else if (ChatPushHandler.isChatNotification(message.data)) {
            ChatPushHandler.handleFcmMessage(this, message)
        } else {
            showNotification(message)
        }
    }

    private fun showNotification(message: RemoteMessage) {
        // Data-only messages, which have no notification block, end here and show nothing.
        val notification = message.notification ?: return
        // The tag doubles as channel id; untagged pushes go to the "dorsatix_promo" channel.
        val channelId = notification.tag ?: "dorsatix_promo"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The "data" entry must be a JSON object string, since JSONObject throws on malformed
        // text. A missing entry leaves pendingIntent null, so tapping the notification opens
        // nothing.
        val screenIntent = message.data["data"]?.let { JSONObject(it) }?.let { data ->
            NotificationIntents.createIntent(this, data)
        }

        // Channels exist only from API 26. An existing channel is left untouched, so the
        // importance, light colour and vibration set here apply only when a channel is first
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            channel.lightColor = ContextCompat.getColor(this, R.color.colorAccent)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }

        // Each notification gets its own request code, since intents that differ only in extras
        // would otherwise share one PendingIntent.
        val pendingIntent = screenIntent?.let {
            PendingIntent.getActivity(this,
                message.hashCode(),
                it,
                PendingIntent.FLAG_ONE_SHOT)
        }

        // The title falls back to the app name. Vibration and sound are also set on the builder,
        // which matters on pre-O devices that have no channels.
        val builder = NotificationCompat.Builder(this, channelId)
            .setAutoCancel(true)
            .setContentTitle(notification.title ?: getString(R.string.app_name))
            .setContentText(notification.body)
            .setSmallIcon(R.drawable.ic_notify)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(100, 150, 50, 100))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // The tag (the channel id) plus the message hash form the notification key. A later notify
        // with the same pair replaces this notification instead of adding another.
        notificationManager.notify(channelId, message.hashCode(), builder.build())
    }
}
