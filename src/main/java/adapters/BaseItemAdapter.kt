package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import recycler.RecyclerViewHolder

/**
 * A list adapter over [data] with footer views after the items and clicks on child views of a row.
 */
abstract class BaseItemAdapter<T, VH : RecyclerViewHolder>(data: List<T>) : RecyclerView.Adapter<VH>() {

    val data: MutableList<T> = data.toMutableList()
    private val footers = mutableListOf<View>()
    private var footerLayout: LinearLayout? = null
    private var onItemChildClickListener: OnItemChildClickListener? = null

    /** The layout of a row of [viewType]. */
    abstract fun getLayoutRes(viewType: Int): Int

    fun setItems(items: List<T>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T? = data.getOrNull(position)

    fun addFooter(view: View) {
        footers.add(view)
        footerLayout?.addView(view)
        notifyDataSetChanged()
    }

    fun removeAllFooters() {
        footers.clear()
        footerLayout?.removeAllViews()
        notifyDataSetChanged()
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    internal fun onChildClick(view: View, position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            onItemChildClickListener?.onItemChildClick(this, view, position)
        }
    }

    override fun getItemCount() = data.size + if (footers.isEmpty()) 0 else 1

    override fun getItemViewType(position: Int) = if (position < data.size) 0 else FOOTER_VIEW

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        if (viewType != FOOTER_VIEW) {
            val view = LayoutInflater.from(parent.context).inflate(getLayoutRes(viewType), parent, false)
            return RecyclerViewHolder(view, this) as VH
        }
        // One layout holds all footers; it moves to the newest footer row.
        val layout = footerLayout ?: LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            footers.forEach { addView(it) }
            footerLayout = this
        }
        (layout.parent as? ViewGroup)?.removeView(layout)
        return RecyclerViewHolder(layout, this) as VH
    }

    interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseItemAdapter<*, *>?, view: View, position: Int)
    }

    companion object {
        const val FOOTER_VIEW = -1
    }
}
