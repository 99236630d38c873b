/*
 * Declares the backend's HTTP endpoints for Retrofit, which builds an implementation that turns
 * each method into a request. The annotation gives the verb and a path relative to the base URL.
 * @Path values fill the braces, @Query values are appended, and @Body objects are serialized by
 * the configured converter. A null query value is left out of the URL, which is how the optional
 * filters here work. Each method returns an unexecuted Call for the API classes to run through
 * exec; JsonResponse keeps raw JSON for the caller to read.
 */
package com.dorsatix.android.data.crabapi

import com.dorsatix.android.data.chatapi.ChatFlagRequest
import com.dorsatix.android.data.chatapi.ChatInfoResponse
import com.dorsatix.android.data.chatapi.ChatMessageResponse
import com.dorsatix.android.data.chatapi.ChatMessagesResponse
import com.dorsatix.android.data.chatapi.MarkReadRequest
import com.dorsatix.android.data.chatapi.SendChatMessageRequest
import com.dorsatix.android.data.crabapi.community.CommunityListResponse
import com.dorsatix.android.data.crabapi.community.CommunityResponse
import com.dorsatix.android.data.crabapi.community.CommunityTitleObjResponse
import com.dorsatix.android.data.crabapi.community.ICommunityApi
import com.dorsatix.android.data.crabapi.community.JoinCommunityRequest
import com.dorsatix.android.data.crabapi.communityservices.CreateServiceOrderRequest
import com.dorsatix.android.data.crabapi.feed.CreatePostRequest
import com.dorsatix.android.data.crabapi.feed.FeedListResponse
import com.dorsatix.android.data.crabapi.feed.FeedPostResponse
import com.dorsatix.android.data.crabapi.feed.SubscriptionsResponse
import com.dorsatix.android.data.crabapi.orders.OrderListResponse
import com.dorsatix.android.data.crabapi.orders.OrderRateRequest
import com.dorsatix.android.data.crabapi.orders.OrderResponse
import com.dorsatix.android.data.crabapi.orders.SubmitOrderActionRequest
import com.dorsatix.android.data.crabapi.payment.PaymentMethodsResponse
import com.dorsatix.android.data.crabapi.photo.ImageResponse
import com.dorsatix.android.data.crabapi.products.CreateProductOrderRequest
import com.dorsatix.android.data.crabapi.products.ProductSectionsResponse
import com.dorsatix.android.data.crabapi.products.ProductsResponse
import com.dorsatix.android.data.crabapi.profile.ChatRoomResponse
import com.dorsatix.android.data.crabapi.profile.FirstChatMessageRequest
import com.dorsatix.android.data.crabapi.profile.ParticipantsResponse
import com.dorsatix.android.data.crabapi.profile.ProfileListResponse
import com.dorsatix.android.data.crabapi.profile.ProfileResponse
import com.dorsatix.android.data.crabapi.profile.SaveProfileRequest
import com.dorsatix.android.data.crabapi.registration.AuthRequest
import com.dorsatix.android.data.crabapi.registration.SendCodeRequest
import com.dorsatix.android.data.crabapi.response.JsonResponse
import com.dorsatix.android.data.crabapi.response.OkResponse
import com.dorsatix.android.data.crabapi.services.GeoNameResponse
import com.dorsatix.android.data.crabapi.services.ProviderCategoriesResponse
import com.dorsatix.android.data.crabapi.services.ProviderCategoryResponse
import com.dorsatix.android.data.model.Subscriptions
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface CrabApiService {

    @GET("community/{id}?expand=type")
    fun getCommunityInfoType(@Path("id") communityId: String): Call<CommunityResponse>

    @GET("community/{id}")
    fun getCommunityDetails(@Path("id") communityId: String): Call<CommunityResponse>

    /**
     * Paged member lists take a page number.
     */
    @GET("community/{id}/members")
    fun getCommunityMembers(@Path("id") communityId: String, @Query("page") page: Int): Call<ParticipantsResponse>

    /**
     * birthdays=1 is fixed in the path and no page is sent, unlike getCommunityMembers above.
     */
    @GET("community/{id}/members?birthdays=1")
    fun getCommunityMembersWithBirthDays(@Path("id") communityId: String): Call<ParticipantsResponse>

    @GET("community/{id}/title")
    fun getCommunityTitleObj(@Path("id") communityId: String): Call<CommunityTitleObjResponse>

    @GET("community/{id}/organizations")
    fun getCommunityOrganizations(@Path("id") communityId: String, @Query("page") page: Int, @Query("user_id") userId: String): Call<CommunityListResponse>

    /**
     * userId is nullable: when it is null, no user_id parameter is sent.
     */
    @GET("community/{id}/fields")
    fun getCommunityFields(@Path("id") communityId: String, @Query("user_id") userId: String?): Call<JsonResponse>

    @POST("community/{id}/join")
    fun joinCommunity(@Path("id") communityId: String, @Body request: JoinCommunityRequest): Call<CommunityResponse>

    @POST("community/{id}/leave")
    fun leaveCommunity(@Path("id") communityId: String): Call<CommunityResponse>

    @POST("community/{id}/work")
    fun setOrganizationAsWork(@Path("id") communityId: String, @Body request: ICommunityApi.SetAsWorkRequest): Call<OkResponse>

    /**
     * The enum is sent as its string form in the type parameter; unsubscribeCommunity below takes
     * the same value.
     */
    @POST("community/{id}/subscribe")
    fun subscribeCommunity(@Path("id") communityId: String, @Query("type") type: Subscriptions.SubscriptionType): Call<OkResponse>

    @POST("community/{id}/unsubscribe")
    fun unsubscribeCommunity(@Path("id") communityId: String, @Query("type") type: Subscriptions.SubscriptionType): Call<OkResponse>

    @GET("community/{id}/subscription")
    fun getCommunitySubscriptionStatus(@Path("id") communityId: String): Call<SubscriptionsResponse>

    @GET("community/repost-targets")
    fun getMyCommunitiesForRepost(): Call<CommunityListResponse>

    /**
     * The default null for limit means a caller that omits it sends no limit parameter at all.
     */
    @GET("place/my")
    fun getMyPlaces(@Query("page") page: Int, @Query("limit") limit: Int? = null): Call<CommunityListResponse>

    /**
     * The three place/nearest methods call one endpoint with different parameter sets: coordinates
     * only, user plus coordinates, or user only. Query order follows parameter order, so latitude
     * comes first here and longitude first in the next method.
     */
    @GET("place/nearest")
    fun getNearestPlacesForLocalPlaceSelect(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("from_dist") fromDist: Int): Call<CommunityListResponse>

    @GET("place/nearest")
    fun getNearestPlacesWithGeo(@Query("user_id") userId: String?, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double, @Query("from_dist") fromDist: Int): Call<CommunityListResponse>

    @GET("place/nearest")
    fun getNearestPlaces(@Query("user_id") userId: String?, @Query("from_dist") fromDist: Int): Call<CommunityListResponse>

    /**
     * Returns raw JSON for the caller to parse, unlike the typed list replies around it.
     */
    @GET("place/{id}/local")
    fun localPlacesTree(@Path("id") placeId: String, @Query("page") page: Int): Call<JsonResponse>

    @GET("place/{id}/providers")
    fun getPlaceProviders(@Path("id") placeId: String, @Query("limit") limit: Int): Call<CommunityListResponse>

    @GET("event/{id}/providers")
    fun getEventProviders(@Path("id") eventId: String, @Query("page") page: Int): Call<CommunityListResponse>

    /**
     * Nearest events take coordinates and a page, whereas nearest places take a from_dist value
     * instead of a page.
     */
    @GET("event/nearest")
    fun getNearestEventsWithGeo(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("page") page: Int): Call<CommunityListResponse>

    /**
     * Both provider lookups read the same resource and differ only in the fixed expand value,
     * offer or delivery_geo.
     */
    @GET("provider/{id}?expand=offer")
    fun getProviderWithOffer(@Path("id") providerId: String): Call<CommunityResponse>

    @GET("provider/{id}?expand=delivery_geo")
    fun getProviderWithDeliveryGeo(@Path("id") providerId: String): Call<CommunityResponse>

    @GET("provider/{id}/basket")
    fun getProviderBasket(@Path("id") providerId: String): Call<JsonResponse>

    /**
     * type may be null, which leaves the filter out, while location is always sent as an integer.
     */
    @GET("provider/{id}/services")
    fun getPlaceProviderServices(@Path("id") providerId: String, @Query("type") type: String?, @Query("location") location: Int): Call<JsonResponse>

    @GET("service/{id}")
    fun getServiceDetails(@Path("id") serviceId: String): Call<JsonResponse>

    /**
     * Two overloads post to the same order endpoint. Kotlin picks one by the class of the request,
     * and Retrofit serializes the body by that declared type.
     */
    @POST("service/{id}/order")
    fun createServiceOrder(@Path("id") serviceId: String, @Body request: CreateServiceOrderRequest): Call<OkResponse>

    @POST("service/{id}/order")
    fun createServiceOrder(@Path("id") serviceId: String, @Body request: CreateProductOrderRequest): Call<OkResponse>

    @GET("category")
    fun getProviderCategories(): Call<ProviderCategoriesResponse>

    @GET("category/{id}")
    fun getCategoryById(@Path("id") categoryId: String): Call<ProviderCategoryResponse>

    /**
     * Each nullable filter is dropped when null, and Booleans are sent as true or false. page is
     * always sent, and limit is absent unless the caller gives one.
     */
    @GET("category/{id}/providers")
    fun getCategoryProviders(@Path("id") categoryId: String, @Query("preorder") preorder: Boolean?, @Query("delivery") delivery: Boolean?, @Query("next_cursor") nextCursor: String?,
                             @Query("search") search: String?, @Query("page") page: Int, @Query("box") box: String?, @Query("limit") limit: Int? = null): Call<CommunityListResponse>

    @GET("geo/name")
    fun getGeoName(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Call<GeoNameResponse>

    /**
     * The tree and place-tree calls share their parameters: owner_id is required, and search is
     * omitted when null.
     */
    @GET("field/{id}/tree")
    fun getFieldsTree(@Path("id") fieldId: String, @Query("owner_id") ownerId: String, @Query("search") search: String?, @Query("page") page: Int): Call<JsonResponse>

    @GET("field/{id}/place-tree")
    fun getFieldsPlaceTree(@Path("id") fieldId: String, @Query("owner_id") ownerId: String, @Query("search") search: String?, @Query("page") page: Int): Call<JsonResponse>

    /**
     * Posts are created on a community wall, in community news or on a user wall, all with the
     * same CreatePostRequest body; updatePost sends that body again with PUT.
     */
    @POST("community/{id}/post")
    fun createCommunityPost(@Path("id") communityId: String, @Body request: CreatePostRequest): Call<FeedPostResponse>

    @POST("community/{id}/news")
    fun createCommunityNews(@Path("id") communityId: String, @Body request: CreatePostRequest): Call<FeedPostResponse>

    @POST("user/{id}/post")
    fun createUserPost(@Path("id") userId: String, @Body request: CreatePostRequest): Call<FeedPostResponse>

    @PUT("post/{id}")
    fun updatePost(@Path("id") postId: String, @Body request: CreatePostRequest): Call<FeedPostResponse>

    @DELETE("post/{id}")
    fun deletePost(@Path("id") postId: String): Call<OkResponse>

    @GET("post/{id}")
    fun getPost(@Path("id") postId: String): Call<FeedPostResponse>

    /**
     * One repost overload sends no body and the other sends a CreatePostRequest; both go to the
     * same path.
     */
    @POST("post/{id}/repost")
    fun repost(@Path("id") postId: String): Call<FeedPostResponse>

    @POST("post/{id}/repost")
    fun repost(@Path("id") postId: String, @Body request: CreatePostRequest): Call<FeedPostResponse>

    @GET("user/{id}/wall")
    fun getUserWall(@Path("id") userId: String, @Query("page") page: Int): Call<FeedListResponse>

    @GET("community/{id}/wall")
    fun getCommunityWall(@Path("id") communityId: String, @Query("page") page: Int): Call<FeedListResponse>

    @GET("community/{id}/news")
    fun getCommunityNews(@Path("id") communityId: String, @Query("page") page: Int): Call<FeedListResponse>

    @GET("feed")
    fun getFeed(@Query("page") page: Int): Call<FeedListResponse>

    /**
     * Status and expand are fixed in the path, so callers pass nothing.
     */
    @GET("task?expand=none&status=NEW")
    fun getNewTasksNoExpand(): Call<OrderListResponse>

    /**
     * statuses is a single string, optional here and required in getMyTasks.
     */
    @GET("order")
    fun getMyOrders(@Query("page") page: Int, @Query("status") statuses: String?): Call<OrderListResponse>

    @GET("task")
    fun getMyTasks(@Query("page") page: Int, @Query("status") statuses: String): Call<OrderListResponse>

    @GET("order/{id}/info")
    fun getOrderInfo(@Path("id") orderId: String): Call<OrderResponse>

    @GET("order/{id}")
    fun getOrder(@Path("id") orderId: String): Call<OrderResponse>

    /**
     * Rating posts an OrderRateRequest and gets an OkResponse, while the action calls below reply
     * with an OrderResponse.
     */
    @POST("order/{id}/rate")
    fun rateOrder(@Path("id") orderId: String, @Body request: OrderRateRequest): Call<OkResponse>

    /**
     * pay and add_card have fixed paths, while submitOrderAction covers any action by name. For
     * example, submitOrderAction(id, "pay", r) requests the same URL as submitPayAction(id, r).
     */
    @POST("order/{id}/action/pay")
    fun submitPayAction(@Path("id") orderId: String, @Body request: SubmitOrderActionRequest): Call<OrderResponse>

    @POST("order/{id}/action/add_card")
    fun submitAddCardAction(@Path("id") orderId: String, @Body request: SubmitOrderActionRequest): Call<OrderResponse>

    @POST("order/{id}/action/{action}")
    fun submitOrderAction(@Path("id") orderId: String, @Path("action") action: String, @Body request: SubmitOrderActionRequest): Call<OrderResponse>

    @GET("payment-method")
    fun getPaymentMethods(@Query("filter") filter: String?): Call<PaymentMethodsResponse>

    @DELETE("payment-method/{id}")
    fun deleteCard(@Path("id") methodId: String): Call<OkResponse>

    @GET("provider/{id}/product-category")
    fun getProductCategories(@Path("id") providerId: String): Call<ProductSectionsResponse>

    @GET("provider/{id}/product")
    fun getProducts(@Path("id") providerId: String): Call<ProductsResponse>

    @GET("product/{id}/accessories")
    fun getProductAccessories(@Path("id") productId: String): Call<ProductsResponse>

    /**
     * stop and start are separate POSTs with no body; the product id alone picks the target.
     */
    @POST("product/{id}/stop")
    fun stopSellingProduct(@Path("id") productId: String): Call<OkResponse>

    @POST("product/{id}/start")
    fun startSellingProduct(@Path("id") productId: String): Call<OkResponse>

    @Multipart
    @POST("image/upload")
    fun uploadImage(@Part part: MultipartBody.Part): Call<ImageResponse>

    @GET("user/self")
    fun getUserSelf(): Call<ProfileResponse>

    /**
     * Both PUTs send SaveProfileRequest; the NoExpand variant adds expand=none to the URL.
     */
    @PUT("user/self")
    fun saveUserSelf(@Body request: SaveProfileRequest): Call<ProfileResponse>

    @PUT("user/self?expand=none")
    fun saveUserSelfNoExpand(@Body request: SaveProfileRequest): Call<ProfileResponse>

    /**
     * last_comment_id and field are each omitted when null.
     */
    @GET("user/{id}")
    fun getUserProfile(@Path("id") userId: String, @Query("last_comment_id") lastCommentId: String?, @Query("field") field: String?): Call<ProfileResponse>

    @GET("user/{id}/following")
    fun getProfileFollowing(@Path("id") userId: String, @Query("page") page: Int): Call<ProfileListResponse>

    /**
     * The birthdays=1 variants of following and subscribers drop the page parameter and take only
     * the user id.
     */
    @GET("user/{id}/following?birthdays=1")
    fun getProfileFollowingWithBirthDays(@Path("id") userId: String): Call<ProfileListResponse>

    @GET("user/{id}/subscribers")
    fun getProfileSubscribers(@Path("id") userId: String, @Query("page") page: Int): Call<ProfileListResponse>

    @GET("user/{id}/subscribers?birthdays=1")
    fun getProfileSubscribersWithBirthDays(@Path("id") userId: String): Call<ProfileListResponse>

    @GET("user/{id}/places")
    fun getProfilePlaces(@Path("id") userId: String, @Query("page") page: Int): Call<CommunityListResponse>

    @POST("user/{id}/subscribe")
    fun subscribeUser(@Path("id") userId: String): Call<OkResponse>

    @POST("user/{id}/unsubscribe")
    fun unsubscribeUser(@Path("id") userId: String): Call<OkResponse>

    @GET("user/{id}/subscription")
    fun getUserSubscriptionStatus(@Path("id") userId: String): Call<SubscriptionsResponse>

    @POST("user/{id}/room")
    fun getProfileRoom(@Path("id") userId: String, @Body request: FirstChatMessageRequest): Call<ChatRoomResponse>

    /**
     * A POST with no body; the token comes back as raw JSON.
     */
    @POST("user/self/chat-token")
    fun refreshChatToken(): Call<JsonResponse>

    /**
     * sendCode and sendCodeCall take the same SendCodeRequest and differ only in path.
     */
    @POST("auth/code")
    fun sendCode(@Body request: SendCodeRequest): Call<OkResponse>

    @POST("auth/call")
    fun sendCodeCall(@Body request: SendCodeRequest): Call<OkResponse>

    /**
     * The auth reply is an untyped JsonResponse, so the caller reads its fields.
     */
    @POST("auth")
    fun auth(@Body request: AuthRequest): Call<JsonResponse>

    /**
     * The chat endpoints below back ChatsApi. join, ban, unban and notifications reply with
     * ChatInfoResponse, while leave and read reply with OkResponse.
     */
    @GET("chat/{id}")
    fun getChat(@Path("id") chatId: String): Call<ChatInfoResponse>

    /**
     * Messages are fetched by offset rather than by page number.
     */
    @GET("chat/{id}/messages")
    fun getChatMessages(@Path("id") chatId: String, @Query("offset") offset: Int): Call<ChatMessagesResponse>

    @POST("chat/{id}/messages")
    fun sendChatMessage(@Path("id") chatId: String, @Body request: SendChatMessageRequest): Call<ChatMessageResponse>

    @POST("chat/{id}/join")
    fun joinChat(@Path("id") chatId: String): Call<ChatInfoResponse>

    @POST("chat/{id}/leave")
    fun leaveChat(@Path("id") chatId: String): Call<OkResponse>

    @POST("chat/{id}/ban")
    fun banChatUser(@Path("id") chatId: String): Call<ChatInfoResponse>

    @POST("chat/{id}/unban")
    fun unbanChatUser(@Path("id") chatId: String): Call<ChatInfoResponse>

    @POST("chat/{id}/notifications")
    fun setChatNotifications(@Path("id") chatId: String, @Body request: ChatFlagRequest): Call<ChatInfoResponse>

    /**
     * The ids to mark travel in the body as a list, not in the query.
     */
    @POST("chat/{id}/read")
    fun markChatRead(@Path("id") chatId: String, @Body request: MarkReadRequest): Call<OkResponse>
}
