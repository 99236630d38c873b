/*
 * Lets list items report a view type; an implementer that does not override itemType reports 0.
 */
package com.dorsatix.android.data.crabapi.pagination

interface PaginationItem {
    val itemType: Int get() = 0
}
