package com.dorsatix.android.data.model

/** A phone number as typed, e.g. "+7 (900) 123-45-67"; getNumber() gives "+79001234567". */
class PhoneNumber(private val text: String) {
    fun getNumber() = "+" + text.filter { it.isDigit() }
}
