package postdetail

import androidx.core.os.bundleOf
import com.dorsatix.android.router.Screen

/**
 * Opens one post by its id.
 */
class PostDetailScreen(private val postId: String) : Screen() {
    override fun createFragment() = PostDetailFragment().apply {
        arguments = bundleOf(PostDetailPresenter.POST_ID_EXTRA to postId)
        mPresenter = PostDetailPresenter(postId)
    }
}
