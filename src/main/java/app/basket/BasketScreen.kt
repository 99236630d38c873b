/*
 * Builds the basket fragment with the key and optional order id in its arguments, and a presenter
 * made from the same two values.
 */
package app.basket

import androidx.core.os.bundleOf
import com.dorsatix.android.router.Screen

/** With [orderId], saving the basket updates that order. */
class BasketScreen(private val basketKey: String, private val orderId: String? = null) : Screen() {
    override fun createFragment() = BasketFragment().also {
        it.arguments = bundleOf("BASKET_KEY_EXTRA" to basketKey, "ORDER_ID_EXTRA" to orderId)
        it.mPresenter = BasketPresenter(basketKey, orderId)
    }
}
