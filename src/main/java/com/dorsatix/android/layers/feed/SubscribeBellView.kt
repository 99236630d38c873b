/*
 * Shows a subscription state inside a 28dp square as one child: a bell for ON, a crossed-out bell
 * for OFF, and a tinted spinner for LOADING. setStatus swaps that child and records the status it
 * replaced. refresh returns to that recorded status. For example, OFF then LOADING for a request,
 * then refresh, shows OFF again.
 */
package com.dorsatix.android.layers.feed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.dorsatix.android.district.R
import utils.DimensionUtils

class SubscribeBellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    enum class Status {
        OFF,
        LOADING,
        ON
    }

    init {
        // Runs before the property initializers below, which then set both status fields back to
        // LOADING.
        setStatus(Status.LOADING)
        // 28dp is converted to pixels for both width and height, and the view is centered in its
        // parent.
        layoutParams = LayoutParams(
            DimensionUtils.dpToPx(context, 28),
            DimensionUtils.dpToPx(context, 28)
        ).apply {
            gravity = Gravity.CENTER
        }
    }

    private var currentStatus = Status.LOADING
    private var previousStatus = Status.LOADING

    fun setStatus(status: Status) {
        previousStatus = currentStatus
        currentStatus = status
        // Clears the previous child, so exactly one child is shown.
        removeAllViews()
        when (status) {
            Status.ON -> {
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_notifications_white)
                    // imageTintList needs API 21; below that the icon keeps its own colors.
                    if (Build.VERSION.SDK_INT >= 21) {
                        imageTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.theme_toolbar_text))
                    }
                })
            }
            Status.OFF -> {
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_notifications_off_white)
                    if (Build.VERSION.SDK_INT >= 21) {
                        imageTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.theme_toolbar_text))
                    }
                })
            }
            Status.LOADING -> {
                addView(ProgressBar(context).apply {
                    // MULTIPLY blends the theme color into the spinner drawable.
                    indeterminateDrawable.setColorFilter(
                        ContextCompat.getColor(context,
                            R.color.theme_toolbar_text), PorterDuff.Mode.MULTIPLY)
                })
            }
        }
    }

    /**
     * refresh also records the status it leaves, so a second call switches back, for example OFF →
     * LOADING → OFF → LOADING.
     */
    fun refresh(){
        setStatus(previousStatus)
    }
}
