/*
 * One base holder binds whichever of four views (text, image, avatar, status) its item layout
 * contains. The nullable findViewById calls skip the ids a layout lacks. The four subclasses add
 * nothing; they only give chatkit a separate holder class for incoming and outgoing text and image
 * messages.
 */
package com.dorsatix.android.layers.chats

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsatix.android.data.chatapi.BaseImageMessage
import com.dorsatix.android.data.chatapi.BaseMessage
import com.dorsatix.android.district.R
import com.stfalcon.chatkit.messages.MessageHolders

/** Binds the views a chat item layout has: text, image, the sender's avatar and the sent status. */
abstract class ExtendedMessageViewHolder(itemView: View) : MessageHolders.BaseMessageViewHolder<BaseMessage>(itemView) {
    override fun onBind(message: BaseMessage) {
        itemView.findViewById<TextView?>(R.id.messageText)?.text = message.text
        // A message that is not an image message passes a null url to the loader. While no
        // imageLoader is set, no image is loaded.
        itemView.findViewById<ImageView?>(R.id.image)?.let { imageLoader?.loadImage(it, (message as? BaseImageMessage)?.url, null) }
        itemView.findViewById<ImageView?>(R.id.messageUserAvatar)?.let { imageLoader?.loadImage(it, message.user.avatar, null) }
        // The when has no else branch, so this only compiles while these three are every
        // SentStatus value.
        itemView.findViewById<TextView?>(R.id.messageStatus)?.setText(when (message.sentStatus) {
            BaseMessage.SentStatus.SENDING -> R.string.chat_status_sending
            BaseMessage.SentStatus.SENT -> R.string.chat_status_sent
            BaseMessage.SentStatus.READ -> R.string.chat_status_read
        })
    }
}

class ExtendedIncomingTextMessageViewHolder(itemView: View) : ExtendedMessageViewHolder(itemView)

class ExtendedIncomingImageMessageViewHolder(itemView: View) : ExtendedMessageViewHolder(itemView)

class ExtendedOutcomingTextMessageViewHolder(itemView: View) : ExtendedMessageViewHolder(itemView)

class ExtendedOutcomingImageMessageViewHolder(itemView: View) : ExtendedMessageViewHolder(itemView)
