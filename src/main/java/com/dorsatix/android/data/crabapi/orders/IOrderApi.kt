/*
 * Declares the order calls: paying by card cryptogram, by saved card or after a 3-D Secure step,
 * adding cards, reading, rating and acting on orders, and listing orders and tasks filtered by
 * status.
 */
package com.dorsatix.android.data.crabapi.orders

import com.dorsatix.android.data.crabapi.payment.Card
import com.dorsatix.android.data.crabapi.payment.PayType
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.model.order.Order

interface IOrderApi {
    /**
     * The one call here that returns a bare count rather than a BaseResponse.
     */
    fun getNewTasksCounter(): Int
    /**
     * cardHolder and needSave may be null here, while addCard requires needSave.
     */
    fun payOrder(orderId: String, cryptogram: String, cardHolder: String?, needSave: Boolean?): BaseResponse
    fun payOrderByCardId(orderId: String, cardId: String): BaseResponse
    /**
     * The post3ds calls take the transaction id and paRes from a 3-D Secure step, so they follow a
     * payment or card addition that asked for one.
     */
    fun payOrderPost3ds(orderId: String, transactionId: String, paRes: String, needSave: Boolean): BaseResponse
    fun addCardPost3ds(orderId: String, transactionId: String, paRes: String, needSave: Boolean): BaseResponse
    fun addCard(orderId: String, cryptogram: String, cardHolder: String?, needSave: Boolean): BaseResponse
    fun loadOrderInfo(orderId: String): BaseResponse
    fun loadOrderDetails(orderId: String): BaseResponse
    fun rateOrder(orderId: String, rating: Int, comment: String?): BaseResponse
    /**
     * payType picks one of the two PayType values, PAY or ADD_CARD; cloudPK is a key the caller
     * passes in.
     */
    fun startCardPayment(card: Card, orderId: String, cloudPK: String, needSave: Boolean, payType: PayType): BaseResponse
    fun getOrders(page: Int, statuses: List<Order.Status.StatusCode>): BaseResponse
    fun getTasks(page: Int, statuses: List<Order.Status.StatusCode>): BaseResponse
    fun submitAction(orderId: String, action: String, fields: Map<String, Any?>): BaseResponse
}
