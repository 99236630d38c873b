/*
 * Builds a vertical row whose header (title, icon, arrow) toggles an inner content container
 * between shown and hidden on every click. Subclasses fill the container through
 * setupExpandableContent and bind the header with setupHeader. collapse and expand flip the shared
 * collapsed flag, set the container's visibility and rotate the arrow to match.
 */
package com.dorsatix.android.layers.expandlines

import styling.ViewStyler
import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorsatix.android.district.R
import views.ViewIds

abstract class BaseExpandLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL

        // Inflating with this view as root attaches the layout's views as its children, which
        // every later findViewById lookup relies on.
        LayoutInflater.from(context).inflate(R.layout.expand_line_view, this)
        // Animates children of this layout as they are added, removed or shown and hidden.
        layoutTransition = LayoutTransition()
    }

    private val animDuration = 280L

    /**
     * Starts collapsed, so the first header click expands.
     */
    private var collapsed = true

    abstract fun setupExpandableContent(content: Any?)

    private fun updateArrowRotation() {
        // 0 degrees when collapsed, 90 when expanded.
        findViewById<ImageView>(ViewIds.header_arrow).rotation = if (collapsed) 0f else 90f
    }

    private fun onHeaderClick(view: View) {
        if (collapsed) expand() else collapse()
    }

    protected fun collapse() {
        collapsed = true
        findViewById<LinearLayout>(ViewIds.expand_content).visibility = GONE
        updateArrowRotation()
    }

    protected fun expand() {
        collapsed = false
        findViewById<LinearLayout>(ViewIds.expand_content).visibility = VISIBLE
        updateArrowRotation()
    }

    /**
     * Clears content left from earlier binds so views don't pile up. A click anywhere on this view
     * toggles the content, then reaches the given listener.
     */
    protected fun setupHeader(title: String, iconRes: Int, listener: OnClickListener?) {
        ViewStyler.applyBackground(this, R.drawable.rect_borders)
        findViewById<LinearLayout>(ViewIds.expand_content).removeAllViews()
        findViewById<TextView>(ViewIds.header_title).text = title
        val headerIcon = findViewById<ImageView>(ViewIds.header_icon)
        ViewStyler.applyIcon(headerIcon, iconRes)
        // The toggle runs before the caller's listener, so that listener already sees the new
        // state.
        setOnClickListener { onHeaderClick(it); listener?.onClick(it) }
    }
}
