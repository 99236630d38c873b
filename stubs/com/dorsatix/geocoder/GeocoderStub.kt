// Stand-in for the geocoding server (not reachable): it searches the addresses the run gives it.
package com.dorsatix.geocoder

import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.location.yandexapi.IGeoSuggestApi

/** Finds, among [addresses], those whose text holds every word typed. */
class GeocoderStub : IGeoSuggestApi {
    val addresses = mutableListOf<GeoCodeMock>()

    override fun suggest(apiKey: String, text: String): List<GeoCodeMock> {
        val words = text.trim().lowercase().split(Regex("\\s+"))
        return addresses.filter { address -> words.all { address.text.lowercase().contains(it) } }
    }
}
