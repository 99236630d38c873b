package com.dorsatix.android.services

import android.app.NotificationManager
import com.dorsatix.android.layers.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {
    private val service = Robolectric.buildService(PushMessagingService::class.java).create().get()

    private fun receive(vararg data: Pair<String, String>) = service.run {
        onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())
        shadowOf(getSystemService(NotificationManager::class.java)).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
    }

    @Test
    fun notificationOpensTheScreenItsDataNames() {
        val intent = receive("gcm.notification.e" to "1", "data" to """{"screen": "community", "id": "c1"}""").single()
        assertEquals("COMMUNITY c1", "${intent.action} ${intent.getStringExtra(MainActivity.COMMUNITY_ID_EXTRA)}")
    }

    @Test
    fun dataOnlyMessageShowsNothing() = assertEquals(0, receive("data" to """{"screen": "user", "id": "u1"}""").size)

    @Test
    fun chatMessageGoesToTheChatHandler() =
        assertEquals("room7", receive("gcm.notification.e" to "1", "chat_id" to "room7").single().getStringExtra("CHAT_ID_EXTRA"))
}
