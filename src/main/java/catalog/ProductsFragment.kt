/*
 * Pairs a Screen that packs catalogue settings into fragment arguments with the fragment that
 * reads them, lists the provider's products and adds a tapped product to the shared basket. The
 * basket key is basketKey when given, else the community's provider id, and FRAME_MODE records
 * whether a community was passed. The fragment loads sections, then products, on Dispatchers.IO.
 * It hands both lists to the adapter, or shows the first error.
 */
package catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.BaseItemAdapter
import app.basket.BasketScreen
import app.basket.products.BasketProductAdapter
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.products.IProductsApi
import com.dorsatix.android.data.crabapi.products.ProductSectionsResponse
import com.dorsatix.android.data.crabapi.products.ProductsResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.RecyclerFrameFragment
import com.dorsatix.android.router.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

/** A provider's catalogue: the community's as a tab frame, else that of the basket [basketKey] (a provider's id). */
class ProductsFragment(
    private val community: Community?,
    private val isScrollable: Boolean = true,
    private val minHeightToStretch: Int = 0,
    private val selectMode: Boolean = false,
    private val basketKey: String? = null
) : Screen() {
    override fun createFragment() = ProductsListFragment().also {
        it.arguments = bundleOf(
            "BASKET_KEY_EXTRA" to (basketKey ?: community?.provider?.id),
            "TITLE_EXTRA" to community?.provider?.title,
            "FRAME_MODE" to (community != null),
            "PADDING_TOP_EXTRA" to minHeightToStretch,
            "SCROLLABLE_EXTRA" to isScrollable,
            "SELECT_MODE_EXTRA" to selectMode
        )
    }
}

class ProductsListFragment : RecyclerFrameFragment() {

    private val api: IProductsApi by App.kodein.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_recycler_frame, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val basketKey = requireArguments().getString("BASKET_KEY_EXTRA")!!
        val selectMode = requireArguments().getBoolean("SELECT_MODE_EXTRA")
        view.findViewById<Toolbar>(R.id.toolbar).title = requireArguments().getString("TITLE_EXTRA")
        val adapter = BasketProductAdapter(false, basketKey)
        adapter.setOnItemChildClickListener(object : BaseItemAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseItemAdapter<*, *>?, view: View, position: Int) {
                // Rows with no item, such as the footer row, are ignored.
                val product = (adapter as BasketProductAdapter).getItem(position)?.data ?: return
                // Only taps on the row content or its add button add the product.
                if (view.id != R.id.content && view.id != R.id.product_add_btn) return
                adapter.getBasket().add(product)
                // A tab frame's pick opens the basket; the catalogue opened from a basket returns to it.
                if (selectMode || !isFrameMode) router.exit() else router.navigateTo(BasketScreen(basketKey))
            }
        })
        view.findViewById<RecyclerView>(R.id.recycler).also {
            it.layoutManager = LinearLayoutManager(context)
            // With SCROLLABLE_EXTRA false, the list takes no part in nested scrolling.
            it.isNestedScrollingEnabled = requireArguments().getBoolean("SCROLLABLE_EXTRA")
            it.adapter = adapter
        }
        // The two requests run one after the other, and both finish before either result is
        // checked.
        GlobalScope.launch(viewContext) {
            val sections = withContext(Dispatchers.IO) { api.loadSections(basketKey) }
            val products = withContext(Dispatchers.IO) { api.loadProducts(basketKey) }
            when {
                // A section error is shown before a product error; if neither response is an error
                // nor of the expected type, nothing is shown.
                sections is ErrorResponse -> showError(sections.error)
                products is ErrorResponse -> showError(products.error)
                sections is ProductSectionsResponse && products is ProductsResponse ->
                    adapter.setItems(BasketProductAdapter.buildItems(sections.result.items, products.result.items))
            }
        }
    }
}
