/*
 * Wraps the product endpoints of the shared service, where each method passes a service call to
 * the inherited exec and returns its response. Only order creation adds work, updating an
 * analytics profile field after a successful order.
 */
package com.dorsatix.android.data.crabapi.products

import com.dorsatix.android.data.analytics.Crabalytics
import com.dorsatix.android.data.analytics.Crabalytics.ProfileAttr.ORDERS_COUNT
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.OkResponse

class ProductsApi : BaseCrabApi(), IProductsApi {

    override fun loadSections(providerId: String) = exec(service.getProductCategories(providerId))

    override fun loadProducts(providerId: String) = exec(service.getProducts(providerId))

    override fun loadProductAccessories(productId: String) = exec(service.getProductAccessories(productId))

    /**
     * The ORDERS_COUNT update runs only behind an OkResponse check, so an error response skips
     * analytics, and either response is returned unchanged.
     */
    override fun createOrder(basketServiceId: String, request: CreateProductOrderRequest): BaseResponse {
        return exec(service.createServiceOrder(basketServiceId, request))
                .alsoIf({it is OkResponse}) {Crabalytics.updateProfileFields(ORDERS_COUNT to 1)}
    }

    override fun stopSelling(productId: String) = exec(service.stopSellingProduct(productId))

    override fun startSelling(productId: String) = exec(service.startSellingProduct(productId))
}
