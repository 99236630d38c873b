/*
 * Gson shape of one page: the items plus meta.total_count. The class has a no-argument
 * constructor, so a reply without these keys still gives an empty list and a count of 0.
 */
package com.dorsatix.android.data.crabapi.pagination

import com.google.gson.annotations.SerializedName

class PaginationResult<T> {
    @SerializedName("items")
    val items: MutableList<T> = mutableListOf()
    @SerializedName("meta")
    var meta: Meta = Meta()

    class Meta(@SerializedName("total_count") val totalCount: Int = 0)
}
