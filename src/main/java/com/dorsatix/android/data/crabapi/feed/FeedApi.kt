/*
 * Maps feed operations onto service calls, each run through the inherited exec: creating, editing,
 * deleting, fetching and reposting posts, paged walls and news, and subscription status. Every
 * create and update call wraps the body, the optional image id and the toUpcoming flag in a
 * CreatePostRequest. The result is returned as a BaseResponse.
 */
package com.dorsatix.android.data.crabapi.feed

import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse

class FeedApi : BaseCrabApi(), IFeedApi {
    /**
     * A null imageId means the post has no image. Community posts, community news, user posts and
     * updates all send the same request shape and differ only in the endpoint.
     */
    override fun createCommunityPost(communityId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse {
        return exec(service.createCommunityPost(communityId, CreatePostRequest(body, imageId, toUpcoming)))
    }

    override fun createCommunityNews(communityId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse {
        return exec(service.createCommunityNews(communityId, CreatePostRequest(body, imageId, toUpcoming)))
    }

    override fun createUserPost(userId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse {
        return exec(service.createUserPost(userId, CreatePostRequest(body, imageId, toUpcoming)))
    }

    /**
     * An update resends the whole body, image and flag rather than only the changed fields.
     */
    override fun updatePost(postId: String, body: String, imageId: String?, toUpcoming: Boolean): BaseResponse {
        return exec(service.updatePost(postId, CreatePostRequest(body, imageId, toUpcoming)))
    }

    override fun deletePost(postId: String): BaseResponse {
        return exec(service.deletePost(postId))
    }

    override fun getPost(postId: String): BaseResponse {
        return exec(service.getPost(postId))
    }

    override fun getUserWall(userId: String, page: Int): BaseResponse {
        return exec(service.getUserWall(userId, page))
    }

    override fun getCommunityWall(communityId: String, page: Int): BaseResponse {
        return exec(service.getCommunityWall(communityId, page))
    }

    override fun getCommunityNews(communityId: String, page: Int): BaseResponse {
        return exec(service.getCommunityNews(communityId, page))
    }

    override fun getFeed(page: Int): BaseResponse {
        return exec(service.getFeed(page))
    }

    /**
     * A plain repost sends only the post id, with no request body.
     */
    override fun repost(postId: String): BaseResponse {
        return exec(service.repost(postId))
    }

    /**
     * This reuses the repost endpoint with an empty body, no image, toUpcoming true and the target
     * communityId as the fourth request argument.
     */
    override fun repostToCommunity(postId: String, communityId: String): BaseResponse {
        return exec(service.repost(postId, CreatePostRequest("", null, true, communityId)))
    }

    override fun loadCommunitiesForRepost(): BaseResponse {
        return exec(service.getMyCommunitiesForRepost())
    }

    /**
     * userId wins when both ids are given. If both are null, IllegalArgumentException is thrown
     * before any request is made.
     */
    override fun getSubscriptionStatus(userId: String?, communityId: String?): BaseResponse {
        return when {
            userId != null -> {
                exec(service.getUserSubscriptionStatus(userId))
            }
            communityId != null -> {
                exec(service.getCommunitySubscriptionStatus(communityId))
            }
            else -> throw IllegalArgumentException()
        }
    }

}
