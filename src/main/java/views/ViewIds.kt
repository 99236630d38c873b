/*
 * Copies layout view ids from the generated R class into constants in one object. Most constants
 * keep their resource name exactly, including its underscores or camel case.
 */
package views

import com.dorsatix.android.district.R

/**
 * Ids of the views that the screens look up.
 */
object ViewIds {
    /**
     * const compiles here only because these R.id fields are compile-time constants; non-final ids
     * would make each line an error.
     */
    const val accuracyIcon = R.id.accuracyIcon
    const val author_image = R.id.author_image
    const val author_name = R.id.author_name
    const val backButton = R.id.backButton
    const val basketRecycler = R.id.basketRecycler
    const val chatAvatar = R.id.chatAvatar
    const val chatHeader = R.id.chatHeader
    const val chatMenuArrow = R.id.chatMenuArrow
    const val chatStatusIcon = R.id.chatStatusIcon
    const val chatTitle = R.id.chatTitle
    const val closeButton = R.id.closeButton
    const val countControls = R.id.countControls
    const val expand_content = R.id.expand_content
    const val header_arrow = R.id.header_arrow
    const val header_icon = R.id.header_icon
    const val header_title = R.id.header_title
    const val itemsCountText = R.id.itemsCountText
    const val joinButton = R.id.joinButton
    const val loadingLayout = R.id.loadingLayout
    const val messageInput = R.id.messageInput
    const val messagesList = R.id.messagesList
    const val post_date = R.id.post_date
    const val repost_info = R.id.repost_info
    const val saleContractBadge = R.id.saleContractBadge
    const val settings = R.id.settings
    const val swipeLayout = R.id.swipeLayout
    const val toolbar = R.id.toolbar
    const val totalText = R.id.totalText
    const val webView = R.id.webView
    /**
     * The one renamed entry: headerTitle refers to R.id.title.
     */
    const val headerTitle = R.id.title
}
