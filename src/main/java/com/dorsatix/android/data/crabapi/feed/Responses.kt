/*
 * Gson shapes for the feed endpoints: typed DataResponse subclasses for one post, a page of posts
 * and the subscription flags, plus the body of a post.
 */
package com.dorsatix.android.data.crabapi.feed

import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.dorsatix.android.data.model.Subscriptions
import com.google.gson.annotations.SerializedName

class FeedPostResponse : DataResponse<FeedPost>()

class FeedListResponse : DataResponse<PaginationResult<FeedPost>>()

class SubscriptionsResponse : DataResponse<Subscriptions>()

/**
 * communityId defaults to null, so a caller posting to a user wall can leave it out; Gson's
 * default settings then drop the null field from the JSON.
 */
class CreatePostRequest(
    @SerializedName("content") val body: String,
    @SerializedName("image_id") val imageId: String?,
    @SerializedName("to_upcoming") val toUpcoming: Boolean,
    @SerializedName("community_id") val communityId: String? = null
)
