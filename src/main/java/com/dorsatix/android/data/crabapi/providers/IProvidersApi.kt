/*
 * Declares the provider lookups: by place with a limit, by id, a provider's basket, a category
 * list filtered by preorder, delivery and search and paged by number or cursor, and those inside a
 * box.
 */
package com.dorsatix.android.data.crabapi.providers

import com.dorsatix.android.data.crabapi.response.BaseResponse

interface IProvidersApi {
    fun getPlaceProviders(placeId: String, limit: Int): BaseResponse
    fun getProviderBasket(providerId: String): BaseResponse
    fun getProviderById(providerId: String): BaseResponse
    fun getProviders(categoryId: String, preorder: Boolean, delivery: Boolean, nextCursor: String?, search: String?, page: Int): BaseResponse
    fun getProvidersInBox(categoryId: String, search: String?, x1: Double, y1: Double, x2: Double, y2: Double): BaseResponse
}
