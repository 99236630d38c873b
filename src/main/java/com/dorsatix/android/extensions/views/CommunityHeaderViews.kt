/*
 * Holds the community header widgets. PlaceTitleView marks verified titles. The action buttons
 * share bindAction: each shows itself only when its community value is non-null, and passes that
 * value to its own action on tap. LockableScrollView can switch off all of its touch handling.
 * FrameFragmentRecyclerView adds bottom padding to match its parent's top padding.
 */
package com.dorsatix.android.extensions.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatScreen
import com.dorsatix.android.App
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.router.AnalyticsRouter
import com.google.android.material.button.MaterialButton
import org.kodein.di.generic.instance

class PlaceTitleView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun bindTitle(title: String, isVerified: Boolean) {
        // A verified title gets a space and a check mark after it, so "Cafe" becomes "Cafe ✓".
        text = if (isVerified) "$title ✓" else title
    }
}

/** A button of the community's actions; hidden when the community has nothing for it. */
abstract class CommunityActionButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {
    abstract fun bind(community: Community)

    /**
     * Only null hides the button; an empty string still shows it and is passed to the action. Each
     * call replaces the previous click listener.
     */
    protected fun bindAction(value: String?, action: (String) -> Unit) {
        visibility = if (value == null) GONE else VISIBLE
        setOnClickListener { value?.let(action) }
    }
}

class CallButton(context: Context, attrs: AttributeSet?) : CommunityActionButton(context, attrs) {
    override fun bind(community: Community) = bindAction(community.phone) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")))
    }
}

class GotoWebButton(context: Context, attrs: AttributeSet?) : CommunityActionButton(context, attrs) {
    override fun bind(community: Community) = bindAction(community.site) {
        context.openWebPage(it, community.title)
    }
}

class WriteButton(context: Context, attrs: AttributeSet?) : CommunityActionButton(context, attrs) {
    /**
     * Resolved lazily from App.kodein on the first tap.
     */
    private val router: AnalyticsRouter by App.kodein.instance()

    override fun bind(community: Community) = bindAction(community.chatId) {
        router.navigateTo(ChatScreen(it))
    }
}

class LockableScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {
    private var enableScrolling = true

    fun setEnableScrolling(enable: Boolean) {
        enableScrolling = enable
    }

    /**
     * While scrolling is disabled, both overrides return false without calling super. The view
     * then neither takes touches from its children nor scrolls.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = enableScrolling && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = enableScrolling && super.onTouchEvent(ev)
}

/** The list of a frame shown inside another screen, below that screen's top padding. */
class FrameFragmentRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /** The parent's top padding is given back at the bottom, so the last rows can scroll into view. */
    fun setParentFragmentPaddingTop(paddingTop: Int) {
        clipToPadding = false
        // Left, right and top padding stay as they are, and only the bottom takes the given value.
        // clipToPadding was turned off just before, so rows draw through the padding area instead
        // of being cut at its edge.
        setPadding(paddingLeft, this.paddingTop, paddingRight, paddingTop)
    }
}
