/*
 * Checks Day.getWorkString: intervals are joined by newlines as start - end, any 00:00 to 24:00
 * interval makes the day Around the clock, and null gives " - ".
 */
package com.dorsatix.android.data.crabapi.community.schedule

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DayTest {
    @Test
    fun workStringRules() {
        assertEquals("09:00 - 13:00\n14:00 - 18:00", Day(listOf(Work("09:00", "13:00"), Work("14:00", "18:00"))).getWorkString())
        assertEquals("Around the clock", Day(listOf(Work("00:00", "24:00"), Work("09:00", "18:00"))).getWorkString())
        assertEquals(" - ", Day(null).getWorkString())
    }
}
