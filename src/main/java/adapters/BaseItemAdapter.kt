/*
 * Backs a RecyclerView with its own mutable copy of a list, plus one extra row that stacks every
 * added footer view vertically. getItemCount adds that row only while the footer layout has
 * children. getItemViewType marks that row FOOTER_VIEW, and onCreateViewHolder answers that type
 * by reusing the single footer layout instead of inflating from getLayoutRes. Child clicks reach
 * the listener through onChildClick.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import recycler.RecyclerViewHolder

/** A list adapter over [data], with footer views in one row after the items and clicks on child views of a row. */
abstract class BaseItemAdapter<T, VH : RecyclerViewHolder>(data: List<T>) : RecyclerView.Adapter<VH>() {

    /**
     * A copy, so setItems never alters the list the caller passed in.
     */
    val data: MutableList<T> = data.toMutableList()
    private var footer: LinearLayout? = null
    private var onItemChildClickListener: OnItemChildClickListener? = null

    abstract fun getLayoutRes(viewType: Int): Int

    fun setItems(items: List<T>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T? = data.getOrNull(position)

    fun addFooter(view: View) {
        // The layout is made on the first addFooter, with that view's context, and is kept for
        // every later footer.
        val layout = footer ?: LinearLayout(view.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            footer = this
        }
        layout.addView(view)
        notifyDataSetChanged()
    }

    fun removeAllFooters() {
        // Only the children are removed and the empty layout stays, so getItemCount drops the
        // footer row until a footer is added again.
        footer?.removeAllViews()
        notifyDataSetChanged()
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    internal fun onChildClick(view: View, position: Int) {
        // NO_POSITION means the holder is no longer tied to an adapter row, so the click is
        // dropped.
        if (position != RecyclerView.NO_POSITION) onItemChildClickListener?.onItemChildClick(this, view, position)
    }

    /**
     * E.g. 5 items with two footer views give 6 rows; with no footer views, 5.
     */
    override fun getItemCount() = data.size + if ((footer?.childCount ?: 0) > 0) 1 else 0

    override fun getItemViewType(position: Int) = if (position < data.size) 0 else FOOTER_VIEW

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = if (viewType == FOOTER_VIEW) {
            // The one footer layout is first detached from any earlier parent, since a view can
            // have only one parent.
            footer!!.also { (it.parent as? ViewGroup)?.removeView(it) }
        } else {
            LayoutInflater.from(parent.context).inflate(getLayoutRes(viewType), parent, false)
        }
        return RecyclerViewHolder(view, this) as VH
    }

    interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseItemAdapter<*, *>?, view: View, position: Int)
    }

    companion object {
        const val FOOTER_VIEW = -1
    }
}
