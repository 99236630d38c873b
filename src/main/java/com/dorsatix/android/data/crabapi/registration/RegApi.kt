/*
 * Sends a verification code to a phone number, then exchanges the number and code for
 * authorization, both through exec.
 */
package com.dorsatix.android.data.crabapi.registration

import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.model.PhoneNumber
import auth.AuthType

class RegApi : BaseCrabApi(), IRegApi {
    /**
     * One request holding only the getNumber value goes to either the SMS endpoint or the call
     * endpoint, chosen by auth type.
     */
    override fun sendCode(authType: AuthType, phoneNumber: PhoneNumber): BaseResponse {
        val request = SendCodeRequest(phoneNumber = phoneNumber.getNumber())

        return exec(
            when (authType) {
                AuthType.SMS -> {
                    service.sendCode(request)
                }
                AuthType.CALL -> {
                    service.sendCodeCall(request)
                }
            }
        )
    }

    override fun auth(phoneNumber: PhoneNumber, code: String) = exec(
        service.auth(
            request = AuthRequest(
                phoneNumber = phoneNumber.getNumber(),
                code = code
            )
        )
    )
}
