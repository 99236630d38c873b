/*
 * Callbacks the basket presenter drives: loading, failure and basket changes.
 */
package app.basket

import com.dorsatix.android.data.crabapi.response.ErrorResponse

interface BasketView {
    fun showError(error: ErrorResponse.Code)
    fun showLoading()
    fun onBasketReady()
}
