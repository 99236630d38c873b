package com.dorsatix.android.extensions.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The sale contract under which a product or provider sells; hidden without one. */
class SaleContractBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setupView(saleContract: String?) {
        text = saleContract
        visibility = if (saleContract.isNullOrBlank()) GONE else VISIBLE
    }
}
