package com.dorsatix.android.data.crabapi

import android.util.Base64
import cardcrypto.CardEncryptor
import com.cocoahero.android.geojson.Position
import com.dorsatix.android.data.crabapi.community.ICommunityApi
import com.dorsatix.android.data.crabapi.orders.IOrderApi
import com.dorsatix.android.data.crabapi.orders.OrderResponse
import com.dorsatix.android.data.crabapi.payment.Card
import com.dorsatix.android.data.crabapi.payment.PayType
import com.dorsatix.android.data.crabapi.profile.IProfileApi
import com.dorsatix.android.data.crabapi.profile.SaveProfileRequest
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.response.ValidationErrorResponse
import com.dorsatix.android.data.crabapi.services.IServicesApi
import com.dorsatix.android.data.crabapi.services.NeighborsResponse
import com.dorsatix.android.data.crabapi.services.ProviderCategoriesResponse
import com.dorsatix.android.data.crabapi.feed.IFeedApi
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.district.R
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.crypto.Cipher

class ApiRulesTest : BackendTest() {

    @Test
    fun execTurnsFailuresIntoErrorCodes() {
        val profileApi = api<IProfileApi>()
        val invalid = profileApi.saveUserSelf(SaveProfileRequest(null, null, null, "06.05.1990")) as ValidationErrorResponse
        assertEquals("birth_date is not yyyy-MM-dd", invalid.error.message)
        val missing = api<IFeedApi>().getPost("$me-none") as ErrorResponse
        assertFalse(missing is ValidationErrorResponse)
        assertEquals("posts $me-none not found", missing.error.message)

        prefs.ACCESS_TOKEN = null
        assertEquals(ErrorResponse.Code.AUTH_ERROR, (profileApi.getUserSelf() as ErrorResponse).error)

        val closedPort = ServerSocket(0).use { it.localPort }
        val deadService = Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/").addConverterFactory(GsonConverterFactory.create())
            .build().create(CrabApiService::class.java)
        val noConnection = object : BaseCrabApi() {}.exec(deadService.getUserSelf()) as ErrorResponse
        assertEquals(ErrorResponse.Code.NO_CONNECTION, noConnection.error)
    }

    private fun headersSent(): Headers {
        var sent: Headers? = null
        val client = OkHttpClient.Builder().addInterceptor(DorsatixInterceptor()).addInterceptor { chain ->
            sent = chain.request().headers
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("").body("".toResponseBody()).build()
        }.build()
        client.newCall(Request.Builder().url("http://127.0.0.1/").build()).execute().close()
        return sent!!
    }

    @Test
    fun interceptorSendsTheTokenAndThePlaceBeforeThePosition() {
        prefs.LAST_POSITION = Position(1.5, 2.5)
        prefs.CURRENT_PLACE = GeoCodeMock("Home", 10.0, 20.0, false, null, null)
        var headers = headersSent()
        assertEquals("Bearer ${prefs.ACCESS_TOKEN}", headers["Authorization"])
        assertEquals(listOf("10.0", "20.0"), listOf(headers["X-Dorsatix-Latitude"], headers["X-Dorsatix-Longitude"]))

        prefs.ACCESS_TOKEN = null
        prefs.CURRENT_PLACE = null
        headers = headersSent()
        assertNull(headers["Authorization"])
        assertEquals(listOf("1.5", "2.5"), listOf(headers["X-Dorsatix-Latitude"], headers["X-Dorsatix-Longitude"]))
    }

    @Test
    fun startCardPaymentChecksExpiryThenNumberThenSendsTheCryptogram() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val order = seed("orders", """{"id":"$me-o","user_id":"$me","status":{"code":"NEW"}}""")
        val api = api<IOrderApi>()
        fun pay(number: String, expiry: String) = api.startCardPayment(Card(number, expiry, "123", "ANN LEE"), "$me-o", publicKey, false, PayType.PAY)
        val context = RuntimeEnvironment.getApplication()

        assertEquals(context.getString(R.string.invalid_expire_date), (pay("4242", "01/20") as ErrorResponse).error.message)
        assertEquals(context.getString(R.string.invalid_card_number), (pay("4242 4242 4242 4241", "12/40") as ErrorResponse).error.message)
        assertNull(order["payment"])

        assertTrue(pay("4242 4242 4242 4242", "12/40") is OrderResponse)
        val payment = order.getAsJsonObject("payment")
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        assertEquals("4242424242424242@1240@123", String(cipher.doFinal(Base64.decode(payment["cryptogram"].asString, Base64.NO_WRAP))))
        assertEquals("ANN LEE", payment["cardHolder"].asString)
    }

    @Test
    fun cardEncryptorChecksExpiryMonthsAndLuhn() {
        val format = SimpleDateFormat("MM/yy", Locale.US)
        val now = Calendar.getInstance()
        assertTrue(CardEncryptor.isExpiryValid(format.format(now.time)))
        assertFalse(CardEncryptor.isExpiryValid(format.format(now.apply { add(Calendar.MONTH, -1) }.time)))
        assertFalse(CardEncryptor.isExpiryValid("13/40"))
        assertTrue(CardEncryptor.isNumberValid("4111 1111 1111 1111"))
        assertFalse(CardEncryptor.isNumberValid("4111 1111 1111 1112"))
    }

    @Test
    fun responseMappingsDropTheUserAndInactiveCategories() {
        seed("communities", """{"id":"$me-c","title":"House"}""")
        for (user in listOf(me, "$me-a", "$me-b")) {
            seed("users", """{"id":"$user","full_name":"$user"}""")
            seed("memberships", """{"id":"$me-c:$user","community_id":"$me-c","user_id":"$user","status":"confirmed"}""")
        }
        val neighbors = (api<ICommunityApi>().getNeighbors("$me-c") as NeighborsResponse).result
        assertEquals(listOf("$me-a", "$me-b"), neighbors.list.map { it.id })
        assertEquals(3, neighbors.count)

        seed("categories", """{"id":"$me-on","title":"On","with_preorder":false,"with_delivery":true,"tags":[]}""")
        seed("categories", """{"id":"$me-off","title":"Off","active":false,"with_preorder":false,"with_delivery":true,"tags":[]}""")
        val categories = (api<IServicesApi>().getProviderCategories() as ProviderCategoriesResponse).result.items.map { it.id }
        assertTrue("$me-on" in categories)
        assertFalse("$me-off" in categories)
    }
}
