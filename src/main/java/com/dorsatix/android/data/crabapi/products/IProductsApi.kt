/*
 * Declares the catalogue calls for a provider: its sections, products and accessories, turning a
 * product's selling off or on, and ordering a basket.
 */
package com.dorsatix.android.data.crabapi.products

import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.google.gson.annotations.SerializedName

interface IProductsApi {
    fun loadSections(providerId: String): BaseResponse
    fun loadProducts(providerId: String): BaseResponse
    fun loadProductAccessories(productId: String): BaseResponse
    /**
     * The basket service id says where the order goes. The request maps each product id to a Float
     * quantity, so a weighted product can take a fraction such as 0.5.
     */
    fun createOrder(basketServiceId: String, request: CreateProductOrderRequest): BaseResponse
    fun stopSelling(productId: String): BaseResponse
    fun startSelling(productId: String): BaseResponse
}

/**
 * Products and sections both come as a PaginationResult page.
 */
class ProductsResponse : DataResponse<PaginationResult<Product>>()

class ProductSectionsResponse : DataResponse<PaginationResult<ProductSection>>()

/** Each product id with its quantity (kg for weighted products). */
class CreateProductOrderRequest(@SerializedName("products") val products: Map<String, Float>)
