// Stand-in for EasySwipeMenuLayout (com.guanaj:easyswipemenulibrary, not served): a row whose last
// child, the content, slides aside on a horizontal swipe to show the menu children under it.
package com.guanaj.easyswipemenulibrary

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Menu children with layout_gravity end show on a swipe to the left, the others on a swipe to the
 * right.
 */
class EasySwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var canLeftSwipe = true
    private var canRightSwipe = true
    private var downX = 0f
    private var downTranslation = 0f

    private val content: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null

    fun setCanLeftSwipe(canLeftSwipe: Boolean) {
        this.canLeftSwipe = canLeftSwipe
        content?.translationX = 0f
    }

    fun setCanRightSwipe(canRightSwipe: Boolean) {
        this.canRightSwipe = canRightSwipe
        content?.translationX = 0f
    }

    private fun menuWidth(end: Boolean): Float = (0 until childCount - 1).map { getChildAt(it) }
        .filter { ((it.layoutParams as LayoutParams).gravity and Gravity.END == Gravity.END) == end }
        .maxOfOrNull { it.width }?.toFloat() ?: 0f

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downTranslation = content?.translationX ?: 0f
        }
        return event.actionMasked == MotionEvent.ACTION_MOVE && (canLeftSwipe || canRightSwipe) && abs(event.x - downX) > touchSlop
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val content = content ?: return false
        val min = if (canLeftSwipe) -menuWidth(true) else 0f
        val max = if (canRightSwipe) menuWidth(false) else 0f
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                content.translationX = (downTranslation + event.x - downX).coerceIn(min, max)
            }
            // The menu stays open when the content was moved past half of it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> content.animate().translationX(
                when {
                    content.translationX < min / 2 -> min
                    content.translationX > max / 2 -> max
                    else -> 0f
                }
            )
        }
        return true
    }
}
