/*
 * Shows the author line of a feed post: avatar, name, date and, for a repost, a caption naming who
 * reposted it. setupView picks its data from the post or from its parent. With a parent, the
 * avatar, name, date and whole-view click describe the parent, while the caption and its own click
 * describe the reposting post. Without a parent, everything comes from the post itself. The image
 * API builds avatar links and the router opens community or profile screens on click.
 */
package com.dorsatix.android.layers.feed

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import community.CommunityScreen
import de.hdodenhof.circleimageview.CircleImageView
import com.dorsatix.android.router.AnalyticsRouter
import org.kodein.di.generic.instance
import profile.UserProfileScreen
import utils.DateFormatter
import utils.DimensionUtils
import utils.loadUrl
import views.ViewIds

class PostAuthorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Resolved lazily from the app's dependency container
    private val photoApi: IPhotoApi by App.kodein.instance()
    private val mRouter: AnalyticsRouter by App.kodein.instance()

    init {
        // Wrap-content defaults, used when the view is added to a parent without explicit params.
        layoutParams = ConstraintLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        LayoutInflater.from(context).inflate(com.dorsatix.android.district.R.layout.feed_post_author_line, this)
    }

    fun setupView(post: FeedPost) {
        // Reset first, so that if setupView runs again on this view it doesn't keep the 8dp margin
        // the non-repost branch sets.
        findViewById<CircleImageView>(ViewIds.author_image).apply {
            (layoutParams as ConstraintLayout.LayoutParams).topMargin = 0
        }
        // Resolves the theme's selectableItemBackground to give touch feedback; getResourceId
        // falls back to 0, and setBackgroundResource(0) leaves no background.
        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
        val typedArray = context.obtainStyledAttributes(attrs)
        val backgroundResource = typedArray.getResourceId(0, 0)
        setBackgroundResource(backgroundResource)
        // Recycled only after the resource id has been read from it.
        typedArray.recycle()

        isClickable = true
        isFocusable = true

        // A non-null parent marks the post as a repost.
        if (post.parent != null) {
            findViewById<TextView>(ViewIds.repost_info).visibility = View.VISIBLE
            // Fills the repost_from format with the reposting post's author name and then its
            // formatted date.
            findViewById<TextView>(ViewIds.repost_info).text =
                String.format(
                    context.getString(com.dorsatix.android.district.R.string.repost_from),
                    post.getAuthorName(),
                    DateFormatter.formatDate(post.getDate())
                )
            // Tapping the caption opens the reposting post's community if it has one, otherwise
            // its author's profile; the caption handles that tap itself, so the whole-view
            // listener set below doesn't run for it.
            findViewById<TextView>(ViewIds.repost_info).setOnClickListener {
                if (post.community != null) {
                    mRouter.navigateTo(
                        CommunityScreen(
                            post.community!!.id,
                            communityType = post.community!!.communityType,
                            communityTitle = post.community!!.title
                        )
                    )
                } else {
                    mRouter.navigateTo(
                        UserProfileScreen(post.author.id)
                    )
                }
            }
            // Avatar fallback order: the parent author's image link, then the place placeholder if
            // the parent belongs to a community, then the user placeholder. An author image wins
            // even for community posts.
            if (post.parent?.getAuthorImageId() != null) {
                Glide.with(findViewById<CircleImageView>(ViewIds.author_image)).loadUrl(
                    photoApi.getImageLink(post.parent!!.getAuthorImageId()!!)
                )
                    .into(findViewById<CircleImageView>(ViewIds.author_image))
            } else if (post.parent?.community != null) {
                Glide.with(findViewById<CircleImageView>(ViewIds.author_image))
                    .load(com.dorsatix.android.district.R.drawable.ic_place_ph)
                    .into(findViewById<CircleImageView>(ViewIds.author_image))
            } else {
                Glide.with(findViewById<CircleImageView>(ViewIds.author_image))
                    .load(com.dorsatix.android.district.R.drawable.ic_user_avatar_ph)
                    .into(findViewById<CircleImageView>(ViewIds.author_image))
            }

            // The original post's date, while the caption carries the repost's date.
            findViewById<TextView>(ViewIds.post_date).text = DateFormatter.formatDate(post.parent!!.getDate())
        } else {
            findViewById<TextView>(ViewIds.repost_info).visibility = View.GONE
            // Only non-repost rows get the 8dp top margin on the avatar, converted to pixels.
            findViewById<CircleImageView>(ViewIds.author_image).apply {
                (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                    DimensionUtils.dpToPx(this@PostAuthorView.context, 8)
            }
            // Same fallback order as the repost branch, applied to the post itself.
            if (post.getAuthorImageId() != null) {
                Glide.with(findViewById<CircleImageView>(ViewIds.author_image)).loadUrl(
                    photoApi.getImageLink(post.getAuthorImageId()!!)
                )
                    .into(findViewById<CircleImageView>(ViewIds.author_image))
            } else if (post.community != null) {
                Glide.with(findViewById<CircleImageView>(ViewIds.author_image))
                    .load(com.dorsatix.android.district.R.drawable.ic_place_ph)
                    .into(findViewById<CircleImageView>(ViewIds.author_image))
            } else {
                Glide.with(findViewById<CircleImageView>(ViewIds.author_image))
                    .load(com.dorsatix.android.district.R.drawable.ic_user_avatar_ph)
                    .into(findViewById<CircleImageView>(ViewIds.author_image))
            }
            findViewById<TextView>(ViewIds.post_date).text = DateFormatter.formatDate(post.getDate())
        }
        // Name and whole-view click use one priority: parent community, parent author, post
        // community, post author. Each branch sets a new listener that replaces the previous one,
        // so a rebound view navigates only to its current target.
        if (post.parent?.community != null) {
            findViewById<TextView>(ViewIds.author_name).text = post.parent?.community!!.title
            setOnClickListener {
                mRouter.navigateTo(
                    CommunityScreen(
                        post.parent!!.community!!.id,
                        communityType = post.parent!!.community!!.communityType,
                        communityTitle = post.parent!!.community!!.title
                    )
                )
            }
        } else if (post.parent != null) {
            findViewById<TextView>(ViewIds.author_name).text = post.parent?.author?.fullName
            setOnClickListener {
                mRouter.navigateTo(
                    UserProfileScreen(post.parent!!.author.id)
                )
            }
        } else if (post.community != null) {
            findViewById<TextView>(ViewIds.author_name).text = post.community!!.title
            setOnClickListener {
                mRouter.navigateTo(
                    CommunityScreen(
                        post.community!!.id,
                        communityType = post.community!!.communityType,
                        communityTitle = post.community!!.title
                    )
                )
            }
        } else {
            findViewById<TextView>(ViewIds.author_name).text = post.author.fullName
            setOnClickListener {
                mRouter.navigateTo(
                    UserProfileScreen(post.author.id)
                )
            }
        }
    }
}
