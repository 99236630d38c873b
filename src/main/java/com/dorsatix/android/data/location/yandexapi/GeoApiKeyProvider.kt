/*
 * Supplies the geocoding suggestions API key from string resources when invoked as a function.
 */
package com.dorsatix.android.data.location.yandexapi

import com.dorsatix.android.App
import com.dorsatix.android.district.R

internal object GeoApiKeyProvider : () -> String {
    override fun invoke() = App.mContext.getString(R.string.yandex_suggestions_api_key)
}
