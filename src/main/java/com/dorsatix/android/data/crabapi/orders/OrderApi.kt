/*
 * Sends order and payment requests through the inherited service and exec, and returns each result
 * as a BaseResponse. A card payment starts in startCardPayment, which checks and encrypts the card
 * and then hands the cryptogram to payOrder or addCard. The 3-D Secure follow-ups, payOrderPost3ds
 * and addCardPost3ds, post the paRes and transactionId. Each payment step wraps a field map in
 * SubmitOrderActionRequest, and the other methods read, rate, list or act on orders.
 */
package com.dorsatix.android.data.crabapi.orders

import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.payment.Card
import com.dorsatix.android.data.crabapi.payment.PayType
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.model.order.Order
import com.dorsatix.android.district.R
import cardcrypto.CardEncryptor

class OrderApi : BaseCrabApi(), IOrderApi {

    /**
     * Reads the total count from the list's meta; any response that is not an OrderListResponse,
     * errors included, gives 0.
     */
    override fun getNewTasksCounter(): Int {
        val response = exec(service.getNewTasksNoExpand())
        return if (response is OrderListResponse) response.result.meta.totalCount else 0
    }

    override fun payOrder(
        orderId: String,
        cryptogram: String,
        cardHolder: String?,
        needSave: Boolean?
    ): BaseResponse {
        // compareTo(false) turns needSave into an Int: true gives 1, false gives 0, and null stays
        // null.
        val fields: Map<String, Any?> = hashMapOf(
            "cryptogram" to cryptogram,
            "needSave" to needSave?.let { save -> save.compareTo(false) },
            "cardHolder" to cardHolder
        )
        return exec(service.submitPayAction(orderId, SubmitOrderActionRequest(fields)))
    }

    override fun payOrderByCardId(
        orderId: String,
        cardId: String
    ): BaseResponse {
        val fields: Map<String, Any?> = hashMapOf(
            "cardId" to cardId
        )
        return exec(service.submitPayAction(orderId, SubmitOrderActionRequest(fields)))
    }

    /**
     * needSave goes into the map as the Boolean itself, not as 1 or 0.
     */
    override fun payOrderPost3ds(orderId: String, transactionId: String, paRes: String, needSave: Boolean): BaseResponse {
        val fields: Map<String, Any?> = hashMapOf(
            "paRes" to paRes,
            "transactionId" to transactionId,
            "needSave" to needSave
        )
        return exec(service.submitPayAction(orderId, SubmitOrderActionRequest(fields)))
    }

    /**
     * Posts through submitPayAction, as payOrderPost3ds does, but sends needSave as 1 or 0.
     */
    override fun addCardPost3ds(orderId: String, transactionId: String, paRes: String, needSave: Boolean): BaseResponse {
        val fields: Map<String, Any?> = hashMapOf(
            "paRes" to paRes,
            "transactionId" to transactionId,
            "needSave" to needSave.compareTo(false)
        )
        return exec(service.submitPayAction(orderId, SubmitOrderActionRequest(fields)))
    }

    override fun addCard(
        orderId: String,
        cryptogram: String,
        cardHolder: String?,
        needSave: Boolean
    ): BaseResponse {
        val fields: Map<String, Any?> = hashMapOf(
            "cryptogram" to cryptogram,
            "needSave" to needSave.compareTo(false),
            "cardHolder" to cardHolder
        )
        return exec(service.submitAddCardAction(orderId, SubmitOrderActionRequest(fields)))
    }

    override fun loadOrderInfo(orderId: String) = exec(service.getOrderInfo(orderId))

    override fun loadOrderDetails(orderId: String) = exec(service.getOrder(orderId))

    override fun rateOrder(
        orderId: String,
        rating: Int,
        comment: String?
    ): BaseResponse = exec(service.rateOrder(orderId, OrderRateRequest(rating, comment)))

    override fun startCardPayment(
        card: Card,
        orderId: String,
        cloudPK: String,
        needSave: Boolean,
        payType: PayType
    ): BaseResponse {
        // Expiry is checked before the number, so a card that fails both checks reports only the
        // expiry message. The message is assigned onto the SERVER_ERROR enum constant, which is
        // one shared instance, so the message stays on it afterwards.
        if (!CardEncryptor.isExpiryValid(card.monthYear)) {
            return ErrorResponse(
                ErrorResponse.Code.SERVER_ERROR.apply {
                    message = App.mContext.getString(R.string.invalid_expire_date)
                }
            )
        }
        if (!CardEncryptor.isNumberValid(card.num)) {
            return ErrorResponse(
                ErrorResponse.Code.SERVER_ERROR.apply {
                    message = App.mContext.getString(R.string.invalid_card_number)
                }
            )
        }
        // The card is encrypted with cloudPK only after both checks pass; only the cryptogram and
        // the holder name go on to the server call.
        val encryptor = CardEncryptor(card.num, card.monthYear, card.cvc)
        val cryptogram = encryptor.encrypt(cloudPK)
        // The when covers both PayType values and passes needSave and the holder on unchanged.
        return when (payType) {
            PayType.PAY -> {
                payOrder(orderId, cryptogram, card.holder, needSave)
            }
            PayType.ADD_CARD -> {
                addCard(orderId, cryptogram, card.holder, needSave)
            }
        }
    }

    override fun getOrders(page: Int, statuses: List<Order.Status.StatusCode>): BaseResponse {
        // An empty status list becomes null rather than an empty string; otherwise the codes are
        // joined with commas, so [X, Y] gives "X,Y".
        val statusesStr = if (statuses.isEmpty()) null else statuses.joinToString(",")
        return exec(service.getMyOrders(page, statusesStr))
    }

    override fun getTasks(page: Int, statuses: List<Order.Status.StatusCode>): BaseResponse {
        // Unlike getOrders, an empty list is not replaced by null here.
        val statusesStr = statuses.joinToString(",")
        return exec(service.getMyTasks(page, statusesStr))
    }

    /**
     * The caller chooses the action name and its fields, and the fields are wrapped unchanged.
     */
    override fun submitAction(orderId: String, action: String, fields: Map<String, Any?>): BaseResponse {
        val request = SubmitOrderActionRequest(fields)
        return exec(service.submitOrderAction(orderId, action, request))
    }


}
