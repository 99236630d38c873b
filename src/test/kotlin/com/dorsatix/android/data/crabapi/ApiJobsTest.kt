/*
 * Exercises the app's API clients against the shared backend held by BackendStub.shared, reaching
 * each client through the bindings in App.kodein. BackendTest signs in a fresh user before every
 * test and provides helpers to seed records and to read back list ids. ApiJobsTest checks one job
 * per client. ApiRulesTest checks rules that cut across calls: how failures map to error codes,
 * which location is sent, card payment checks, and list filtering. Every record carries the
 * per-test id me, so tests can share one backend, and ids() drops any record without that prefix.
 */
package com.dorsatix.android.data.crabapi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.MimeTypeMap
import auth.AuthType
import cardcrypto.CardEncryptor
import com.cocoahero.android.geojson.Position
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.community.*
import com.dorsatix.android.data.crabapi.communityservices.ICommunityServicesApi
import com.dorsatix.android.data.crabapi.events.IEventsApi
import com.dorsatix.android.data.crabapi.feed.*
import com.dorsatix.android.data.crabapi.fields.ITreeListApi
import com.dorsatix.android.data.crabapi.orders.*
import com.dorsatix.android.data.crabapi.payment.*
import com.dorsatix.android.data.crabapi.photo.*
import com.dorsatix.android.data.crabapi.places.IPlacesApi
import com.dorsatix.android.data.crabapi.products.*
import com.dorsatix.android.data.crabapi.profile.*
import com.dorsatix.android.data.crabapi.providers.IProvidersApi
import com.dorsatix.android.data.crabapi.registration.IRegApi
import com.dorsatix.android.data.crabapi.response.*
import com.dorsatix.android.data.crabapi.response.ErrorResponse.Code.*
import com.dorsatix.android.data.crabapi.services.*
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.model.PhoneNumber
import com.dorsatix.android.data.model.order.Order.Status.StatusCode
import com.dorsatix.android.district.R
import com.dorsatix.backend.BackendStub
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.net.URL
import java.security.KeyPairGenerator
import java.text.SimpleDateFormat
import java.util.Date
import javax.crypto.Cipher

/** A fresh user signed in to the shared backend stand-in; a test's ids start with [me]. */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    /**
     * One backend object serves every test class, so records from other tests stay visible; only
     * the me prefix keeps tests apart.
     */
    val backend = BackendStub.shared
    val prefs: IPrefs by App.kodein.instance()
    /**
     * JUnit builds a new instance for each test method, so nanoTime gives each test its own id.
     */
    val me = "u${System.nanoTime()}"

    @Before
    fun signIn() {
        // Runs before every test. The user record is stored, then its token and id go into prefs,
        // so every client call is made as this user.
        backend.put("users", """{"id":"$me","full_name":"Ann"}""")
        prefs.ACCESS_TOKEN = backend.login(me)
        prefs.USER_ID = me
        // Location starts empty, so each location-based test decides for itself whether a place, a
        // position or neither is set.
        prefs.CURRENT_PLACE = null
        prefs.LAST_POSITION = null
    }

    /**
     * Resolves the client bound for T in the Kodein container; because T is reified, a call reads
     * as api<IFeedApi>().
     */
    inline fun <reified T : Any> api(): T = App.kodein.direct.instance()

    fun seed(collection: String, json: String) = backend.put(collection, json)

    /**
     * Seeds a community with id me-id and title id, at latitude lat and longitude 10. The more
     * text is appended raw inside the JSON object, so it must start with a comma.
     */
    fun place(id: String, lat: Double, more: String = "") =
        seed("communities", """{"id":"$me-$id","title":"$id","address":{"latitude":$lat,"longitude":10}$more}""")

    /**
     * A location at latitude lat and longitude 10.0, the longitude every place() record has, so
     * only latitude separates the distances.
     */
    fun here(lat: Double) = GeoCodeMock("", lat, 10.0, false, null, null)

    /**
     * Casts to CommunityListResponse, so it fits only calls returning that type. It keeps this
     * test's ids in the order the server sent them.
     */
    fun ids(response: Any) = (response as CommunityListResponse).result.items.map { it.id }.filter { it.startsWith(me) }
}

class ApiJobsTest : BackendTest() {

    @Test
    fun communityApiJoins() {
        seed("communities", """{"id":"$me-c"}""")
        // The community is seeded with no members, so joining once is expected to give a count of
        // exactly 1.
        assertEquals(1, (api<ICommunityApi>().joinToOpenCommunity("$me-c", "Club", 1.0, 2.0, true) as CommunityResponse).result.membersCount)
    }

    @Test
    fun communityServicesApiOrdersAService() {
        seed("services", """{"id":"$me-s"}""")
        api<ICommunityServicesApi>().submitServiceOrder("$me-s", mapOf("comment" to "noon"))
        // The order is found by its service_id among all stored orders, and the submitted map is
        // expected under its fields object.
        assertEquals("noon", backend.all("orders").single { it["service_id"]?.asString == "$me-s" }.getAsJsonObject("fields")["comment"].asString)
    }

    @Test
    fun eventsApiFindsEventsNearTheCurrentPlace() {
        // Two event places 0.1 degrees of latitude apart: far at -40.1 and near at -40.0.
        for ((id, lat) in listOf("far" to -40.1, "near" to -40.0)) place(id, lat, ""","type":{"code":"event"}""")
        // With neither a current place nor a last position set, the call fails with
        // GEO_DETERMINE_PROBLEM instead of returning a list.
        assertEquals(GEO_DETERMINE_PROBLEM, (api<IEventsApi>().getNearestEventsWithGeo(1, null) as ErrorResponse).error)
        prefs.CURRENT_PLACE = here(-40.0)
        // From a current place at -40.0, near (distance 0) comes before far (distance 0.1).
        assertEquals(listOf("$me-near", "$me-far"), ids(api<IEventsApi>().getNearestEventsWithGeo(1, null)))
    }

    @Test
    fun feedApiPostsToTheWall() {
        seed("communities", """{"id":"$me-c"}""")
        api<IFeedApi>().createCommunityPost("$me-c", "Hi", null, false)
        assertEquals(listOf("Hi"), (api<IFeedApi>().getCommunityWall("$me-c", 1) as FeedListResponse).result.items.map { it.getBody() })
    }

    @Test
    fun treeListApiSearchesTheOwnersItems() {
        // Of three items only Red is owned by o and matches re. Blue fails on the text and Reddish
        // on the owner; Red passing with re means the test expects the search to ignore case.
        for ((owner, title) in listOf("o" to "Red", "o" to "Blue", "x" to "Reddish")) seed("field_items", """{"field_id":"$me","owner_id":"$owner","title":"$title"}""")
        val items = (api<ITreeListApi>().getFieldList(me, "o", "re", 1) as JsonResponse).result.asJsonObject["items"].asJsonArray
        assertEquals(listOf("Red"), items.map { it.asJsonObject["title"].asString })
    }

    @Test
    fun orderApiFiltersByStatusAndCountsNewTasks() {
        seed("orders", """{"id":"$me-1","user_id":"$me","executor_id":"$me","status":{"code":"NEW"}}""")
        seed("orders", """{"id":"$me-2","user_id":"$me","status":{"code":"DONE"}}""")
        // Order 1 is NEW with me as executor and order 2 is DONE. Filtering by DONE returns only
        // order 2.
        assertEquals(listOf("$me-2"), (api<IOrderApi>().getOrders(1, listOf(StatusCode.DONE)) as OrderListResponse).result.items.map { it.id })
        // The new-task counter is expected to be 1, matching order 1, the only NEW order with an
        // executor.
        assertEquals(1, api<IOrderApi>().getNewTasksCounter())
    }

    @Test
    fun paymentApiListsAndRemovesMethods() {
        seed("payment_methods", """{"id":"$me","title":"Visa","user_id":"$me"}""")
        // A local function, so the list is fetched again after the removal rather than reused.
        fun titles() = (api<IPaymentApi>().loadMethods(null) as PaymentMethodsResponse).result.items.map { it.title }
        assertEquals(listOf("Visa"), titles())
        api<IPaymentApi>().removeMethod(me)
        assertEquals(listOf<String>(), titles())
    }

    @Test
    fun photoApiUploadsTheImageScaledDown() {
        // Registers png as image/png in Robolectric's MimeTypeMap, so the upload can find the
        // file's content type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "big.png")
        // A 3000 by 1500 PNG, wider than 2000 pixels, so any scaling down shows in the width.
        file.outputStream().use { Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val api = api<IPhotoApi>()
        val bytes = URL(api.getImageLink((api.uploadImage(file) as ImageResponse).result.id)).readBytes()
        // The image read back through its link is expected to be 2000 pixels wide, down from 3000.
        assertEquals(2000, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // The same bytes under a file name containing a space; this upload is expected to be
        // refused as UNSUPPORTED_IMAGE_CONTENT_TYPE.
        val spaced = File(file.parentFile, "my scan.png").apply { writeBytes(file.readBytes()) }
        assertEquals(UNSUPPORTED_IMAGE_CONTENT_TYPE, (api.uploadImage(spaced) as ErrorResponse).error)
    }

    @Test
    fun placesApiSortsTheNearestPlaces() {
        place("a", -50.0)
        place("b", -50.1)
        // Place a is at -50.0 and b at -50.1. Seen from -50.1, b is at distance 0 and comes first.
        assertEquals(listOf("$me-b", "$me-a"), ids(api<IPlacesApi>().getNearestPlacesWithGeo(-50.1, 10.0, 0)))
    }

    @Test
    fun productsApiStopsSelling() {
        seed("products", """{"id":"$me-p","provider_id":"$me"}""")
        api<IProductsApi>().stopSelling("$me-p")
        // After stopSelling, loadProducts is expected to report the seller's single product as
        // stopped.
        assertTrue((api<IProductsApi>().loadProducts(me) as ProductsResponse).result.items.single().stopped())
    }

    @Test
    fun profileApiSavesTheUserAndFollows() {
        seed("users", """{"id":"$me-b"}""")
        val api = api<IProfileApi>()
        // Saving the profile is expected to also update the user kept in prefs.
        api.saveUserSelf(SaveProfileRequest("Ann Lee", null, null, null))
        assertEquals("Ann Lee", prefs.user!!.fullName)
        api.subscribe("$me-b")
        // After me subscribes to me-b, the subscribers of me-b are expected to be only me.
        assertEquals(listOf(me), (api.getSubscribers("$me-b", 1) as ParticipantsResponse).result.items.map { it.user.id })
    }

    @Test
    fun providersApiFindsProvidersInTheBox() {
        seed("categories", """{"id":"$me"}""")
        // Three providers in category me, all at longitude 10: pizza and sushi at latitude 55.75,
        // pizza2 at 56.5.
        for ((id, lat) in listOf("pizza" to 55.75, "sushi" to 55.75, "pizza2" to 56.5)) place(id, lat, ""","type":{"code":"provider"},"category_id":"$me","with_delivery":true""")
        // The box from 9.0, 55.7 to 11.0, 55.8 contains longitude 10 and latitude 55.75. Sushi
        // fails the text pizza and pizza2 lies outside the box, which leaves only pizza.
        assertEquals(listOf("$me-pizza"), ids(api<IProvidersApi>().getProvidersInBox(me, "pizza", 9.0, 55.7, 11.0, 55.8)))
    }

    @Test
    fun regApiSignsInWithTheSentCode() {
        // The last three characters of me make the number differ per test, since the backend
        // stores codes by number.
        val phone = PhoneNumber("+7 (900) ${me.takeLast(3)}-45-67")
        api<IRegApi>().sendCode(AuthType.SMS, phone)
        // Reads back the code the backend stored for this number, in place of receiving it by SMS.
        val code = backend.get("codes", phone.getNumber())!!["code"].asString
        prefs.ACCESS_TOKEN = (api<IRegApi>().auth(phone, code) as JsonResponse).result.asJsonObject["access_token"].asString
        // A user signed in this way is expected to have its phone number as its full name.
        assertEquals(phone.getNumber(), (api<IProfileApi>().getUserSelf() as ProfileResponse).result.fullName)
    }

    @Test
    fun servicesApiNamesThePlaceWhereTheUserIs() {
        place("town", -60.0)
        place("village", -61.0)
        // With only the last position set, at -60, the name is town.
        prefs.LAST_POSITION = Position(-60.0, 10.0)
        assertEquals("town", (api<IServicesApi>().getGeoName() as GeoNameResponse).result.name)
        // Once a current place at -61 is also set, it takes precedence and the name becomes
        // village.
        prefs.CURRENT_PLACE = here(-61.0)
        assertEquals("village", (api<IServicesApi>().getGeoName() as GeoNameResponse).result.name)
    }
}

class ApiRulesTest : BackendTest() {

    @Test
    fun execTurnsFailuresIntoErrorCodes() {
        // A wrong code comes back as a ValidationErrorResponse carrying the server's message.
        assertEquals("wrong code", (api<IRegApi>().auth(PhoneNumber("+1"), "0") as ValidationErrorResponse).error.message)
        val missing = api<IFeedApi>().getPost("$me-none") as ErrorResponse
        // A missing record gives a plain ErrorResponse, not a validation one, and its message
        // names the collection and the id.
        assertFalse(missing is ValidationErrorResponse)
        assertEquals("posts $me-none not found", missing.error.message)
        // Without a token, the call maps to AUTH_ERROR.
        prefs.ACCESS_TOKEN = null
        assertEquals(AUTH_ERROR, (api<IProfileApi>().getUserSelf() as ErrorResponse).error)
        // Port 1 on the loopback address is expected to have no listener, so the request fails to
        // connect and exec maps the failure to NO_CONNECTION.
        val deadService = Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(GsonConverterFactory.create()).build().create(CrabApiService::class.java)
        // An empty anonymous subclass of BaseCrabApi gives access to exec for this service, which
        // is built outside Kodein.
        assertEquals(NO_CONNECTION, (object : BaseCrabApi() {}.exec(deadService.getUserSelf()) as ErrorResponse).error)
    }

    @Test
    fun interceptorSendsThePlaceBeforeThePosition() {
        place("x", -70.0)
        place("y", -71.0)
        prefs.LAST_POSITION = Position(-70.0, 10.0)
        // Place x is at -70 and y at -71. The last position at -70 puts x first.
        assertEquals(listOf("$me-x", "$me-y"), ids(api<IPlacesApi>().getNearestPlaces(0)))
        prefs.CURRENT_PLACE = here(-71.0)
        // A current place at -71 then puts y first, so the place takes precedence over the
        // position.
        assertEquals(listOf("$me-y", "$me-x"), ids(api<IPlacesApi>().getNearestPlaces(0)))
    }

    @Test
    fun startCardPaymentChecksExpiryThenNumberThenSendsTheCryptogram() {
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        // put returns the stored order. The test later reads payment from that same object, so it
        // expects the backend to write the payment into it.
        val order = seed("orders", """{"id":"$me"}""")
        // The public key is sent as Base64 of its X.509 encoding, with no line breaks.
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        fun pay(number: String, expiry: String) = api<IOrderApi>().startCardPayment(Card(number, expiry, "123", null), me, key, false, PayType.PAY)
        // The expired date 01/20 is reported even with the short number 4242, so expiry is checked
        // before the number.
        assertEquals(App.mContext.getString(R.string.invalid_expire_date), (pay("4242", "01/20") as ErrorResponse).error.message)
        // With a valid expiry, a number that differs from the accepted one only in its last digit
        // fails as invalid_card_number.
        assertEquals(App.mContext.getString(R.string.invalid_card_number), (pay("4242 4242 4242 4241", "12/40") as ErrorResponse).error.message)
        pay("4242 4242 4242 4242", "12/40")
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        val cryptogram = Base64.decode(order.getAsJsonObject("payment")["cryptogram"].asString, Base64.NO_WRAP)
        // The decrypted text joins the digits without spaces, the expiry as MMYY (12/40 becomes
        // 1240) and the CVC, separated by @.
        assertEquals("4242424242424242@1240@123", String(cipher.doFinal(cryptogram)))
        // The current month counts as a valid expiry; month 13 does not.
        assertTrue(CardEncryptor.isExpiryValid(SimpleDateFormat("MM/yy").format(Date())))
        assertFalse(CardEncryptor.isExpiryValid("13/40"))
    }

    @Test
    fun neighborsLeaveOutTheUserAndCategoriesTheInactiveOnes() {
        seed("users", """{"id":"$me-a"}""")
        seed("communities", """{"id":"$me"}""")
        // Both me and me-a are confirmed members of community me.
        for (user in listOf(me, "$me-a")) seed("memberships", """{"id":"$me:$user","community_id":"$me","user_id":"$user","status":"confirmed"}""")
        val neighbors = (api<ICommunityApi>().getNeighbors(me) as NeighborsResponse).result
        // The neighbor list leaves out me and holds only me-a, yet count is expected to be 2,
        // counting both members.
        assertEquals(listOf("$me-a", 2), neighbors.list.map { it.id } + neighbors.count)
        seed("categories", """{"id":"$me-on"}""")
        seed("categories", """{"id":"$me-off","active":false}""")
        // A category with no active field is listed; one with active false is not.
        val categories = (api<IServicesApi>().getProviderCategories() as ProviderCategoriesResponse).result.items.map { it.id }
        assertEquals(listOf("$me-on"), categories.filter { it.startsWith(me) })
    }
}
