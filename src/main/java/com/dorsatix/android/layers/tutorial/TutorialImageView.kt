/*
 * A square FrameLayout that draws the tutorial ovals as its background and can show one icon
 * centred on top of them. Its side length is fixed at construction to the ovals drawable's
 * intrinsic width. setImageResource swaps in a new centred ImageView sized to the icon's own
 * intrinsic dimensions.
 */
package com.dorsatix.android.layers.tutorial

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.dorsatix.android.district.R

class TutorialImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        val width = ContextCompat
            .getDrawable(context, R.drawable.tutorial_icon_ovals)
            ?.intrinsicWidth

        // Both sides use the intrinsic width, so the view is square. The !! throws a
        // NullPointerException if the drawable cannot be loaded.
        layoutParams = ViewGroup.LayoutParams(width!!, width)
        setBackgroundResource(R.drawable.tutorial_icon_ovals)
    }

    fun setImageResource(@DrawableRes icon: Int) {
        // Clearing first means repeated calls leave at most one icon child.
        removeAllViews()
        val iconView = ImageView(context)
        val drawable = ContextCompat.getDrawable(context, icon)
        val params = FrameLayout.LayoutParams(
            drawable?.intrinsicWidth!!,
            drawable.intrinsicHeight
        )
        params.gravity = Gravity.CENTER
        iconView.layoutParams = params
        iconView.setImageResource(icon)
        addView(iconView)
    }
}
