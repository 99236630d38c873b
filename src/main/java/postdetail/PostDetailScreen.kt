/*
 * Creates the post fragment with a presenter for the given post id.
 */
package postdetail

import com.dorsatix.android.router.Screen

class PostDetailScreen(private val postId: String) : Screen() {
    override fun createFragment() = PostDetailFragment().apply { mPresenter = PostDetailPresenter(postId) }
}
