/*
 * Adds identification, auth, location and timezone headers to each outgoing request, then passes
 * it down the chain. The token and position are read from prefs at request time, so a change
 * applies to the very next call.
 */
package com.dorsatix.android.data.crabapi

import android.os.Build
import com.dorsatix.android.App
import com.dorsatix.android.data.FlavorConfig
import com.dorsatix.android.data.localstorage.IPrefs
import okhttp3.Interceptor
import okhttp3.Response
import org.kodein.di.generic.instance
import java.io.IOException
import java.util.TimeZone

class DorsatixInterceptor : Interceptor {

    private val prefs: IPrefs by App.kodein.instance()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        // header replaces any existing value, while the addHeader calls below append.
        request.header("User-Agent", userAgent)
        request.header("X-Dorsatix-Apikey", FlavorConfig.X_DORSATIX_API_KEY)
        // With no stored token, no Authorization header is sent.
        prefs.ACCESS_TOKEN?.let {
            request.header("Authorization", "Bearer $it")
        }
        // The current place wins. The last position is used only when no current place is stored,
        // and with neither, no coordinate headers are sent.
        prefs.CURRENT_PLACE?.let {
            request.addHeader("X-Dorsatix-Latitude", it.latitude.toString())
            request.addHeader("X-Dorsatix-Longitude", it.longitude.toString())
        } ?: run {
            prefs.LAST_POSITION?.let { pos ->
                request.addHeader("X-Dorsatix-Latitude", pos.latitude.toString())
                request.addHeader("X-Dorsatix-Longitude", pos.longitude.toString())
            }
        }
        request.addHeader("Accept", "application/json; version=3.3")
        request.addHeader("X-Dorsatix-Timezone", TimeZone.getDefault().id)
        return chain.proceed(request.build())
    }

    companion object {
        /**
         * Computed once, when the companion is first initialized.
         */
        val userAgent = "district; 3.00.34; ${Build.MANUFACTURER}; ${Build.MODEL}; ${Build.VERSION.RELEASE}"
    }
}
