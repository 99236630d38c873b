// Stand-in for ChatKit's holder configuration (com.stfalcon.chatkit is not served): a holder class
// and layout for each of incoming/outcoming text/image messages.
package com.stfalcon.chatkit.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType

class MessageHolders {
    /**
     * Every slot starts null, so create throws for any message kind left unconfigured; ChatKit's
     * MessageHolders instead starts with a default holder and layout for each kind.
     */
    private val configs = arrayOfNulls<Pair<Class<out BaseMessageViewHolder<*>>, Int>>(4)

    fun setIncomingTextConfig(holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes layout: Int) = apply { configs[0] = holder to layout }

    fun setOutcomingTextConfig(holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes layout: Int) = apply { configs[1] = holder to layout }

    fun setIncomingImageConfig(holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes layout: Int) = apply { configs[2] = holder to layout }

    fun setOutcomingImageConfig(holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes layout: Int) = apply { configs[3] = holder to layout }

    /** 0..3: outcoming when the sender is [senderId], image when it shows an image. */
    internal fun getViewType(message: IMessage, senderId: String?) =
        (if (message.user.id == senderId) 1 else 0) + (if (message is MessageContentType.Image) 2 else 0)

    internal fun create(parent: ViewGroup, viewType: Int, imageLoader: ImageLoader?): BaseMessageViewHolder<*> {
        val (holder, layout) = configs[viewType]!!
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return holder.getConstructor(View::class.java).newInstance(view).also { it.imageLoader = imageLoader }
    }

    abstract class BaseMessageViewHolder<MESSAGE>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageLoader: ImageLoader? = null

        abstract fun onBind(message: MESSAGE)
    }
}
