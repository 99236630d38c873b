package app.basket.products

import com.dorsatix.android.data.crabapi.products.Product
import com.dorsatix.android.data.crabapi.products.ProductSection
import org.junit.Assert.assertEquals
import org.junit.Test

class BasketProductAdapterTest {
    private fun product(id: String, sectionId: String) =
        Product(id, id, null, null, sectionId, null, 1f, null, true, false, false, null, false)

    @Test
    fun buildItemsGroupsUnderRootSectionsWithHeadersForEverySection() {
        val sections = listOf(
            ProductSection("a", null, "A"), ProductSection("b", "a", "B"), ProductSection("c", "b", "C"),
            ProductSection("d", null, "D"), ProductSection("e", null, "E")
        )
        val products = listOf(product("p3", "a"), product("p1", "c"), product("p2", "e"), product("lost", "x"))

        val items = BasketProductAdapter.buildItems(sections, products)

        assertEquals(
            listOf("A / B", "A!", "p3", "A / B / C", "p1", "D!", "E!", "p2"),
            items.map { if (it.isHeader) it.header + (if (it.isSectionHeader()) "!" else "") else it.t.id }
        )
    }
}
