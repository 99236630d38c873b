package app.basket.products

/**
 * Gives the basket kept under [basketKey].
 */
interface BasketProvider {
    val basketKey: String

    val basketHelper: Basket get() = getBasket()

    fun getBasket() = Basket.get(basketKey)
}
