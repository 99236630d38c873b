/*
 * Declares sign-in by phone: first send a code, then authenticate with the phone number and that
 * code. The request bodies below take the number as a plain String, the form that
 * PhoneNumber.getNumber() returns.
 */
package com.dorsatix.android.data.crabapi.registration

import auth.AuthType
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.model.PhoneNumber
import com.google.gson.annotations.SerializedName

interface IRegApi {
    fun sendCode(authType: AuthType, phoneNumber: PhoneNumber): BaseResponse
    fun auth(phoneNumber: PhoneNumber, code: String): BaseResponse
}

class SendCodeRequest(@SerializedName("phone_number") val phoneNumber: String)

class AuthRequest(@SerializedName("phone_number") val phoneNumber: String, @SerializedName("code") val code: String)
