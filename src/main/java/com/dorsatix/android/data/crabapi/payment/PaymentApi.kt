/*
 * Deletes a stored payment method by its id and loads the methods, with an optional filter; each
 * is a single exec call on the service.
 */
package com.dorsatix.android.data.crabapi.payment

import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.response.BaseResponse

class PaymentApi : BaseCrabApi(), IPaymentApi {

    override fun removeMethod(methodId: String): BaseResponse = exec(service.deleteCard(methodId))

    override fun loadMethods(filter: String?) = exec(service.getPaymentMethods(filter))

}
