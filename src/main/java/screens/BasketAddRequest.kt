/*
 * Lets the user pick a product's accessories for the basket: BasketAddRequest packs the product as
 * Gson JSON with the edit flag and basket key into BasketAddFragment, which loads the accessories,
 * shows one checkbox each and, on done, writes the checked ones onto a basket entry before
 * leaving.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import app.basket.products.Basket
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.products.IProductsApi
import com.dorsatix.android.data.crabapi.products.Product
import com.dorsatix.android.data.crabapi.products.ProductsResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.router.Screen
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import utils.PriceFormatter

/** The accessories of [product] to pick, put on its last entry of the basket when [edit], else on a new one. */
class BasketAddRequest(private val product: Product, private val edit: Boolean, private val basketKey: String) : Screen() {
    override fun createFragment() = BasketAddFragment().also {
        it.arguments = bundleOf("PRODUCT_EXTRA" to Gson().toJson(product), "EDIT_EXTRA" to edit, "BASKET_KEY_EXTRA" to basketKey)
    }
}

class BasketAddFragment : BaseFragment() {
    private val api: IProductsApi by App.kodein.instance()
    /**
     * Lazy because arguments are set after the fragment is constructed; the JSON from
     * createFragment is turned back into a Product on first use.
     */
    private val product by lazy { Gson().fromJson(requireArguments().getString("PRODUCT_EXTRA"), Product::class.java) }
    private val edit by lazy { requireArguments().getBoolean("EDIT_EXTRA") }
    private val basketKey by lazy { requireArguments().getString("BASKET_KEY_EXTRA")!! }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_basket_add, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showProgress()
        GlobalScope.launch(viewContext) {
            val response = withContext(Dispatchers.IO) { api.loadProductAccessories(product.id) }
            hideProgress()
            when (response) {
                is ProductsResponse -> showAccessories(response.result.items)
                is ErrorResponse -> showErrorView(response.error) { onViewCreated(view, null) }
            }
        }
    }

    private fun showAccessories(accessories: List<Product>) {
        val basket = Basket.get(basketKey)
        // Editing starts from the last entry's accessories, matched by id, or none when the
        // product has no entry; a new entry starts with none checked.
        val chosen = if (edit) basket.getEntries(product.id).lastOrNull()?.accessories.orEmpty() else emptyList()
        val list = requireView().findViewById<LinearLayout>(R.id.accessoriesList)
        // One box per accessory, in the same order, so boxes[i] belongs to accessories[i] when the
        // choice is read on done.
        val boxes = accessories.map { accessory ->
            CheckBox(requireContext()).apply {
                // A null priceFixed is passed to the formatter as true.
                text = "${accessory.title}  ${PriceFormatter.formatPrice(accessory.currencyShortTitle, accessory.getProductPrice(false), accessory.pricePromo, accessory.priceFixed ?: true)}"
                isChecked = chosen.any { it.id == accessory.id }
                list.addView(this)
            }
        }
        requireView().findViewById<View>(R.id.accessoriesDoneButton).setOnClickListener {
            // Adding first makes the new entry the last one, which the next line then picks; in
            // edit mode the last existing entry is changed, and with no entry nothing is set.
            if (!edit) basket.add(product)
            // With accessories A, B, C and boxes checked, unchecked, checked, the entry gets A and
            // C.
            basket.getEntries(product.id).lastOrNull()?.let { basket.setAccessories(it.getKey(), accessories.filterIndexed { i, _ -> boxes[i].isChecked }) }
            router.exit()
        }
    }
}
