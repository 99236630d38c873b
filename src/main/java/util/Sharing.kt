/*
 * Opens the system share chooser for a plain-text link from a fragment, with an optional subject,
 * and opens Freshchat conversations filtered by a single tag.
 */
package util

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.freshchat.consumer.sdk.Freshchat

fun Fragment.shareLink(chooserTitle: String, url: String, subject: String? = null) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
        // The subject extra is added only when a subject is given.
        subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
    }
    startActivity(Intent.createChooser(intent, chooserTitle))
}

fun Fragment.shareQrLink(chooserTitle: String, url: String) = shareLink(chooserTitle, url)

fun Context.showConversation(tag: String) = Freshchat.showConversations(this, listOf(tag))
