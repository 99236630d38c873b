package com.dorsatix.android.data.crabapi.products

import com.google.gson.annotations.SerializedName

/** A product of a provider's catalogue; a weighted one is sold by the kg. */
class Product(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String?,
    @SerializedName("icon_id") val iconId: String?,
    @SerializedName("section_id") val sectionId: String,
    @SerializedName("currency_short_title") val currencyShortTitle: String?,
    @SerializedName("price") val price: Float,
    @SerializedName("price_promo") val pricePromo: Float?,
    @SerializedName("price_fixed") val priceFixed: Boolean?,
    @SerializedName("has_accessories") val hasAccessories: Boolean,
    @SerializedName("weighted") val weighted: Boolean,
    @SerializedName("sale_contract") val saleContract: String?,
    @SerializedName("stop_list") val stopList: Boolean
) {
    /** True while a request about this product (stop or start selling) runs. */
    @Transient
    var loadingState: Boolean = false

    fun stopped() = stopList

    fun isLoadingState() = loadingState

    fun getProductPrice(promo: Boolean): Float = if (promo) pricePromo ?: price else price
}
