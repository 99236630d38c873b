package com.dorsatix.android.layers

import android.widget.EditText
import android.widget.TextView
import com.dorsatix.android.district.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinLockActivityTest {
    private fun open() = Robolectric.buildActivity(PinLockActivity::class.java).setup().get()

    private fun PinLockActivity.type(pin: String) = findViewById<EditText>(R.id.pin_input).setText(pin)

    private fun PinLockActivity.title() = findViewById<TextView>(R.id.pin_title).text.toString()

    @Test
    fun firstEntrySetsThePinUpThenOnlyItUnlocks() {
        open().apply {
            type("1234")
            type("4321")
            assertEquals(getString(R.string.pin_wrong), title())
            type("1234")
            assertEquals(getString(R.string.pin_confirm), title())
            type("1234")
            assertTrue(isFinishing)
        }
        open().apply {
            type("9999")
            assertEquals(getString(R.string.pin_wrong), title())
            assertFalse(isFinishing)
            type("1234")
            assertTrue(isFinishing)
        }
    }

    @Test
    fun changeNeedsTheCurrentPin() {
        open().apply { type("1234"); type("1234") }
        open().apply {
            findViewById<TextView>(R.id.pin_change).performClick()
            type("0000")
            assertEquals(getString(R.string.pin_wrong), title())
            findViewById<TextView>(R.id.pin_change).performClick()
            type("1234")
            type("5678")
            assertTrue(isFinishing)
        }
        open().apply {
            type("1234")
            assertFalse(isFinishing)
            type("5678")
            assertTrue(isFinishing)
        }
    }
}
