package com.dorsatix.android.data.location.yandexapi

/** The geocoder: addresses matching what the user typed, found with the app's key. */
interface IGeoSuggestApi {
    fun suggest(apiKey: String, text: String): List<GeoCodeMock>
}
