package util

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.freshchat.consumer.sdk.Freshchat

/**
 * Offers the link to the apps that can send text; [subject] goes with it where the app has one.
 */
fun Fragment.shareLink(chooserTitle: String, url: String, subject: String? = null) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
        subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
    }
    startActivity(Intent.createChooser(intent, chooserTitle))
}

/**
 * Offers the link of the page with the QR code.
 */
fun Fragment.shareQrLink(chooserTitle: String, url: String) = shareLink(chooserTitle, url)

/**
 * Opens the support conversation of the given tag.
 */
fun Context.showConversation(tag: String) = Freshchat.showConversations(this, listOf(tag))
