/*
 * Gson-mapped feed post that may wrap a reposted parent. Its getters prefer the parent's content
 * and show the community instead of the author when one is set. itemType picks the list layout.
 */
package com.dorsatix.android.data.crabapi.feed

import com.dorsatix.android.data.crabapi.pagination.PaginationItem
import com.dorsatix.android.data.model.image.Image
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.data.model.profile.Profile
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

data class FeedPost(
    val id: String,
    @SerializedName("author") val author: Profile,
    @SerializedName("community") val community: Community?,
    @SerializedName("title") private val title: String?,
    @SerializedName("content") private val body: String?,
    @SerializedName("image") private val image: Image?,
    @SerializedName("parent") internal val parent: FeedPost?,
    @SerializedName("created_at") private val date: Long
) : PaginationItem {

    /**
     * A repost shows its parent's body. Missing text falls back to an empty string, and getTitle
     * follows the same rule.
     */
    fun getBody() = parent?.body ?: body ?: ""
    /**
     * created_at arrives in seconds. For example, 1700 becomes 1700000 ms.
     */
    fun getDate() = TimeUnit.SECONDS.toMillis(date)
    fun getAuthorName() = community?.title ?: author.fullName
    fun getAuthorImageId() = community?.logoId ?: author.avatarId
    fun getImage() = parent?.image ?: image
    fun getTitle() = parent?.title ?: title ?: ""

    override val itemType: Int
        get() {
            // TEXT_IMAGE applies when a repost's parent has an image, or when a plain post has its
            // own. A repost whose parent has no image is always TEXT.
            return if (parent?.image != null || (parent == null && image != null)) {
                TEXT_IMAGE
            } else {
                TEXT
            }
        }

    companion object {
        const val TEXT = 0
        const val TEXT_IMAGE = 1
    }
}
