/*
 * Builds the cards of a community's detail. Each card subclass takes lines out of a Community and
 * hands them to showLines, which rebuilds the card as a bold title plus one TextView per line. The
 * card is hidden when there are no lines. A tap on a line passes that line's index to the
 * subclass's callback. The callback looks the index up in the same list the lines were made from,
 * then opens a screen through the injected router or a web page through openWebPage. Every call of
 * setupView, or of PeopleCardView.setPeople, throws away the card's previous views.
 */
package com.dorsatix.android.extensions.views

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.chat.ChatScreen
import com.dorsatix.android.App
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.data.model.profile.Profile
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.WebViewActivity
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import community.CommunityScreen
import navigation.CommunityFragment
import org.kodein.di.generic.instance
import postdetail.PostDetailScreen
import profile.UserProfileScreen
import utils.DateFormatter
import java.util.concurrent.TimeUnit

/**
 * Starts WebViewActivity with the url and title as the "URL_EXTRA" and "TITLE_EXTRA" extras; the
 * title may be null.
 */
fun Context.openWebPage(url: String, title: String?) = startActivity(
    Intent(this, WebViewActivity::class.java).putExtra("URL_EXTRA", url).putExtra("TITLE_EXTRA", title)
)

/** A card of the community screen: a title and a line per entry; hidden when there are none. */
abstract class CommunityCardView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // The Kodein delegate resolves the router from App.kodein only when navigateTo first reads it,
    // not when the view is inflated.
    private val router: AnalyticsRouter by App.kodein.instance()

    init {
        // Vertical, so the title and the lines stack top to bottom.
        orientation = VERTICAL
    }

    // Subclasses build their lines from the community here, usually by calling showLines,
    // showCommunities or showLinks.
    abstract fun setupView(community: Community)

    protected fun navigateTo(screen: Screen) = router.navigateTo(screen)

    // removeAllViews comes first, so a second call replaces the card's content instead of adding
    // to it. For example, lines ["A", "B"] give three children (title, A, B), and a tap on "B"
    // calls onLineClick(1).
    protected fun showLines(titleRes: Int, lines: List<String>, onLineClick: ((Int) -> Unit)? = null) {
        removeAllViews()
        // The title is still added when there are no lines; only the GONE visibility keeps it off
        // screen.
        visibility = if (lines.isEmpty()) GONE else VISIBLE
        addView(TextView(context).apply {
            setText(titleRes)
            setTypeface(typeface, Typeface.BOLD)
        })
        lines.forEachIndexed { index, line ->
            addView(TextView(context).apply {
                text = line
                // The index counts only the lines, not the title. Without a callback, the lines
                // are not clickable.
                if (onLineClick != null) setOnClickListener { onLineClick(index) }
            })
        }
    }

    // map keeps the order, so a tapped index points at the same Community in communities.
    protected fun showCommunities(titleRes: Int, communities: List<Community>) =
        showLines(titleRes, communities.map { it.title }) {
            val community = communities[it]
            navigateTo(CommunityScreen(community.id, community.communityType, community.title))
        }

    // A link whose url is null is still listed, but a tap on it does nothing.
    protected fun showLinks(titleRes: Int, links: List<Community.Link>) =
        showLines(titleRes, links.map { it.title }) {
            links[it].url?.let { url -> context.openWebPage(url, links[it].title) }
        }
}

/**
 * The single line exists only when chatId is non-null, so chatId!! can't fail inside its click.
 */
class ChatsCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) {
        val chatId = community.chatId
        showLines(R.string.community_chat, listOfNotNull(chatId?.let { context.getString(R.string.community_open_chat) })) {
            navigateTo(ChatScreen(chatId!!))
        }
    }
}

/**
 * A missing provider counts as 0 and hides the card. A count of 3 picks the quantity-3 form of
 * s_items, with "3" as its argument.
 */
class ProductsCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) {
        val count = community.provider?.productsCount ?: 0
        showLines(R.string.menu_tab, if (count > 0) listOf(resources.getQuantityString(R.plurals.s_items, count, count.toString())) else listOf())
    }
}

/**
 * Works like ProductsCardView, but uses servicesCount and the services title.
 */
class ServicesCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) {
        val count = community.provider?.servicesCount ?: 0
        showLines(R.string.services_tab, if (count > 0) listOf(resources.getQuantityString(R.plurals.s_items, count, count.toString())) else listOf())
    }
}

/** The members' number (opens their list), then their names once loaded. */
class PeopleCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    /**
     * Before the names load, the only line is the member count; a count of 0 hides the card.
     */
    override fun setupView(community: Community) {
        showLines(titleRes(community.communityType), if (community.membersCount > 0) listOf(community.membersCount.toString()) else listOf())
    }

    fun setPeople(communityId: String, communityType: Community.CommunityTypeCode, people: List<Profile>, count: Int) {
        showLines(titleRes(communityType), listOf(count.toString()) + people.map { it.fullName }) {
            navigateTo(if (it == 0) CommunityFragment(communityId, communityType, false, 0) else UserProfileScreen(people[it - 1].id))
        }
    }

    /**
     * Providers list subscribers and offices list employees; every other type falls back to the
     * generic community title.
     */
    private fun titleRes(communityType: Community.CommunityTypeCode) = when (communityType) {
        Community.CommunityTypeCode.PROVIDER -> R.string.subscribers_tab
        Community.CommunityTypeCode.OFFICE -> R.string.employers_tab
        else -> R.string.community
    }
}

/**
 * A null providers list is treated as empty, which hides the card.
 */
class ProvidersCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showCommunities(R.string.community_providers, community.providers ?: listOf())
}

class PartnerProvidersView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showCommunities(R.string.community_partners, community.partners ?: listOf())
}

/**
 * listOfNotNull gives at most one line, so the card shows either one linked community or nothing.
 */
class LinkedCommunityCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showCommunities(R.string.community_linked, listOfNotNull(community.linkedCommunity))
}

class ParentCommunityCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showCommunities(R.string.community_parent, listOfNotNull(community.parentCommunity))
}

/**
 * A post with an empty title shows its body instead. The tapped index opens posts[index].
 */
class WallCardView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) {
        val posts = community.posts ?: listOf()
        showLines(R.string.wall_menu, posts.map { it.getTitle().ifEmpty { it.getBody() } }) {
            navigateTo(PostDetailScreen(posts[it].id))
        }
    }
}

class EventMenuLayout(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showLinks(R.string.community_event_menu, community.eventMenu ?: listOf())
}

class WebFormsView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showLinks(R.string.community_web_forms, community.webForms ?: listOf())
}

class TopEventServiceView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showLinks(R.string.community_top_service, listOfNotNull(community.topService))
}

/**
 * The card holds at most one link, the video contact.
 */
class VideoContactView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) = showLinks(R.string.community_video_contact, listOfNotNull(community.videoContact))

    /**
     * isAtLeast(INITIALIZED) is false only in the DESTROYED state, so setup is skipped once the
     * lifecycle has ended.
     */
    fun setupWithLifecycle(lifecycle: Lifecycle, community: Community) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) setupView(community)
    }
}

/** When the event starts and ends (the API sends seconds). */
class EventDateIntervalView(context: Context, attrs: AttributeSet?) : CommunityCardView(context, attrs) {
    override fun setupView(community: Community) {
        // Each seconds value becomes milliseconds for the formatter; 60 becomes 60000. When only
        // one date is present, the card shows that date alone with no dash. When both are present,
        // they are joined as "start – end".
        val dates = listOfNotNull(community.dateStart, community.dateEnd).map { DateFormatter.formatDate(TimeUnit.SECONDS.toMillis(it)) }
        showLines(R.string.community_event_dates, if (dates.isEmpty()) listOf() else listOf(dates.joinToString(" – ")))
    }
}
