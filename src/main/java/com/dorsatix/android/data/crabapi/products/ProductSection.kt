package com.dorsatix.android.data.crabapi.products

import com.google.gson.annotations.SerializedName

/** A section of a provider's catalogue; sections nest through [parentId]. */
class ProductSection(
    @SerializedName("id") val id: String,
    @SerializedName("parent_id") val parentId: String?,
    @SerializedName("title") val originalTitle: String
) {
    @Transient
    private var titlePrefix: String? = null

    @Transient
    private var rootId: String? = null

    val title: String get() = (titlePrefix ?: "") + originalTitle

    /** The id of the topmost ancestor section; the section's own id until set. */
    var rootParentId: String
        get() = rootId ?: id
        set(value) {
            rootId = value
        }

    fun prependTitle(prefix: String) {
        titlePrefix = prefix + (titlePrefix ?: "")
    }
}
