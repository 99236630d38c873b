/*
 * Builds a Retrofit service over an OkHttp client that adds the app's headers, and runs every call
 * through exec. exec turns HTTP results and network failures into one BaseResponse type.
 * Subclasses build a Call on service and hand it to exec, which runs it synchronously on the
 * calling thread.
 */
package com.dorsatix.android.data.crabapi

import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.response.OkResponse
import com.dorsatix.android.data.crabapi.response.ValidationErrorResponse
import com.google.gson.Gson
import config.BuildFlags
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

abstract class BaseCrabApi {

    companion object {
        /**
         * Retrofit requires the base URL to end with "/", so keep the trailing slash on both
         * values. The system properties dorsatix.api_url and dorsatix.site_url point them elsewhere.
         */
        val API_URL = System.getProperty("dorsatix.api_url") ?: if (BuildFlags.devdebug) "https://api.staging.example/" else "https://api.production.example/"
        val SITE_URL: String = System.getProperty("dorsatix.site_url") ?: if (BuildFlags.devdebug) "https://staging.example" else "https://production.example"
    }

    /**
     * Set once in init. Each subclass instance builds its own OkHttpClient and so has its own
     * connection pool.
     */
    internal val service: CrabApiService

    init {
        val client = OkHttpClient.Builder().apply {
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(20, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            addInterceptor(DorsatixInterceptor())
            // Limits the client to HTTP/1.1, so HTTP/2 is never negotiated.
            protocols(listOf(Protocol.HTTP_1_1))
        }

        service = Retrofit.Builder()
                .baseUrl(API_URL)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CrabApiService::class.java)
    }

    /**
     * Blocks until the response arrives, so it must not be called on the Android main thread.
     */
    internal fun <T : BaseResponse> exec(call: Call<T>): BaseResponse {
        try {
            val response = call.execute()
            return when {
                // The 401 check comes first, so an unauthorized reply maps to AUTH_ERROR even when
                // it has a parsed body.
                response.code() == 401 -> ErrorResponse(ErrorResponse.Code.AUTH_ERROR)
                response.body() != null -> response.body()!!
                // A 2xx reply with an empty body, such as 204, becomes a plain OkResponse.
                response.isSuccessful -> OkResponse()
                // Reached only for non-2xx replies without a converted body. The top-level message
                // is copied into the nested error, and the UNKNOWN_ERROR text is used when the
                // message is absent.
                response.code() == 422 -> {
                    val validationErrorResponse = Gson().fromJson(response.errorBody()!!.string(), ValidationErrorResponse::class.java)
                    validationErrorResponse.error.message = validationErrorResponse.message ?: ErrorResponse.Code.UNKNOWN_ERROR.message
                    validationErrorResponse
                }
                response.errorBody() != null -> {
                    try {
                        val errorResponse: ErrorResponse = Gson().fromJson(response.errorBody()!!.string(), ErrorResponse::class.java)
                        errorResponse.error.message = errorResponse.message ?: ErrorResponse.Code.UNKNOWN_ERROR.message
                        errorResponse
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ErrorResponse(ErrorResponse.Code.UNKNOWN_ERROR)
                    }
                }
                else -> ErrorResponse(ErrorResponse.Code.UNKNOWN_ERROR)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // UnknownHostException is itself an IOException, so timeouts, DNS misses and dropped
            // connections all yield NO_CONNECTION. Every other exception is rethrown to the
            // caller.
            return when (e) {
                is IOException, is UnknownHostException -> ErrorResponse(ErrorResponse.Code.NO_CONNECTION)
                else -> throw e
            }
        }
    }

}
