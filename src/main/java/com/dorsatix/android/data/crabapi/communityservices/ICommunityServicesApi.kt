/*
 * Declares the calls for a provider's offer, its services and their details, and ordering a
 * service. The order goes as a map of field values, which CreateServiceOrderRequest wraps under
 * the "fields" key.
 */
package com.dorsatix.android.data.crabapi.communityservices

import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.google.gson.annotations.SerializedName

interface ICommunityServicesApi {
    fun getProviderWithOffer(providerId: String): BaseResponse
    fun getServiceDetails(serviceId: String): BaseResponse
    fun getServicesLevel(providerId: String, type: String?, location: Int): BaseResponse
    fun submitServiceOrder(serviceId: String, fieldsMap: Map<String, Any>): BaseResponse
}

class CreateServiceOrderRequest(@SerializedName("fields") val fields: Map<String, Any>)
