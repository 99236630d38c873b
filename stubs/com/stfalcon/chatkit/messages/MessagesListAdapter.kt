// Stand-in for ChatKit's message list adapter (com.stfalcon.chatkit is not served): newest message at position 0,
// messages of senderId shown as outcoming, and a load-more call when the oldest message is shown.
package com.stfalcon.chatkit.messages

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage

/**
 * Keeps messages newest first in items, with no date header rows between days, unlike ChatKit's
 * adapter, which inserts them; it picks each view holder through MessageHolders and sets the
 * registered click listeners again on every bind. Binding the last position calls the load-more
 * listener with a rising page number, at most once per list length; clear resets both counters.
 */
open class MessagesListAdapter<MESSAGE : IMessage>(
    private val senderId: String?,
    private val holders: MessageHolders,
    private val imageLoader: ImageLoader?
) : RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<MESSAGE>>() {

    val items = mutableListOf<Wrapper<MESSAGE>>()
    private val clickListeners = mutableMapOf<Int, OnMessageViewClickListener<MESSAGE>>()
    private var loadMoreListener: OnLoadMoreListener? = null
    private var loadMorePage = 0
    private var loadMoreCount = 0
    private var recyclerView: RecyclerView? = null

    class Wrapper<DATA>(var item: DATA)

    override fun getItemCount() = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun getItemViewType(position: Int) = holders.getViewType(items[position].item, senderId)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        holders.create(parent, viewType, imageLoader) as MessageHolders.BaseMessageViewHolder<MESSAGE>

    /** Binding the oldest message asks for more, once for each list length. */
    override fun onBindViewHolder(holder: MessageHolders.BaseMessageViewHolder<MESSAGE>, position: Int) {
        val message = items[position].item
        holder.onBind(message)
        clickListeners.forEach { (viewId, listener) ->
            holder.itemView.findViewById<View?>(viewId)?.setOnClickListener { listener.onMessageViewClick(it, message) }
        }
        if (position == items.size - 1 && items.size > loadMoreCount) loadMoreListener?.let {
            loadMoreCount = items.size
            it.onLoadMore(++loadMorePage, items.size)
        }
    }

    fun addToStart(message: MESSAGE, scroll: Boolean) {
        items.add(0, Wrapper(message))
        notifyItemInserted(0)
        if (scroll) recyclerView?.scrollToPosition(0)
    }

    fun addToEnd(messages: List<MESSAGE>, reverse: Boolean) {
        items.addAll((if (reverse) messages.reversed() else messages).map { Wrapper(it) })
        notifyItemRangeInserted(items.size - messages.size, messages.size)
    }

    /** Puts [newMessage] in place of the message with [oldId]; false when there is none. */
    open fun update(oldId: String?, newMessage: MESSAGE?): Boolean {
        val index = items.indexOfFirst { it.item.id == oldId }
        if (index < 0 || newMessage == null) return false
        items[index].item = newMessage
        notifyItemChanged(index)
        return true
    }

    fun update(message: MESSAGE) {
        update(message.id, message)
    }

    fun deleteById(id: String) {
        val index = items.indexOfFirst { it.item.id == id }
        if (index < 0) return
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    fun clear() {
        items.clear()
        loadMorePage = 0
        loadMoreCount = 0
        notifyDataSetChanged()
    }

    fun setLoadMorePagination(listener: OnLoadMoreListener?) {
        loadMoreListener = listener
    }

    fun registerViewClickListener(viewId: Int, listener: OnMessageViewClickListener<MESSAGE>) {
        clickListeners[viewId] = listener
    }

    interface OnLoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    interface OnMessageViewClickListener<MESSAGE : IMessage> {
        fun onMessageViewClick(view: View, message: MESSAGE)
    }
}
