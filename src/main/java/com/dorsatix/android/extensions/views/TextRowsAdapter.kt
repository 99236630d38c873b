/*
 * Shows each string as a padded TextView row. A tap reports the row's position to onRowClick, if
 * one was given.
 */
package com.dorsatix.android.extensions.views

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TextRowsAdapter(private val rows: List<String>, private val onRowClick: ((Int) -> Unit)? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setPadding takes raw pixels, so the row padding does not scale with screen density.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 24, 32, 24) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = rows[position]
        // The position is read when the row is tapped, not when it is bound, so it follows moves
        // in the list. It is RecyclerView.NO_POSITION while the row is being removed.
        holder.itemView.setOnClickListener { onRowClick?.invoke(holder.adapterPosition) }
    }

    override fun getItemCount() = rows.size
}
