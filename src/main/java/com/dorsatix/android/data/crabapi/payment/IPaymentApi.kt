/*
 * Declares listing and removing saved payment methods, and holds the card and pay-type shapes that
 * the order calls use.
 */
package com.dorsatix.android.data.crabapi.payment

import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.DataResponse

interface IPaymentApi {
    fun removeMethod(methodId: String): BaseResponse
    /**
     * filter is optional; PaymentMethodsResponse, declared below, types a page of PaymentMethod.
     */
    fun loadMethods(filter: String?): BaseResponse
}

class PaymentMethodsResponse : DataResponse<PaginationResult<PaymentMethod>>()

/** A card as the user typed it; monthYear is MM/YY. */
class Card(val num: String, val monthYear: String, val cvc: String, val holder: String?)

enum class PayType { PAY, ADD_CARD }
