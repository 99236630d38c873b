/*
 * The calls PostDetailPresenter makes on its screen: show and hide pairs bracket each request, and
 * each request ends in a result call or an error call carrying an ErrorResponse code.
 */
package postdetail

import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.model.place.Community

interface PostDetailView {
    fun showLoading()
    fun hideLoading()
    fun showError(code: ErrorResponse.Code)
    fun showPost(post: FeedPost)
    fun showPostError(error: ErrorResponse.Code)
    fun showLikeError(error: ErrorResponse.Code)
    fun showDeleteProgress()
    fun hideDeleteProgress()
    fun closeScreen()
    fun showBlockingLoader()
    fun hideBlockingLoader()
    fun showRepostTargets(targets: List<Community>)
    fun showRepostLoading()
    fun showRepostError(error: ErrorResponse.Code)
    fun showPostCreated()
}
