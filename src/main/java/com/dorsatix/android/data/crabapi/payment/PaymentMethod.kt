/*
 * Models a selectable payment method that pairs an id and a title with a type, and each type
 * carries a drawable icon.
 */
package com.dorsatix.android.data.crabapi.payment

import androidx.annotation.DrawableRes
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.pagination.PaginationItem
import com.dorsatix.android.district.R

class PaymentMethod(
    val id: String,
    val title: String,
    private val type: Type?
): PaginationItem {

    /**
     * Starts false; nothing in this class changes it.
     */
    var isSelected: Boolean = false

    enum class Type(@DrawableRes val iconId: Int) {
        GOOGLE_PAY(R.drawable.ic_googlepay),
        CARD(R.drawable.ic_payment_black_24dp),
        MasterCard(R.drawable.ic_master_card),
        Visa(R.drawable.ic_visa)
    }

    /**
     * A null type falls back to CARD.
     */
    fun getType() = type ?: Type.CARD

    companion object {

        /**
         * The getter builds a new instance on every read, so isSelected set on one copy is not
         * carried to the next.
         */
        val GOOGLE_PAY: PaymentMethod
            get() = PaymentMethod(
                "GOOGLE_PAY_SYSTEM",
                App.mContext.getString(R.string.google_pay),
                Type.GOOGLE_PAY
            )
    }

}
