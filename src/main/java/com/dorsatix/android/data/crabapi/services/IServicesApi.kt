/*
 * Declares the service catalogue calls: one category, all provider categories and the geo name.
 * Also holds the reply shapes for categories, a geo name and neighbours, and a category tag.
 */
package com.dorsatix.android.data.crabapi.services

import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.dorsatix.android.data.model.profile.Profile
import com.google.gson.annotations.SerializedName

interface IServicesApi {
    fun getCategory(categoryId: String): BaseResponse
    fun getGeoName(): BaseResponse
    fun getProviderCategories(): BaseResponse
}

class ProviderCategoriesResponse : DataResponse<PaginationResult<ProviderCategory>>()

class ProviderCategoryResponse : DataResponse<ProviderCategory>()

class GeoNameResponse : DataResponse<GeoNameResponse.GeoName>() {
    class GeoName(@SerializedName("name") val name: String)
}

class NeighborsResponse : DataResponse<NeighborsResponse.NeighborsResult>() {
    /**
     * These fields have no SerializedName, so under Gson's default naming the keys "list" and
     * "count" come from the field names.
     */
    class NeighborsResult(val list: List<Profile>, val count: Int)
}

class CategoryTag(@SerializedName("id") val id: String, @SerializedName("title") val title: String)
