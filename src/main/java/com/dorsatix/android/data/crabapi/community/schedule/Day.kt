/*
 * Turns a day's list of working intervals into display text, one "from - to" line per interval.
 */
package com.dorsatix.android.data.crabapi.community.schedule

import com.dorsatix.android.App
import com.dorsatix.android.district.R

class Day(private val work: List<Work>?) {
    fun getWorkString(): String {
        val list = work ?: listOf(Work("",""))
        // Only the first interval is checked: if it runs 00:00 to 24:00, the around-the-clock
        // string is returned and any later intervals are not shown.
        return if (list.firstOrNull()?.from == "00:00" && list.firstOrNull()?.to == "24:00") {
            App.mContext.getString(R.string.around_the_clock)
        } else list.joinToString(separator = "\n", transform = { "${it.from} - ${it.to}" })
    }
}
