/*
 * Holds fixed settings: the API key is read once from a system property, no default location is
 * set, and a provider category passes the filter only when active.
 */
package com.dorsatix.android.data

import com.dorsatix.android.data.crabapi.services.ProviderCategory
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock

object FlavorConfig {
    val X_DORSATIX_API_KEY: String = System.getProperty("dorsatix.api_key") ?: ""
    val DEFAULT_LOCATION: GeoCodeMock? = null

    fun filterServiceCategoryDone(category: ProviderCategory) = category.isActive
}
