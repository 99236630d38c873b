/*
 * Forwards each provider query to the shared service and returns whatever exec from BaseCrabApi
 * yields. Both category listings call the same service method, each with different fixed
 * arguments.
 */
package com.dorsatix.android.data.crabapi.providers

import com.dorsatix.android.data.crabapi.BaseCrabApi

class ProvidersApi : BaseCrabApi(), IProvidersApi {
    override fun getPlaceProviders(placeId: String, limit: Int) = exec(service.getPlaceProviders(placeId, limit))
    override fun getProviderBasket(providerId: String) = exec(service.getProviderBasket(providerId))
    override fun getProviderById(providerId: String) = exec(service.getProviderWithDeliveryGeo(providerId))
    /**
     * The preorder and delivery flags are sent as true or null, never false, and the last argument
     * is always null.
     */
    override fun getProviders(
        categoryId: String,
        preorder: Boolean,
        delivery: Boolean,
        nextCursor: String?,
        search: String?,
        page: Int
    ) = exec(
        service.getCategoryProviders(
            categoryId,
            if (preorder) true else null,
            if (delivery) true else null,
            nextCursor,
            search,
            page,
            null
        )
    )

    /**
     * Box listing with delivery set, page 1 and 999 as the final argument; corners are joined as
     * y1,x1,y2,x2, so x1=1.0, y1=2.0, x2=3.0, y2=4.0 gives "2.0,1.0,4.0,3.0".
     */
    override fun getProvidersInBox(
        categoryId: String,
        search: String?,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double
    ) = exec(
        service.getCategoryProviders(
            categoryId,
            null,
            true,
            null,
            search,
            1,
            listOf(y1, x1, y2, x2).joinToString(","),
            999
        )
    )
}
