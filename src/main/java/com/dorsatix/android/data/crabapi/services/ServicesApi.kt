package com.dorsatix.android.data.crabapi.services

import com.dorsatix.android.data.FlavorConfig
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse

class ServicesApi : BaseCrabApi(), IServicesApi {
    override fun getCategory(categoryId: String) = exec(service.getCategoryById(categoryId))
    override fun getGeoName(): BaseResponse = TODO("not implemented")

    /**
     * Only a ProviderCategoriesResponse is filtered. Error responses pass through unchanged.
     */
    override fun getProviderCategories(): BaseResponse {
        val response = exec(service.getProviderCategories())
        if (response is ProviderCategoriesResponse) {
            response.result.items
                .filter { serviceCategory -> FlavorConfig.filterServiceCategoryDone(serviceCategory) }
                .apply {
                    // filter has already built a new list, so clearing the source here does not
                    // empty it.
                    response.result.items.clear()
                    response.result.items.addAll(this)
                }
        }
        return response
    }
}
