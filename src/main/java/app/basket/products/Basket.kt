package app.basket.products

import androidx.lifecycle.MutableLiveData
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.products.Product
import com.dorsatix.android.district.R
import utils.PriceFormatter
import java.util.UUID

/**
 * The products picked under one key, kept while the app runs. A weighted product has one entry whose quantity is
 * its weight in kg, a product with accessories one entry per add, any other one entry counting its units.
 */
class Basket {
    private val products = LinkedHashMap<String, Product>()
    private val entries = HashMap<String, MutableList<Entry>>()

    /** Gets a value on every change of the basket. */
    val changes = MutableLiveData<Basket>()

    fun getProducts(): List<Product> = products.values.filter { getEntries(it.id).isNotEmpty() }

    fun getEntries(productId: String): List<Entry> = entries.getOrPut(productId) { mutableListOf() }

    fun add(product: Product) {
        products[product.id] = product
        val productEntries = entries.getOrPut(product.id) { mutableListOf() }
        val entry = productEntries.lastOrNull()
        if (entry == null || product.hasAccessories && !product.weighted) {
            productEntries.add(Entry(product, step(product)))
        } else {
            entry.quantity += step(product)
        }
        changes.value = this
    }

    /** Takes one unit (or weight step) off the product's last entry, dropping it when none is left. */
    fun remove(product: Product) {
        val productEntries = entries[product.id] ?: return
        val entry = productEntries.lastOrNull() ?: return
        entry.quantity -= step(product)
        if (entry.quantity < step(product) / 2) productEntries.remove(entry)
        changes.value = this
    }

    fun setWeight(entryKey: String, weight: Float) {
        val entry = findEntry(entryKey) ?: return
        entry.quantity = weight
        if (weight <= 0f) entries[entry.product.id]?.remove(entry)
        changes.value = this
    }

    fun setAccessories(entryKey: String, accessories: List<Product>) {
        findEntry(entryKey)?.accessories = accessories
        changes.value = this
    }

    fun findEntry(entryKey: String) = entries.values.flatten().find { it.getKey() == entryKey }

    /** Units, or kg for a weighted product. */
    fun getQuantity(product: Product) = getEntries(product.id).map { it.quantity }.sum()

    /** Units; a weighted product counts once. */
    fun getCount(product: Product) = if (product.weighted) getEntries(product.id).size.toFloat() else getQuantity(product)

    fun getCountText(product: Product): String = if (product.weighted) {
        App.mContext.getString(R.string.weight_kg, PriceFormatter.formatNumber(getQuantity(product)))
    } else {
        PriceFormatter.formatNumber(getCount(product))
    }

    fun count() = getProducts().sumOf { getCount(it).toInt() }

    fun getTotalText(): CharSequence = PriceFormatter.formatPrice(
        getProducts().firstOrNull()?.currencyShortTitle,
        entries.values.flatten().filter { it.isChecked() }.map { it.getPrice() * it.quantity }.sum(),
        null,
        getProducts().none { it.priceFixed == false }
    )

    class Entry(val product: Product, var quantity: Float) {
        private val key = UUID.randomUUID().toString()
        var accessories: List<Product> = emptyList()
        var checked = true

        fun getKey() = key

        fun isChecked() = checked

        /** The price of one unit (or kg) with its accessories. */
        fun getPrice() = product.getProductPrice(true) + accessories.map { it.getProductPrice(true) }.sum()
    }

    companion object {
        private val baskets = HashMap<String, Basket>()

        fun get(basketKey: String) = baskets.getOrPut(basketKey) { Basket() }

        private fun step(product: Product) = if (product.weighted) 0.1f else 1f
    }
}
