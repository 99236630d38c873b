/*
 * Fills the expandable content of expand-line views. Each view casts content to the type it
 * expects, sets its header, then appends lines through addContentLine into the expand_content
 * LinearLayout. A content value of the wrong type throws ClassCastException.
 */
package com.dorsatix.android.layers.expandlines

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.dorsatix.android.App
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.district.R
import com.dorsatix.android.router.AnalyticsRouter
import org.kodein.di.generic.instance
import postdetail.PostDetailScreen
import util.fromHtml
import views.ViewIds
import java.text.DateFormatSymbols

/**
 * Needs a LinearLayout with id expand_content in the view. New lines go after any that are already
 * there. A line is clickable only when onClick is given.
 */
private fun BaseExpandLineView.addContentLine(text: CharSequence, onClick: (() -> Unit)? = null) {
    findViewById<LinearLayout>(ViewIds.expand_content).addView(TextView(context).apply {
        this.text = text
        if (onClick != null) setOnClickListener { onClick() }
    })
}

/** The week's opening hours, a line a day from Monday; hidden without a schedule. */
class ScheduleView(context: Context, attrs: AttributeSet?) : BaseExpandLineView(context, attrs) {
    override fun setupExpandableContent(content: Any?) {
        // Null content is accepted and counts as no schedule.
        val days = (content as Community.Schedule?)?.days
        visibility = if (days.isNullOrEmpty()) GONE else VISIBLE
        setupHeader(context.getString(R.string.community_schedule), R.drawable.expand_line_icon, null)
        val weekdays = DateFormatSymbols.getInstance().shortWeekdays
        // The day names come from the default locale. Index 0 maps to slot 2 (Monday) and index 5
        // to slot 7 (Saturday). Index 6 wraps to slot 1 (Sunday), and an eighth day at index 7
        // would start again at Monday.
        days?.forEachIndexed { index, day ->
            // shortWeekdays starts with an empty entry and Sunday, so Monday is at 2.
            addContentLine("${weekdays[(index + 1) % 7 + 1]}  ${day.getWorkString()}")
        }
    }
}

class NewsButtonView(context: Context, attrs: AttributeSet?) : BaseExpandLineView(context, attrs) {
    private val router: AnalyticsRouter by App.kodein.instance()

    override fun setupExpandableContent(content: Any?) {
        // The cast does not accept null content.
        val community = content as Community
        // A missing newsCount shows as 0 in the header.
        setupHeader(context.getString(R.string.community_news, community.newsCount ?: 0), R.drawable.expand_line_icon, null)
        community.news?.forEach { post ->
            addContentLine(post.getTitle().ifEmpty { post.getBody() }) { router.navigateTo(PostDetailScreen(post.id)) }
        }
    }
}

class StaticPageButtonView(context: Context, attrs: AttributeSet?) : BaseExpandLineView(context, attrs) {
    override fun setupExpandableContent(content: Any?) {
        // With no static page, the method returns before setting any header, and the view's
        // visibility is not changed.
        val page = (content as Community).static ?: return
        setupHeader(page.title ?: context.getString(R.string.about_us_tab), R.drawable.expand_line_icon, null)
        // Null content becomes an empty string before fromHtml.
        addContentLine(fromHtml(page.content ?: ""))
    }
}
