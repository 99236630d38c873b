package com.dorsatix.android.data.crabapi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import auth.AuthType
import com.cocoahero.android.geojson.Position
import com.dorsatix.android.App
import com.dorsatix.android.data.analytics.Crabalytics
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr
import com.dorsatix.android.data.crabapi.community.CommunityListResponse
import com.dorsatix.android.data.crabapi.community.CommunityResponse
import com.dorsatix.android.data.crabapi.community.ICommunityApi
import com.dorsatix.android.data.crabapi.communityservices.ICommunityServicesApi
import com.dorsatix.android.data.crabapi.events.IEventsApi
import com.dorsatix.android.data.crabapi.feed.FeedListResponse
import com.dorsatix.android.data.crabapi.feed.FeedPostResponse
import com.dorsatix.android.data.crabapi.feed.IFeedApi
import com.dorsatix.android.data.crabapi.fields.ITreeListApi
import com.dorsatix.android.data.crabapi.orders.IOrderApi
import com.dorsatix.android.data.crabapi.orders.OrderListResponse
import com.dorsatix.android.data.crabapi.orders.OrderResponse
import com.dorsatix.android.data.crabapi.payment.IPaymentApi
import com.dorsatix.android.data.crabapi.payment.PaymentMethod
import com.dorsatix.android.data.crabapi.payment.PaymentMethodsResponse
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.photo.ImageResponse
import com.dorsatix.android.data.crabapi.places.IPlacesApi
import com.dorsatix.android.data.crabapi.products.CreateProductOrderRequest
import com.dorsatix.android.data.crabapi.products.IProductsApi
import com.dorsatix.android.data.crabapi.products.ProductsResponse
import com.dorsatix.android.data.crabapi.profile.IProfileApi
import com.dorsatix.android.data.crabapi.profile.ParticipantsResponse
import com.dorsatix.android.data.crabapi.profile.ProfileResponse
import com.dorsatix.android.data.crabapi.profile.SaveProfileRequest
import com.dorsatix.android.data.crabapi.providers.IProvidersApi
import com.dorsatix.android.data.crabapi.registration.IRegApi
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse.Code.GEO_DETERMINE_PROBLEM
import com.dorsatix.android.data.crabapi.response.JsonResponse
import com.dorsatix.android.data.crabapi.response.OkResponse
import com.dorsatix.android.data.crabapi.response.ValidationErrorResponse
import com.dorsatix.android.data.crabapi.services.GeoNameResponse
import com.dorsatix.android.data.crabapi.services.IServicesApi
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.model.PhoneNumber
import com.dorsatix.android.data.model.Subscriptions
import com.dorsatix.android.data.model.order.Order.Status.StatusCode
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.data.model.profile.Profile
import com.dorsatix.android.layers.AnalyticsListener
import com.dorsatix.android.layers.AppEventBus
import com.dorsatix.backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** Signs a fresh user in to the shared backend stand-in; ids seeded by a test start with [me]. */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    val backend = BackendStub.shared
    val prefs: IPrefs by App.kodein.instance()
    val me = "u${System.nanoTime()}"

    @Before
    fun signIn() {
        backend.put("users", """{"id":"$me","full_name":"Ann"}""")
        prefs.ACCESS_TOKEN = backend.login(me)
        prefs.USER_ID = me
        prefs.CURRENT_PLACE = null
        prefs.LAST_POSITION = null
    }

    inline fun <reified T : Any> api(): T = App.kodein.direct.instance()

    fun seed(collection: String, json: String) = backend.put(collection, json)

    fun place(id: String, lat: Double, lon: Double, more: String = "", title: String = id) =
        seed("communities", """{"id":"$me-$id","title":"$title","address":{"title":"$id","latitude":$lat,"longitude":$lon}$more}""")
}

class ApiJobsTest : BackendTest() {

    private fun count(attr: ProfileAttr) = Crabalytics.profile[attr] as Int? ?: 0

    @Test
    fun communityApiJoinsSubscribesAndLeaves() {
        seed("communities", """{"id":"$me-c","title":"Club"}""")
        val api = api<ICommunityApi>()
        val joined = (api.joinToOpenCommunity("$me-c", "Club", 55.7, 37.6, true) as CommunityResponse).result
        assertEquals(Community.MemberStatus.CONFIRMED, joined.memberStatus)
        assertEquals(1, joined.membersCount)
        assertEquals("$me-c", Crabalytics.profile[ProfileAttr.WORKPLACE_ID])
        assertTrue(api.subscribe("$me-c", Subscriptions.SubscriptionType.POST) is OkResponse)
        assertTrue((api.getCommunityInfo("$me-c") as CommunityResponse).result.subscriptions!!.posts)
        assertEquals("Club", api.getCommunityName("$me-c"))
        assertNull((api.leaveCommunity("$me-c") as CommunityResponse).result.memberStatus)
    }

    @Test
    fun communityServicesApiOrdersAService() {
        seed("services", """{"id":"$me-s","provider_id":"p"}""")
        val orders = count(ProfileAttr.ORDERS_COUNT)
        assertTrue(api<ICommunityServicesApi>().submitServiceOrder("$me-s", mapOf("comment" to "at noon")) is OkResponse)
        val order = backend.all("orders").single { it["user_id"].asString == me }
        assertEquals("at noon", order.getAsJsonObject("fields")["comment"].asString)
        assertEquals(orders + 1, count(ProfileAttr.ORDERS_COUNT))
    }

    @Test
    fun eventsApiFindsEventsNearTheCurrentPlace() {
        place("far", -40.1, 100.0, ""","type":{"code":"event"}""")
        place("near", -40.0, 100.0, ""","type":{"code":"event"}""")
        val api = api<IEventsApi>()
        assertEquals(GEO_DETERMINE_PROBLEM, (api.getNearestEventsWithGeo(1, null) as ErrorResponse).error)
        prefs.CURRENT_PLACE = GeoCodeMock("Here", -40.0, 100.0, false, null, null)
        val events = (api.getNearestEventsWithGeo(1, null) as CommunityListResponse).result.items.filter { it.id.startsWith(me) }
        assertEquals(listOf("$me-near", "$me-far"), events.map { it.id })
        assertTrue(events[1].place!!.distance!! > 10_000f)
    }

    @Test
    fun feedApiPostsRepostsAndDeletes() {
        seed("communities", """{"id":"$me-c","title":"Club"}""")
        val api = api<IFeedApi>()
        val post = (api.createCommunityPost("$me-c", "Hello", null, false) as FeedPostResponse).result
        assertEquals(me, post.author.id)
        assertEquals("Club", post.getAuthorName())
        val repost = (api.repostToCommunity(post.id, "$me-c") as FeedPostResponse).result
        assertEquals("Hello", repost.getBody())
        assertEquals(listOf(repost.id, post.id), (api.getCommunityWall("$me-c", 1) as FeedListResponse).result.items.map { it.id })
        assertTrue(api.deletePost(post.id) is OkResponse)
        assertEquals("posts ${post.id} not found", (api.getPost(post.id) as ErrorResponse).error.message)
    }

    @Test
    fun treeListApiSearchesTheOwnersItems() {
        for ((owner, title) in listOf("o" to "Red", "o" to "Blue", "x" to "Reddish")) {
            seed("field_items", """{"field_id":"$me-f","owner_id":"$owner","title":"$title"}""")
        }
        val result = (api<ITreeListApi>().getFieldList("$me-f", "o", "re", 1) as JsonResponse).result.asJsonObject
        assertEquals(listOf("Red"), result["items"].asJsonArray.map { it.asJsonObject["title"].asString })
        assertEquals(1, result["meta"].asJsonObject["total_count"].asInt)
    }

    @Test
    fun orderApiFiltersOrdersAndRunsActions() {
        seed("orders", """{"id":"$me-o1","user_id":"$me","status":{"code":"NEW"}}""")
        seed("orders", """{"id":"$me-o2","user_id":"$me","status":{"code":"DONE"}}""")
        seed("orders", """{"id":"$me-t","executor_id":"$me","status":{"code":"NEW"}}""")
        val api = api<IOrderApi>()
        assertEquals(listOf("$me-o1"), (api.getOrders(1, listOf(StatusCode.NEW)) as OrderListResponse).result.items.map { it.id })
        assertEquals(2, (api.getOrders(1, emptyList()) as OrderListResponse).result.meta.totalCount)
        assertEquals(1, api.getNewTasksCounter())
        assertEquals(StatusCode.CANCELED, (api.submitAction("$me-o1", "cancel", emptyMap()) as OrderResponse).result.status!!.code)
    }

    @Test
    fun paymentApiListsAndRemovesMethods() {
        seed("payment_methods", """{"id":"$me-card","title":"Visa *42","type":"Visa","user_id":"$me"}""")
        val api = api<IPaymentApi>()
        assertEquals(PaymentMethod.Type.Visa, (api.loadMethods(null) as PaymentMethodsResponse).result.items.single().getType())
        assertTrue(api.removeMethod("$me-card") is OkResponse)
        assertTrue((api.loadMethods(null) as PaymentMethodsResponse).result.items.isEmpty())
    }

    @Test
    fun photoApiUploadsTheImageScaledDown() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "big.png")
        file.outputStream().use { Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val api = api<IPhotoApi>()
        val bytes = URL(api.getImageLink((api.uploadImage(file) as ImageResponse).result.id)).readBytes()
        val uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(2000, 1000), listOf(uploaded.width, uploaded.height))
    }

    @Test
    fun placesApiListsMyPlacesAndTheNearestOnes() {
        place("a", -50.0, 120.0)
        place("b", -50.1, 120.0)
        seed("memberships", """{"id":"$me-a:$me","community_id":"$me-a","user_id":"$me","status":"confirmed"}""")
        val api = api<IPlacesApi>()
        assertEquals(listOf("$me-a"), (api.getAllMyPlaces() as CommunityListResponse).result.items.map { it.id })
        val nearest = (api.getNearestPlacesWithGeo(-50.1, 120.0, 0) as CommunityListResponse).result.items.map { it.id }
        assertEquals(listOf("$me-b", "$me-a"), nearest.filter { it.startsWith(me) })
    }

    @Test
    fun productsApiStopsSellingAndOrders() {
        seed("products", """{"id":"$me-p","provider_id":"$me-shop","title":"Tea","section_id":"s","price":2.5,"weighted":true}""")
        seed("services", """{"id":"$me-basket","provider_id":"$me-shop"}""")
        val api = api<IProductsApi>()
        assertTrue(api.stopSelling("$me-p") is OkResponse)
        assertTrue((api.loadProducts("$me-shop") as ProductsResponse).result.items.single().stopped())
        assertTrue(api.createOrder("$me-basket", CreateProductOrderRequest(mapOf("$me-p" to 1.5f))) is OkResponse)
        assertEquals(1.5f, backend.all("orders").single { it["user_id"].asString == me }.getAsJsonObject("products")["$me-p"].asFloat)
    }

    @Test
    fun profileApiSavesTheUserAndFollows() {
        seed("users", """{"id":"$me-bob","full_name":"Bob"}""")
        val api = api<IProfileApi>()
        val saved = (api.saveUserSelf(SaveProfileRequest("Ann Lee", null, Profile.Gender.Code.FEMALE, "1990-05-06")) as ProfileResponse).result
        assertEquals(Profile.Gender.Code.FEMALE, saved.gender!!.code)
        assertEquals("Ann Lee", prefs.user!!.fullName)
        assertEquals("FEMALE", Crabalytics.profile[ProfileAttr.GENDER])
        var events = 0
        val listener = object : AnalyticsListener {
            override fun isActive() = true
            override fun onEventsUpdated(map: Map<AppEventBus.EventKey, Any>) { events++ }
            override fun getEventListeners() = listOf(AppEventBus.AppEvent.PROFILE_SUBSCRIPTION_CHANGED)
            override fun onClear() {}
        }
        AppEventBus.register(listener)
        assertTrue(api.subscribe("$me-bob") is OkResponse)
        AppEventBus.unregister(listener)
        assertEquals(1, events)
        assertEquals(listOf("$me-bob"), (api.getFollowingUsers(me, 1) as ParticipantsResponse).result.items.map { it.user.id })
        assertEquals(listOf(me), (api.getSubscribers("$me-bob", 1) as ParticipantsResponse).result.items.map { it.user.id })
    }

    @Test
    fun providersApiFiltersByDeliverySearchAndBox() {
        seed("categories", """{"id":"$me-cat","title":"Food"}""")
        fun provider(id: String, title: String, delivery: Boolean, lat: Double) =
            place(id, lat, 37.6, ""","type":{"code":"provider"},"category_id":"$me-cat","with_delivery":$delivery""", title)
        provider("in", "Pizza", true, 55.75)
        provider("sushi", "Sushi", true, 55.75)
        provider("out", "Pizza", true, 56.5)
        provider("pickup", "Pizza", false, 55.75)
        val api = api<IProvidersApi>()
        val delivering = (api.getProviders("$me-cat", false, true, null, null, 1) as CommunityListResponse).result.items.map { it.id }
        assertEquals(listOf("$me-in", "$me-sushi", "$me-out"), delivering)
        val inBox = (api.getProvidersInBox("$me-cat", "pizza", 37.5, 55.7, 37.7, 55.8) as CommunityListResponse).result.items.map { it.id }
        assertEquals(listOf("$me-in"), inBox)
    }

    @Test
    fun regApiSignsInWithTheSentCode() {
        val phone = PhoneNumber("+7 (900) ${me.takeLast(3)}-45-67")
        val api = api<IRegApi>()
        assertTrue(api.sendCode(AuthType.SMS, phone) is OkResponse)
        val code = backend.get("codes", phone.getNumber())!!["code"].asString
        assertEquals("wrong code", (api.auth(phone, "0") as ValidationErrorResponse).error.message)
        prefs.ACCESS_TOKEN = (api.auth(phone, code) as JsonResponse).result.asJsonObject["access_token"].asString
        assertEquals(phone.getNumber(), (api<IProfileApi>().getUserSelf() as ProfileResponse).result.fullName)
    }

    @Test
    fun servicesApiNamesThePlaceWhereTheUserIs() {
        place("town", -60.0, 10.0)
        place("village", -61.0, 10.0)
        val api = api<IServicesApi>()
        assertEquals(GEO_DETERMINE_PROBLEM, (api.getGeoName() as ErrorResponse).error)
        prefs.LAST_POSITION = Position(-60.0, 10.0)
        assertEquals("town", (api.getGeoName() as GeoNameResponse).result.name)
        prefs.CURRENT_PLACE = GeoCodeMock("Chosen", -61.0, 10.0, false, null, null)
        assertEquals("village", (api.getGeoName() as GeoNameResponse).result.name)
    }
}
