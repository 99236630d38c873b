package app.chat

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import com.dorsatix.android.App
import com.dorsatix.android.data.chatapi.BaseImageMessage
import com.dorsatix.android.data.chatapi.BaseMessage.SentStatus
import com.dorsatix.android.data.chatapi.ChatPushHandler
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.backend.TestBackend
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    companion object {
        val backend = TestBackend.stub.also { TestBackend.url }
        private var rooms = 0
    }

    private val prefs: IPrefs by App.kodein.instance()
    private val room = "chat${++rooms}"

    @Before
    fun logIn() {
        backend.put("users", """{"id": "me", "full_name": "Me"}""")
        backend.put("users", """{"id": "anna", "full_name": "Anna"}""")
        prefs.ACCESS_TOKEN = backend.login("me")
        prefs.CHAT_USER_ID = "me"
        prefs.IS_LOGGED_IN = true
    }

    private fun seedRoom(json: String) = backend.put("rooms", """{"id": "$room", "title": "Yard", $json}""")

    private fun open(): ChatFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(MainActivity.Action.CHAT.name).putExtra("CHAT_ID_EXTRA", room)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.activity_content_layout) as ChatFragment
    }

    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun JsonObject.s(name: String): String? = get(name)?.asString

    private fun ChatFragment.adapter() = requireView().findViewById<MessagesList>(R.id.messagesList).adapter as ChatMessagesAdapter

    private fun ChatFragment.menuItem(menu: Int, id: Int) = PopupMenu(requireContext(), requireView()).apply { inflate(menu) }.menu.findItem(id)

    @Test
    fun roomOpensWithItsMessagesAndSendsText() {
        seedRoom(""""entity_type": "object_community", "entity_id": "c1", "creator_id": "me"""")
        backend.put("chat_messages", """{"id": "$room-m1", "room_id": "$room", "text": "Hello", "created_at": 1000, "user": {"id": "anna"}, "status": "SENT"}""")
        val context = RuntimeEnvironment.getApplication()
        ChatPushHandler.handleFcmMessage(context, RemoteMessage.Builder("x").setData(mapOf("chat_id" to room, "message" to "Hello")).build())

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notificationId = ChatPushHandler.convertChatIdToInt(room)
        assertNotNull(notifications.getNotification("Example chat", notificationId))

        val fragment = open()
        val adapter = fragment.adapter()
        waitUntil { adapter.itemCount == 1 && adapter.items[0].item.sentStatus == SentStatus.READ }
        assertEquals("Hello", adapter.items[0].item.text)
        assertEquals("READ", backend.get("chat_messages", "$room-m1")!!.s("status"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(notifications.getNotification("Example chat", notificationId))

        val input = fragment.requireView().findViewById<MessageInput>(R.id.messageInput)
        input.inputEditText.setText(" Hi there ")
        input.button.performClick()
        val sent = adapter.items[0].item
        assertEquals("Hi there", sent.text)
        assertEquals("", input.inputEditText.text.toString())
        waitUntil { sent.sentStatus == SentStatus.SENT }
        val message = backend.get("chat_messages", sent.externalId)!!
        assertEquals(listOf("Hi there", sent.localId), listOf(message.s("text"), message.s("local_id")))
    }

    @Test
    fun pickedImageIsSentAndStored() {
        seedRoom(""""entity_type": "object_community", "entity_id": "c1", "creator_id": "me"""")
        val fragment = open()
        val view = fragment.requireView()
        waitUntil { view.findViewById<View>(R.id.chatMenuArrow).visibility == View.VISIBLE && view.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
        val activity = fragment.requireActivity()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        fragment.onMenuItemClick(fragment.menuItem(R.menu.attach_chat_pick_from_menu, R.id.from_gallery))
        val request = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.parse("content://gallery/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))

        val sent = fragment.adapter().items[0].item as BaseImageMessage
        waitUntil { sent.sentStatus == SentStatus.SENT }
        assertTrue(backend.get("chat_messages", sent.externalId!!)!!.s("image_url")!!.endsWith("/get"))
    }

    @Test
    fun notJoinedRoomPromptsAndJoins() {
        seedRoom(""""entity_type": "object_community", "entity_id": "c1", "creator_id": "anna"""")
        val fragment = open()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { backend.get("chat_members", "$room:me") != null }
        waitUntil { fragment.requireView().findViewById<View>(R.id.chatMenuArrow).visibility == View.VISIBLE }
    }

    @Test
    fun closedRoomNeedsAnInvitation() {
        seedRoom(""""entity_type": "object_community", "entity_id": "c1", "creator_id": "anna", "is_closed": true""")
        open()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == App.mContext.getString(R.string.you_need_to_be_invited) }
        assertNull(backend.get("chat_members", "$room:me"))
    }

    @Test
    fun menuBansMutesAndLeaves() {
        seedRoom(""""entity_type": "object_user", "entity_id": "anna", "creator_id": "me"""")
        val fragment = open()
        val status = fragment.requireView().findViewById<View>(R.id.chatStatusIcon)
        waitUntil { fragment.requireView().findViewById<View>(R.id.chatMenuArrow).visibility == View.VISIBLE }
        fragment.onMenuItemClick(fragment.menuItem(R.menu.chat_detail_direct_menu, R.id.ban_user))
        waitUntil { backend.get("chat_bans", "$room:me") != null && status.visibility == View.VISIBLE }
        fragment.onMenuItemClick(fragment.menuItem(R.menu.chat_detail_direct_menu, R.id.unban_user))
        waitUntil { backend.get("chat_bans", "$room:me") == null && status.visibility == View.GONE }
        fragment.onMenuItemClick(fragment.menuItem(R.menu.chat_detail_direct_menu, R.id.disable_notifications))
        waitUntil { backend.get("chat_members", "$room:me")?.s("notifications") == "false" && status.visibility == View.VISIBLE }
        fragment.onMenuItemClick(fragment.menuItem(R.menu.chat_detail_group_menu, R.id.leave_group))
        waitUntil { backend.get("chat_members", "$room:me") == null }
    }

    @Test
    fun loggedOutUserGetsTheAuthError() {
        prefs.IS_LOGGED_IN = false
        seedRoom(""""entity_type": "object_community", "entity_id": "c1", "creator_id": "me"""")
        open()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ErrorResponse.Code.AUTH_ERROR.message, ShadowToast.getTextOfLatestToast())
    }
}
