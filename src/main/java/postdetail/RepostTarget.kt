/*
 * One repost choice: postId, owner and ownerType match PostDetailPresenter.repost's parameters,
 * with an image id and name beside them.
 */
package postdetail

import com.dorsatix.android.data.model.place.Community

data class RepostTarget(
    val isCommunity: Boolean,
    val imageId: String?,
    val name: String?,
    val postId: String,
    val owner: String?,
    val ownerType: Community.CommunityTypeCode?
)
