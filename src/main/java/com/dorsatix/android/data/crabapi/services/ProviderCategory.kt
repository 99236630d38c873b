/*
 * Gson-mapped provider category from the server, with fallbacks for fields the server may omit.
 */
package com.dorsatix.android.data.crabapi.services

import com.dorsatix.android.App
import com.dorsatix.android.district.R
import com.google.gson.annotations.SerializedName

class ProviderCategory(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("icon_id")
    val iconId: String?,
    @SerializedName("code")
    val code: String?,
    @SerializedName("active")
    private val active: Boolean?,
    @SerializedName("with_preorder")
    val withPreorder: Boolean,
    @SerializedName("with_delivery")
    val withDelivery: Boolean,
    @SerializedName("title_for_preorder")
    private val titleForPreorder: String?,
    @SerializedName("title_for_delivery")
    private val titleForDelivery: String?,
    @SerializedName("tags")
    val tags: List<CategoryTag>
) {
    /**
     * An absent active flag counts as active.
     */
    val isActive get() = active ?: true

    /**
     * Tab titles fall back to default app strings only when the server sends null; a blank string
     * is kept as given.
     */
    fun titleForDelivery() = titleForDelivery
        ?: App.mContext.getString(R.string.delivery_tab_default)

    fun titleForPreorder() = titleForPreorder
        ?: App.mContext.getString(R.string.preorder_tab_default)
}
