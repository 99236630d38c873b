/*
 * Feeds FCM messages and tokens directly into a created PushMessagingService and inspects the
 * notifications it posts. receive() builds a message from key/value pairs, delivers it, and
 * returns the saved intent behind every notification posted so far, not only the new one.
 */
package com.dorsatix.android.services

import android.app.NotificationManager
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.backend.BackendStub
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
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
    fun eachNotificationOpensTheScreenItsDataNames() {
        receive("gcm.notification.e" to "1", "data" to """{"screen": "community", "id": "c1"}""")
        val intents = receive("gcm.notification.e" to "1", "data" to """{"screen": "community", "id": "c2"}""")
        // Notifications for two communities both stay posted; sorting makes the check independent
        // of posting order.
        assertEquals(listOf("COMMUNITY c1", "COMMUNITY c2"), intents.map { "${it.action} ${it.getStringExtra(MainActivity.COMMUNITY_ID_EXTRA)}" }.sorted())
    }

    @Test
    fun newTokenReachesTheBackend() {
        BackendStub.shared.put("users", """{"id": "pushed"}""")
        // A signed-in user is needed so the new token can be stored as push_token on that user's
        // backend record.
        App.kodein.direct.instance<IPrefs>().ACCESS_TOKEN = BackendStub.shared.login("pushed")
        service.onNewToken("token7")
        assertEquals("token7", BackendStub.shared.get("users", "pushed")!!.get("push_token").asString)
    }

    /**
     * Without gcm.notification.e, a message posts no notification.
     */
    @Test
    fun dataOnlyMessageShowsNothing() = assertEquals(0, receive("data" to """{"screen": "user", "id": "u1"}""").size)

    /**
     * A message with chat_id posts one notification whose intent carries CHAT_ID_EXTRA set to that
     * id.
     */
    @Test
    fun chatMessageGoesToTheChatHandler() =
        assertEquals("room7", receive("gcm.notification.e" to "1", "chat_id" to "room7").single().getStringExtra("CHAT_ID_EXTRA"))
}
