/*
 * Lets a holder of a basket key reach the shared basket kept under it.
 */
package app.basket.products

interface BasketProvider {
    val basketKey: String

    val basketHelper: Basket get() = getBasket()

    fun getBasket() = Basket.get(basketKey)
}
