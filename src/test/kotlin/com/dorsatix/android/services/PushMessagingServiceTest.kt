package com.dorsatix.android.services

import android.app.NotificationManager
import android.content.Context
import com.dorsatix.android.layers.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import notifications.NotificationIntents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {

    private val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
    private val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())

    @Test
    fun notificationOpensTheScreenItsDataNames() {
        receive("gcm.notification.e" to "1", "gcm.notification.title" to "New post",
            "gcm.notification.body" to "Read it", "data" to """{"screen": "community", "id": "c1"}""")

        val notification = notifications.allNotifications.single()
        assertEquals("dorsatix_promo", notification.channelId)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(MainActivity.Action.COMMUNITY.name, intent.action)
        assertEquals("c1", intent.getStringExtra("COMMUNITY_ID_EXTRA"))
    }

    @Test
    fun userScreenOpensTheProfileAndUnknownScreenNothing() {
        val intent = NotificationIntents.createIntent(service, JSONObject("""{"screen": "user", "id": "u1"}"""))!!
        assertEquals(MainActivity.Action.USER.name, intent.action)
        assertEquals("u1", intent.getStringExtra("USER_ID_EXTRA"))
        assertNull(NotificationIntents.createIntent(service, JSONObject("""{"screen": "orders", "id": "o1"}""")))
    }

    @Test
    fun dataOnlyMessageShowsNothing() {
        receive("data" to """{"screen": "user", "id": "u1"}""")

        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun chatMessageGoesToTheChatHandler() {
        receive("gcm.notification.e" to "1", "gcm.notification.title" to "Anna", "chat_id" to "room7")

        val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("room7", intent.getStringExtra("CHAT_ID_EXTRA"))
    }
}
