/*
 * A fragment that acts as the passive view for PostDetailPresenter. It attaches itself in
 * onCreateView and, in onViewCreated, asks the presenter to load the post unless it is already
 * loaded. It then renders whatever the presenter sends back through showPost and the loading,
 * error and repost callbacks. The last shown post is kept and used by the options menu and the
 * repost dialog. Repost is offered to everyone, while edit and delete are offered only to the
 * author. Each menu choice is delegated to the presenter or its router.
 */
package postdetail

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import com.bumptech.glide.Glide
import com.dorsatix.android.App
import com.dorsatix.android.data.analytics.AUtil
import com.dorsatix.android.data.analytics.Crabalytics
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.layers.feed.PostAuthorView
import com.dorsatix.android.layers.toolbar.ThemeGoBackToolbar
import com.dorsatix.android.layers.toolbar.ToolbarOptionsButton
import extensions.setHtmlWithTags
import extensions.showToast
import extensions.showToastRes
import gallery.ImageGalleryViewer
import org.kodein.di.generic.instance
import screens.PostEditEvent
import utils.loadUrl

class PostDetailFragment :
    BaseFragment(),
    PostDetailView,
    PopupMenu.OnMenuItemClickListener {

    /**
     * Must be assigned before onCreateView, where attachView is called; an unset lateinit throws
     * there.
     */
    lateinit var mPresenter: PostDetailPresenter

    private val photoApi: IPhotoApi by App.kodein.instance()
    private val prefs: IPrefs by App.kodein.instance()

    /**
     * Null until showPost runs; read later by the menu handler and the repost dialog.
     */
    private var post: FeedPost? = null

    override fun showBlockingLoader() {
        showProgressDialog()
    }

    override fun closeScreen() {
        mPresenter.router.exit()
    }

    override fun showRepostLoading() {
        showProgressDialog()
    }

    override fun showLikeError(error: ErrorResponse.Code) {
        showToast(error.message)
    }

    override fun showRepostError(error: ErrorResponse.Code) {
        showToast(error.message)
    }

    override fun showPostError(error: ErrorResponse.Code) {
        showToast(error.message)
    }

    override fun showPostCreated() {
        showToastRes(R.string.feed_post_created)
    }

    override fun hideDeleteProgress() {
        hideProgressDialog()
    }

    override fun showDeleteProgress() {
        showProgressDialog(message = getString(R.string.deleting_post_loading))
    }

    override fun showRepostTargets(targets: List<Community>) {
        // Uses post!!, so it throws if targets arrive before showPost. Each community target
        // reposts into that community by its id and community type.
        val repostTargets: MutableList<RepostTarget> =
            targets.map { RepostTarget(isCommunity = true, imageId = it.logoId, name = it.title, postId = post!!.id, owner = it.id, ownerType = it.communityType) }.toMutableList()
        // For a logged-in user, the own wall is inserted at index 0 so it is listed first, with
        // null owner and ownerType.
        prefs.user?.let {
            repostTargets.add(0, RepostTarget(isCommunity = false, imageId = it.avatarId, name = getString(R.string.repost_to_my_wall), postId = post!!.id, owner = null, ownerType = null))
        }
        val adapter = RepostAdapter(repostTargets)
        // If the fragment has no context, no dialog is shown and the targets are dropped.
        context?.let { context ->
            val dialog = MaterialDialog(context).customListAdapter(adapter)
            dialog.show()
            // Reads the chosen target by adapter position, reposts through the presenter, then
            // closes the dialog.
            adapter.setOnItemClickListener { _, _, position ->
                mPresenter.repost(adapter.data[position].postId,
                    adapter.data[position].owner,
                    adapter.data[position].ownerType)
                dialog.dismiss()
            }
        }
    }

    override fun showPost(post: FeedPost) {
        // Callbacks can arrive after the fragment detaches. Without a context, nothing is rendered
        // and post keeps its old value.
        context ?: return
        this.post = post
        // TEXT_IMAGE marks a post with an image; tapping it opens the gallery with that single
        // image.
        if (post.itemType == FeedPost.TEXT_IMAGE) {
            val postIcon =
                requireView().findViewById<ImageView>(R.id.post_image)
            Glide.with(postIcon).loadUrl(photoApi.getImageLink(post.getImage()!!.id)).into(postIcon)
            postIcon.setOnClickListener {
                ImageGalleryViewer(requireContext(), listOf(photoApi.getImageLink(post.getImage()!!.id)))
            }
        }
        // The title is HTML; fromHtml(...).toString() strips the markup for the toolbar, while the
        // body keeps its tags through setHtmlWithTags.
        requireView().findViewById<ThemeGoBackToolbar>(R.id.toolbar).setTitle(Html.fromHtml(post.getTitle()).toString())
        requireView().findViewById<TextView>(R.id.post_body).setHtmlWithTags(post.getBody())

        requireView().findViewById<PostAuthorView>(R.id.authorView).setupView(post)

        // This code only ever makes menu items visible and never hides them. Whatever is not
        // switched on below keeps the visibility set in the menu resource.
        requireView().findViewById<ToolbarOptionsButton>(R.id.optionsButton)
            .setupMenu(R.menu.feed_post_detail_menu, this)
        // Authors can delete any of their posts, but can edit only posts whose parent is null.
        if (post.author.id == prefs.USER_ID) {
            if (post.parent == null) {
                requireView().findViewById<ToolbarOptionsButton>(R.id.optionsButton).popupMenu.menu.findItem(
                    R.id.edit_post).isVisible = true
            }
            requireView().findViewById<ToolbarOptionsButton>(R.id.optionsButton).popupMenu.menu.findItem(
                R.id.delete_post).isVisible = true

        }

        requireView().findViewById<ToolbarOptionsButton>(R.id.optionsButton).popupMenu.menu.findItem(
            R.id.repost).isVisible = true
    }

    override fun showLoading() {
        showProgressDialog()
    }

    override fun hideLoading() {
        hideProgressDialog()
    }

    override fun showError(code: ErrorResponse.Code) {
        handleError(code)
    }

    override fun hideBlockingLoader() {
        hideProgressDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the post_open timed analytics event on every view destruction for which AUtil
        // allows it.
        if (AUtil.canEndPostRead) {
            Crabalytics.logEndTimedEvent(Crabalytics.Event.post_open)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skips the request when the presenter reports the post as already loaded, so recreating
        // the view does not fetch it again.
        if (!mPresenter.isLoaded()) {
            mPresenter.loadPost()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter.attachView(this)
        return inflater.inflate(R.layout.fragment_feed_post_detail, container, false)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_post -> {
                // Editing needs the shown post; before showPost runs, the tap is consumed and
                // ignored.
                val post = post ?: return true
                mPresenter.router.navigateTo(PostEditEvent(post))
            }
            R.id.delete_post -> {
                mPresenter.deletePost()
            }
            R.id.repost -> {
                mPresenter.loadRepostTargets()
            }
        }
        // Every click is reported as handled, including ids not matched above.
        return true
    }
}
