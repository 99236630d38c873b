/*
 * Builds the chat fragment with the chat id in its arguments and a presenter for that id.
 */
package app.chat

import androidx.core.os.bundleOf
import com.dorsatix.android.router.Screen

class ChatScreen(private val chatId: String) : Screen() {
    override fun createFragment() = ChatFragment().apply {
        arguments = bundleOf("CHAT_ID_EXTRA" to chatId)
        mPresenter = ChatPresenter(chatId)
    }
}
