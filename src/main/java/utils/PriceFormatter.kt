/*
 * Builds price labels for display. formatNumber is the single number rule, and formatPrice uses it
 * for both the shown price and the struck-out price. formatPrice joins the number with the
 * currency, wraps the result in the price_from string when the price is not fixed, and appends the
 * usual price crossed out when there is a promo.
 */
package utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import com.dorsatix.android.App
import com.dorsatix.android.district.R
import java.text.DecimalFormat

object PriceFormatter {

    /** "120 ₽", or "from 120 ₽" when not fixed; a promo price comes before the crossed out usual one. */
    fun formatPrice(currencyShortTitle: String?, price: Float, pricePromo: Float?, fixed: Boolean): CharSequence {
        val shown = listOfNotNull(formatNumber(pricePromo ?: price), currencyShortTitle).joinToString(" ")
        val text = SpannableStringBuilder(if (fixed) shown else App.mContext.getString(R.string.price_from, shown))
        // For example, price 500 with promo 400 shows "400 RUB  500"; the strikethrough covers
        // only the appended "500".
        if (pricePromo != null) text.append("  ").append(formatNumber(price), StrikethroughSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * Keeps up to three decimals and no trailing zeros: 120.0 gives "120", 1.5 gives "1.5" and
     * 0.12345 gives "0.123".
     */
    fun formatNumber(value: Float): String = DecimalFormat("0.###").format(value)
}
