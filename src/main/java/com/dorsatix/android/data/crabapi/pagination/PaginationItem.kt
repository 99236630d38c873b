package com.dorsatix.android.data.crabapi.pagination

/**
 * An item of a paged list; itemType picks its layout.
 */
interface PaginationItem {
    val itemType: Int get() = 0
}
