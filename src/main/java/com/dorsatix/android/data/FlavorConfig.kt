package com.dorsatix.android.data

import com.dorsatix.android.data.crabapi.services.ProviderCategory
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock

/**
 * Values of the build flavor: the API key header, the place used when none is chosen (none in
 * this flavor) and which service categories are shown.
 */
object FlavorConfig {
    val X_DORSATIX_API_KEY: String = System.getProperty("dorsatix.api_key") ?: ""
    val DEFAULT_LOCATION: GeoCodeMock? = null

    fun filterServiceCategoryDone(category: ProviderCategory) = category.isActive
}
