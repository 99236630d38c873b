/*
 * Drives a post detail screen: each action shows a progress state on the view, runs its feed API
 * call on Dispatchers.IO inside a main-thread coroutine, then hides the progress and reports a
 * result or an error code. Each view call goes through the screenView delegate, so answers
 * arriving while the screen has no view are dropped.
 */
package postdetail

import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.community.CommunityListResponse
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.crabapi.feed.FeedPostResponse
import com.dorsatix.android.data.crabapi.feed.IFeedApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.response.OkResponse
import com.dorsatix.android.data.model.place.Community
import core.UiContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mvp.BasePresenter
import org.kodein.di.generic.instance

class PostDetailPresenter(private val postId: String) : BasePresenter() {

    private val feedApi: IFeedApi by App.kodein.instance()
    private var view: PostDetailView? by screenView()
    /**
     * Set by a successful load even when the view is gone at that moment, so the next attachView
     * still sees the post as loaded and reloads it.
     */
    private var post: FeedPost? = null

    /** A rebuilt view skips loading (see isLoaded), so the post is loaded again once the view exists: it may have been edited. */
    fun attachView(view: PostDetailView) {
        this.view = view
        // Launched on Main rather than called directly, so loadPost runs after the current
        // main-thread callback returns.
        post?.let { GlobalScope.launch(Dispatchers.Main) { loadPost() } }
    }

    fun isLoaded() = post != null

    fun loadPost() {
        view?.showLoading()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) { feedApi.getPost(postId) }
            view?.hideLoading()
            if (response is FeedPostResponse) {
                post = response.result
                view?.showPost(response.result)
            } else {
                view?.showError(errorCode(response))
            }
        }
    }

    fun deletePost() {
        view?.showDeleteProgress()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) { feedApi.deletePost(postId) }
            view?.hideDeleteProgress()
            // Only an OkResponse counts as deleted; then the view closes the screen.
            if (response is OkResponse) view?.closeScreen() else view?.showPostError(errorCode(response))
        }
    }

    fun loadRepostTargets() {
        view?.showBlockingLoader()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) { feedApi.loadCommunitiesForRepost() }
            view?.hideBlockingLoader()
            if (response is CommunityListResponse) view?.showRepostTargets(response.result.items) else view?.showRepostError(errorCode(response))
        }
    }

    /** Without an owner the post goes to the user's own wall, with one to that community. */
    fun repost(postId: String, owner: String?, ownerType: Community.CommunityTypeCode?) {
        view?.showRepostLoading()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) {
                // This postId is the parameter, which shadows the presenter's own, so a repost can
                // send another post than the one shown.
                if (owner == null) feedApi.repost(postId) else feedApi.repostToCommunity(postId, owner)
            }
            view?.hideBlockingLoader()
            // Here any response other than an ErrorResponse counts as success.
            if (response is ErrorResponse) view?.showRepostError(response.error) else view?.showPostCreated()
        }
    }

    /**
     * Gives an ErrorResponse's own code; any other type, such as a FeedPostResponse where an
     * OkResponse was expected, becomes UNKNOWN_ERROR.
     */
    private fun errorCode(response: BaseResponse) = (response as? ErrorResponse)?.error ?: ErrorResponse.Code.UNKNOWN_ERROR
}
