/*
 * Service-level requests: a category by id, the place name for the user's current position, and
 * the provider category list narrowed by the flavour's filter. The position comes from preferences
 * and from the location service, both injected through Kodein.
 */
package com.dorsatix.android.data.crabapi.services

import com.cocoahero.android.geojson.Position
import com.dorsatix.android.App
import com.dorsatix.android.data.FlavorConfig
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.ILocationService
import org.kodein.di.generic.instance

class ServicesApi : BaseCrabApi(), IServicesApi {
    private val prefs: IPrefs by App.kodein.instance()
    private val locationService: ILocationService by App.kodein.instance()

    override fun getCategory(categoryId: String) = exec(service.getCategoryById(categoryId))

    /**
     * The name of the place at the saved current place, else at the cached device location;
     * GEO_DETERMINE_PROBLEM without a request when neither is known.
     */
    override fun getGeoName(): BaseResponse {
        // A saved current place wins over the cached device location; no new location fix is
        // requested.
        val position = prefs.CURRENT_PLACE?.run { Position(latitude, longitude) } ?: locationService.getCachedLocation()?.position
        return position?.run { exec(service.getGeoName(latitude, longitude)) } ?: ErrorResponse(ErrorResponse.Code.GEO_DETERMINE_PROBLEM)
    }

    override fun getProviderCategories(): BaseResponse {
        val response = exec(service.getProviderCategories())
        if (response is ProviderCategoriesResponse) {
            // Only a ProviderCategoriesResponse is filtered; any other response, such as an error,
            // is returned as is. filter copies the kept items first, so the original list can be
            // cleared and refilled in place on the same response object.
            response.result.items
                .filter { serviceCategory -> FlavorConfig.filterServiceCategoryDone(serviceCategory) }
                .apply {
                    response.result.items.clear()
                    response.result.items.addAll(this)
                }
        }
        return response
    }
}
