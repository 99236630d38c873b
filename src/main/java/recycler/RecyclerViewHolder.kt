/*
 * A view holder with chainable setters: each looks its view up by id at every call, changes it and
 * returns this holder, and addOnClickListener reads adapterPosition only when the click happens,
 * so the adapter gets the row's current position.
 */
package recycler

import adapters.BaseItemAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewHolder(view: View, private val adapter: BaseItemAdapter<*, *>) : RecyclerView.ViewHolder(view) {

    /**
     * V is inferred from the call site; a view of another class under this id throws
     * ClassCastException there.
     */
    fun <V : View> getView(viewId: Int): V = itemView.findViewById(viewId)

    fun setText(viewId: Int, text: CharSequence?) = apply { getView<TextView>(viewId).text = text }

    fun setTextColor(viewId: Int, color: Int) = apply { getView<TextView>(viewId).setTextColor(color) }

    fun setAlpha(viewId: Int, alpha: Float) = apply { getView<View>(viewId).alpha = alpha }

    /**
     * Hidden means GONE, so the view also gives up its space in the layout.
     */
    fun setVisible(viewId: Int, visible: Boolean) = apply { getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE }

    /** A click on the view goes to the adapter's OnItemChildClickListener. */
    fun addOnClickListener(viewId: Int) = apply { getView<View>(viewId).setOnClickListener { adapter.onChildClick(it, adapterPosition) } }
}
