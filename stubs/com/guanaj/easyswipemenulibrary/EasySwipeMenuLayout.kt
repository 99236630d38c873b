// Stand-in for EasySwipeMenuLayout (com.guanaj:easyswipemenulibrary, not served): a row whose last child, the content,
// slides aside on a horizontal swipe to show the menu children under it (those with layout_gravity end on a swipe left).
package com.guanaj.easyswipemenulibrary

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class EasySwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var canLeftSwipe = true
    private var canRightSwipe = true
    private var downX = 0f

    fun setCanLeftSwipe(canLeftSwipe: Boolean) {
        this.canLeftSwipe = canLeftSwipe
    }

    fun setCanRightSwipe(canRightSwipe: Boolean) {
        this.canRightSwipe = canRightSwipe
    }

    private fun menuWidth(end: Boolean) = (0 until childCount - 1).map { getChildAt(it) }
        .filter { ((it.layoutParams as LayoutParams).gravity and Gravity.END == Gravity.END) == end }.maxOfOrNull { it.width } ?: 0

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) downX = event.x
        return event.actionMasked == MotionEvent.ACTION_MOVE && (canLeftSwipe || canRightSwipe) &&
            abs(event.x - downX) > ViewConfiguration.get(context).scaledTouchSlop
    }

    /** Lifting the finger opens the menu on the side swiped to, or closes an open one. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val content = getChildAt(childCount - 1) ?: return false
        if (event.actionMasked == MotionEvent.ACTION_UP) content.translationX = when {
            content.translationX != 0f -> 0f
            event.x < downX && canLeftSwipe -> -menuWidth(true).toFloat()
            event.x > downX && canRightSwipe -> menuWidth(false).toFloat()
            else -> 0f
        }
        return true
    }
}
