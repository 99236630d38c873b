/*
 * Wraps the service-layer calls for providers, their offers, service details and service orders.
 * Each request goes through exec, inherited from BaseCrabApi, and the resulting BaseResponse is
 * returned to the caller.
 */
package com.dorsatix.android.data.crabapi.communityservices

import com.dorsatix.android.data.analytics.Crabalytics
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.OkResponse

class CommunityServicesApi : BaseCrabApi(), ICommunityServicesApi {
    override fun getProviderWithOffer(providerId: String): BaseResponse {
        return exec(service.getProviderWithOffer(providerId))
    }

    override fun getServiceDetails(serviceId: String): BaseResponse {
        return exec(service.getServiceDetails(serviceId))
    }

    /**
     * type may be null and is passed on as is, along with the integer location.
     */
    override fun getServicesLevel(providerId: String, type: String?, location: Int): BaseResponse {
        return exec(service.getPlaceProviderServices(providerId, type, location))
    }

    /**
     * fieldsMap is wrapped in a CreateServiceOrderRequest for the given serviceId.
     */
    override fun submitServiceOrder(serviceId: String, fieldsMap: Map<String, Any>): BaseResponse {
        val response = exec(service.createServiceOrder(serviceId, CreateServiceOrderRequest(fieldsMap)))
        // Only an OkResponse result sends the analytics profile update, the pair ORDERS_COUNT to
        // 1. Any other response is returned without an analytics call.
        if (response is OkResponse) {
            Crabalytics.updateProfileFields(Crabalytics.ProfileAttr.ORDERS_COUNT to 1)
        }
        return response
    }
}
