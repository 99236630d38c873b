/*
 * An overflow button whose tap shows a popup menu anchored to it. The menu stays empty until
 * setupMenu inflates items and sets the listener.
 */
package com.dorsatix.android.layers.toolbar

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.MenuRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.PopupMenu
import com.dorsatix.android.district.R

/** Toolbar overflow button: a tap shows the popup menu set up by [setupMenu]. */
class ToolbarOptionsButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    /**
     * Created with the button, anchored to it, and public, so callers can change its menu
     * directly.
     */
    val popupMenu = PopupMenu(context, this)

    init {
        if (drawable == null) setImageResource(R.drawable.abc_ic_menu_overflow_material)
        setOnClickListener { popupMenu.show() }
    }

    fun setupMenu(@MenuRes menuRes: Int, listener: PopupMenu.OnMenuItemClickListener) {
        // Clearing first makes a repeated call replace the items instead of adding to them; the
        // new listener replaces the old one.
        popupMenu.menu.clear()
        popupMenu.inflate(menuRes)
        popupMenu.setOnMenuItemClickListener(listener)
    }
}
