package app.basket.products

import com.dorsatix.android.data.crabapi.products.Product
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BasketTest {
    private fun product(id: String, price: Float, weighted: Boolean = false, accessories: Boolean = false,
                        promo: Float? = null, fixed: Boolean? = true) =
        Product(id, id, null, null, "s1", "RUB", price, promo, fixed, accessories, weighted, null, false)

    @Test
    fun unitsCountByUnitsAndWeightedProductsOnceByWeight() {
        val basket = Basket()
        val tea = product("tea", 100f)
        val cheese = product("cheese", 300f, weighted = true)
        basket.add(tea)
        basket.add(tea)
        basket.add(cheese)
        basket.add(cheese)
        assertEquals(1, basket.getEntries("cheese").size)
        assertEquals("0.2 kg", basket.getCountText(cheese))
        basket.setWeight(basket.getEntries("cheese").single().getKey(), 0.5f)

        assertEquals(2f, basket.getCount(tea))
        assertEquals("2", basket.getCountText(tea))
        assertEquals(1f, basket.getCount(cheese))
        assertEquals(0.5f, basket.getQuantity(cheese))
        assertEquals("0.5 kg", basket.getCountText(cheese))
        assertEquals(3, basket.count())
        assertEquals("350 RUB", basket.getTotalText().toString())

        basket.remove(cheese)
        assertEquals("0.4 kg", basket.getCountText(cheese))
        basket.remove(tea)
        basket.remove(tea)
        assertEquals(listOf(cheese), basket.getProducts())
    }

    @Test
    fun eachAddOfAProductWithAccessoriesIsAnEntryPricedWithThem() {
        val basket = Basket()
        val pizza = product("pizza", 500f, accessories = true, promo = 400f, fixed = false)
        basket.add(pizza)
        basket.add(pizza)
        basket.setAccessories(basket.getEntries("pizza").first().getKey(), listOf(product("sauce", 20f)))

        assertEquals(2f, basket.getCount(pizza))
        assertEquals("from 820 RUB", basket.getTotalText().toString())
        basket.remove(pizza)
        assertEquals(1, basket.getEntries("pizza").size)
        assertEquals(1, basket.getEntries("pizza").single().accessories.size)
    }
}
