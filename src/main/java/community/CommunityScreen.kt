/*
 * Describes the community detail screen: createFragment builds a CommunityDetailFragment with its
 * arguments and gives it a matching presenter.
 */
package community

import androidx.core.os.bundleOf
import app.communitydetail.CommunityDetailFragment
import app.communitydetail.CommunityDetailPresenter
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.router.Screen

class CommunityScreen(
    private val id: String,
    private val communityType: Community.CommunityTypeCode? = null,
    private val communityTitle: String? = null,
    private val title: String? = null
) : Screen() {
    override fun createFragment() = CommunityDetailFragment().also {
        // The type is stored by its enum name. The title extra uses communityTitle, falling back
        // to title, and is null when both are null.
        it.arguments = bundleOf(
            "COMMUNITY_ID_EXTRA" to id,
            "COMMUNITY_TYPE_EXTRA" to communityType?.name,
            "COMMUNITY_TITLE_EXTRA" to (communityTitle ?: title)
        )
        // The presenter gets the same id and arguments bundle the fragment was given, and is set
        // on the fragment directly.
        it.mPresenter = CommunityDetailPresenter(id, it.arguments)
    }
}
