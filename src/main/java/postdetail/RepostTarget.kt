package postdetail

import com.dorsatix.android.data.model.place.Community

/**
 * One entry of the repost dialog: the user's wall (owner null) or a community.
 */
data class RepostTarget(
    val isCommunity: Boolean,
    val imageUrl: String?,
    val name: String?,
    val postId: String,
    val owner: String?,
    val ownerType: Community.CommunityTypeCode?
)
