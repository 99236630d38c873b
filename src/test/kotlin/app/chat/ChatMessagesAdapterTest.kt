package app.chat

import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.data.chatapi.BaseMessage.SentStatus
import com.dorsatix.android.data.chatapi.ChatUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatMessagesAdapterTest {
    private val me = ChatUser("me", null)
    private val adapter = ChatMessagesAdapter("me", null)
    private val local = BaseMessage(null, "l1", "hi", Date(2000), me, SentStatus.SENDING)
    private val old = BaseMessage("m0", "l0", "old", Date(1000), ChatUser("anna", null), SentStatus.READ)

    @Test
    fun updateRetriesWithTheLocalId() {
        adapter.addToEnd(listOf(local, old), false)
        val stored = BaseMessage("m1", "l1", "hi", Date(2001), me, SentStatus.SENT)
        assertTrue(adapter.update("m1", stored))
        assertSame(stored, adapter.items[0].item)
        assertFalse(adapter.update("m9", BaseMessage("m9", null, "new", Date(), me, SentStatus.SENT)))
        assertSame(stored, adapter.getLatestMessage())
    }

    @Test
    fun sentStatusChangesOnlyUnreadMessages() {
        adapter.addToEnd(listOf(local, old), false)
        local.externalId = "m1"
        adapter.updateSentStatus("m0", SentStatus.SENT)
        adapter.updateSentStatus("m1", SentStatus.READ)
        assertEquals(SentStatus.READ, old.sentStatus)
        assertEquals(SentStatus.READ, local.sentStatus)
        assertEquals(emptyList<BaseMessage>(), adapter.getUnreadMessages())
    }
}
