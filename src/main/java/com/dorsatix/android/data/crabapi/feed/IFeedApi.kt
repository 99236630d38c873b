/*
 * Declares the feed calls: writing posts and news to a community or user wall, editing, deleting
 * and reposting, and reading walls, news and the feed page by page.
 */
package com.dorsatix.android.data.crabapi.feed

import com.dorsatix.android.data.crabapi.response.BaseResponse

interface IFeedApi {
    /**
     * The four create and update calls share a body, an optional image id and toUpcoming, the same
     * values CreatePostRequest carries.
     */
    fun createCommunityPost(communityId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse
    fun createCommunityNews(communityId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse
    fun createUserPost(userId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse
    fun updatePost(postId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse
    fun deletePost(postId: String): BaseResponse
    fun getPost(postId: String): BaseResponse
    fun getUserWall(userId: String, page: Int): BaseResponse
    fun getCommunityWall(communityId: String, page: Int): BaseResponse
    fun getCommunityNews(communityId: String, page: Int): BaseResponse
    fun getFeed(page: Int): BaseResponse
    fun repost(postId: String): BaseResponse
    fun repostToCommunity(postId: String, communityId: String): BaseResponse
    fun loadCommunitiesForRepost(): BaseResponse
    /**
     * Both ids are nullable, so the signature allows asking about a user, a community or neither.
     */
    fun getSubscriptionStatus(userId: String?, communityId: String?): BaseResponse
}
