/*
 * Gson shape of a community as the server sends it, shared by the place, provider, office and
 * event types. Nested shapes cover the type, place, address, provider, promo, schedule, static
 * page and links. Most fields are nullable, so reading code must handle absence. Nested Community
 * fields let one reply carry providers, partners and the linked or parent community as a tree.
 * Enums map lower-case JSON values through SerializedName, and any value outside them becomes
 * null.
 */
package com.dorsatix.android.data.model.place

import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.community.schedule.Day
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.model.Subscriptions
import com.dorsatix.android.district.R
import com.google.gson.annotations.SerializedName

/**
 * Gson fills this object without calling this constructor, so a field missing from the JSON keeps
 * its JVM default, for example false for isVerified and 0 for membersCount.
 */
class Community(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("type") val type: Type?,
    @SerializedName("member_status") val memberStatus: MemberStatus?,
    @SerializedName("is_closed") val isClosed: Boolean?,
    @SerializedName("is_verified") val isVerified: Boolean,
    @SerializedName("is_service") val isServiceCommunity: Boolean,
    @SerializedName("deleted") val deleted: Boolean,
    @SerializedName("members_count") val membersCount: Int,
    @SerializedName("news_count") val newsCount: Int?,
    @SerializedName("description") val description: String?,
    @SerializedName("place_type") val placeType: String?,
    @SerializedName("photo_id") val photoId: String?,
    @SerializedName("logo_id") val logoId: String?,
    @SerializedName("organization_id") val organizationId: String?,
    @SerializedName("place") val place: Place?,
    @SerializedName("address") val address: Address?,
    @SerializedName("provider") val provider: Provider?,
    @SerializedName("promo") val promo: Promo?,
    @SerializedName("subscriptions") val subscriptions: Subscriptions?,
    @SerializedName("schedule") val schedule: Schedule?,
    @SerializedName("schedule_state") val scheduleState: Boolean,
    @SerializedName("schedule_state_title") val scheduleStateTitle: String?,
    @SerializedName("static") val static: StaticPage?,
    @SerializedName("chat_id") val chatId: String?,
    @SerializedName("posts") val posts: List<FeedPost>?,
    @SerializedName("news") val news: List<FeedPost>?,
    @SerializedName("providers") val providers: List<Community>?,
    @SerializedName("partners") val partners: List<Community>?,
    @SerializedName("linked_community") val linkedCommunity: Community?,
    @SerializedName("parent_community") val parentCommunity: Community?,
    @SerializedName("event_menu") val eventMenu: List<Link>?,
    @SerializedName("web_forms") val webForms: List<Link>?,
    @SerializedName("video_contact") val videoContact: Link?,
    @SerializedName("top_service") val topService: Link?,
    @SerializedName("date_start") val dateStart: Long?,
    @SerializedName("date_end") val dateEnd: Long?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("site") val site: String?
) {
    /** A community without a type is a place. */
    val communityType: CommunityTypeCode get() = type?.code ?: CommunityTypeCode.PLACE

    // Each constant matches one lower-case JSON value; any other value reads as null.
    enum class MemberStatus {
        @SerializedName("accepted") ACCEPTED,
        @SerializedName("rejected") REJECTED,
        @SerializedName("confirmed") CONFIRMED,
        @SerializedName("banned") BANNED
    }

    // communityType also falls back to PLACE when the code is unknown: {"type":{"code":"unknown"}}
    // gives a null code and so reads as PLACE.
    enum class CommunityTypeCode {
        @SerializedName("place") PLACE,
        @SerializedName("provider") PROVIDER,
        @SerializedName("office") OFFICE,
        @SerializedName("event") EVENT
    }

    class Type(@SerializedName("code") val code: CommunityTypeCode?)

    class Place(@SerializedName("distance") val distance: Float?, @SerializedName("type") val type: PlaceType?)

    class PlaceType(@SerializedName("background_color") val backgroundColor: String?, @SerializedName("icon_id") val iconId: String?)

    class Address(@SerializedName("title") val title: String)

    class Provider(
        @SerializedName("id") val id: String,
        @SerializedName("title") val title: String,
        @SerializedName("sale_contract") val saleContract: String?,
        @SerializedName("price_from") private val priceFrom: Float?,
        @SerializedName("products_count") val productsCount: Int?,
        @SerializedName("services_count") val servicesCount: Int?
    ) {
        /**
         * A missing price reads as 0, so callers always get a number.
         */
        fun priceFrom() = priceFrom ?: 0f

        /**
         * Formats the price with no decimals in the default locale and puts it into the
         * community_price_from string, so 149.6 prints as "150" and a missing price prints as "0".
         * It reads App.mContext, so that context must be set first.
         */
        fun printablePriceFrom() = App.mContext.getString(R.string.community_price_from, "%.0f".format(priceFrom()))
    }

    class Promo(@SerializedName("title") val title: String)

    class Schedule(@SerializedName("days") val days: List<Day>?)

    class StaticPage(@SerializedName("title") val title: String?, @SerializedName("content") val content: String?)

    // url is nullable, so a link may carry only a title.
    class Link(@SerializedName("title") val title: String, @SerializedName("url") val url: String?)
}
