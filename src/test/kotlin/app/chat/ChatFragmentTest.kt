/*
 * Robolectric tests of ChatFragment, opened through MainActivity with a CHAT intent against the
 * shared backend stub. They cover marking messages read, sending text and an image, join prompts
 * for open and closed rooms, the ban, mute and leave menu items, the logged-out error, and
 * ChatMessagesAdapter's update rules. open stores two users and the room, sets the prefs, then
 * waits until the content fragment exists. Every other check polls with waitUntil.
 */
package app.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.PopupMenu
import com.dorsatix.android.App
import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.data.chatapi.BaseMessage.SentStatus
import com.dorsatix.android.data.chatapi.ChatUser
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.chats.ExtendedOutcomingTextMessageViewHolder
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.backend.BackendStub
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    private val backend = BackendStub.shared
    /**
     * A fresh room id for each test instance keeps rooms, members, bans and messages apart on the
     * shared stub.
     */
    private val room = "chat${System.nanoTime()}"
    private lateinit var fragment: ChatFragment

    private fun open(type: String, creator: String, closed: Boolean = false, loggedIn: Boolean = true) {
        for (user in listOf("me", "anna")) backend.put("users", """{"id": "$user"}""")
        // With creator "me" the tests go on without a join prompt; with "anna" the fragment asks
        // to join.
        backend.put("rooms", """{"id": "$room", "entity_type": "object_$type", "entity_id": "anna", "creator_id": "$creator", "is_closed": $closed}""")
        // The chat user id of an account that signed in before
        App.kodein.direct.instance<IPrefs>().apply { ACCESS_TOKEN = if (loggedIn) backend.login("me") else null; CHAT_USER_ID = "anna" }
        val intent = Intent(MainActivity.Action.CHAT.name).putExtra("CHAT_ID_EXTRA", room)
        val fragments = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().supportFragmentManager
        waitUntil { fragments.findFragmentById(R.id.activity_content_layout) != null }
        fragment = fragments.findFragmentById(R.id.activity_content_layout) as ChatFragment
    }

    private fun waitUntil(check: () -> Boolean) {
        // Up to 250 tries at 20 ms each, about 5 s. The check runs before idling, so a condition
        // that already holds returns at once.
        repeat(250) { if (check()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        error("timed out")
    }

    private fun <V : View> view(id: Int) = fragment.requireView().findViewById<V>(id)

    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    private fun adapter() = view<MessagesList>(R.id.messagesList).adapter as ChatMessagesAdapter

    /**
     * A PopupMenu is inflated only to get a real MenuItem. The fragment's click handler is then
     * called directly, without showing any menu.
     */
    private fun click(menu: Int, id: Int) = fragment.onMenuItemClick(PopupMenu(fragment.requireContext(), fragment.requireView()).apply { inflate(menu) }.menu.findItem(id))

    private fun answerJoinPrompt() {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
    }

    /**
     * Takes the message at position 0, which the send steps treat as the one just sent, and waits
     * until it is marked SENT. Its externalId is the id of the stored record.
     */
    private fun awaitSent() = adapter().items[0].item.also { waitUntil { it.sentStatus == SentStatus.SENT } }

    private fun stored(id: String?, field: String) = backend.get("chat_messages", id)!!.get(field).asString

    @Test
    fun roomOpensReadsAndSendsTextAndImage() {
        // anna's message reuses the room id as its own id and starts as SENT.
        backend.put("chat_messages", """{"id": "$room", "room_id": "$room", "user": {"id": "anna"}, "status": "SENT"}""")
        open("community", "me")
        // Opening the room marks the incoming message READ, both in the adapter and on the stub.
        waitUntil { adapter().items.singleOrNull()?.item?.sentStatus == SentStatus.READ }
        assertEquals("READ", stored(room, "status"))

        val input = view<MessageInput>(R.id.messageInput)
        input.inputEditText.setText(" Hi ")
        input.button.performClick()
        assertEquals("", input.inputEditText.text.toString())
        // The input is cleared at once, and the stored text is trimmed from " Hi " to "Hi".
        assertEquals("Hi", stored(awaitSent().externalId, "text"))
        val list = view<MessagesList>(R.id.messagesList)
        // Position 0, the sent message, uses the outgoing holder; anna's message at position 1
        // does not.
        assertEquals(listOf(true, false), (0..1).map { list.findViewHolderForAdapterPosition(it) is ExtendedOutcomingTextMessageViewHolder })
        input.inputEditText.setText("   ")
        input.button.performClick()
        waitUntil { adapter().items.size == 2 }
        // A blank message is not added: the list stays at two items and a "no text" toast appears.
        assertEquals("no text", ShadowToast.getTextOfLatestToast())

        val activity = fragment.requireActivity()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.menu.attach_chat_pick_from_menu, R.id.from_gallery)
        val uri = Uri.parse("content://gallery/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The jpg to image/jpeg mapping is registered on the shadow MimeTypeMap before the picked
        // file is read.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        shadowOf(activity.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        // Returns the gallery picker's pending request with the content uri of the 4×4 PNG. The
        // sent message then stores an image_url ending in /get.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(stored(awaitSent().externalId, "image_url").endsWith("/get"))
    }

    @Test
    fun notJoinedRoomPromptsToJoin() {
        open("community", "anna")
        answerJoinPrompt()
        // Joining creates a member record keyed "room:me" and shows the menu arrow.
        waitUntil { backend.get("chat_members", "$room:me") != null && shown(R.id.chatMenuArrow) }
    }

    @Test
    fun closedRoomNeedsAnInvitation() {
        open("community", "anna", closed = true)
        answerJoinPrompt()
        waitUntil { ShadowToast.getTextOfLatestToast() == App.mContext.getString(R.string.you_need_to_be_invited) }
        // In a closed room, answering the prompt only shows the invitation toast; no member record
        // is created.
        assertNull(backend.get("chat_members", "$room:me"))
    }

    @Test
    fun menuBansMutesAndLeaves() {
        open("user", "me")
        waitUntil { shown(R.id.chatMenuArrow) }
        // The ban creates a chat_bans record and shows the status icon.
        click(R.menu.chat_detail_direct_menu, R.id.ban_user)
        waitUntil { backend.get("chat_bans", "$room:me") != null && shown(R.id.chatStatusIcon) }
        click(R.menu.chat_detail_direct_menu, R.id.disable_notifications)
        waitUntil { backend.get("chat_members", "$room:me")?.get("notifications")?.asString == "false" }
        // Leaving comes from the group menu, but it goes through the same onMenuItemClick and
        // deletes the member record.
        click(R.menu.chat_detail_group_menu, R.id.leave_group)
        waitUntil { backend.get("chat_members", "$room:me") == null }
    }

    @Test
    fun loggedOutUserGetsAuthError() {
        open("community", "me", loggedIn = false)
        // Checked right after open, which has already waited for the fragment.
        assertEquals(ErrorResponse.Code.AUTH_ERROR.message, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adapterUpdatesByLocalIdAndUnreadStatus() {
        fun message(id: String?, localId: String?, status: SentStatus) = BaseMessage(id, localId, "hi", Date(), ChatUser("me", null), status)
        val old = message("m0", "l0", SentStatus.READ)
        val stored = message("m1", "l1", SentStatus.SENT)
        // The first item is a pending SENDING message that has only the local id l1.
        val adapter = ChatMessagesAdapter("me", null).apply { addToEnd(listOf(message(null, "l1", SentStatus.SENDING), old), false) }
        // update finds the pending message through its local id l1 and returns true; an id that
        // matches nothing returns false.
        assertTrue(adapter.update("m1", stored))
        assertFalse(adapter.update("m9", message("m9", null, SentStatus.SENT)))
        adapter.updateSentStatus("m0", SentStatus.SENT)
        adapter.updateSentStatus("m1", SentStatus.READ)
        // Setting SENT on m0 leaves it READ, so a read status is not lowered. Setting READ on m1
        // reaches the stored object, which shows the adapter now holds that object.
        assertEquals(listOf(SentStatus.READ, SentStatus.READ), listOf(stored.sentStatus, old.sentStatus))
    }
}
