/*
 * Turns the checked entries of a shared in-memory basket into an order request and sends it off
 * the main thread. attachView stores the view and observes the basket's changes for the view's
 * lifecycle, so each change calls onBasketReady. setSectionFilter narrows which products
 * saveBasket collects. saveBasket either creates an order at the provider's basket service or
 * submits update_basket on an existing order. It closes the screen on any response that is not an
 * ErrorResponse.
 */
package app.basket

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.basket.products.Basket
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.orders.IOrderApi
import com.dorsatix.android.data.crabapi.products.CreateProductOrderRequest
import com.dorsatix.android.data.crabapi.products.IProductsApi
import com.dorsatix.android.data.crabapi.providers.IProvidersApi
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.response.JsonResponse
import core.UiContext
import form.SectionModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mvp.BasePresenter
import org.kodein.di.generic.instance

/**
 * Sends the basket kept under [basketKey] (a provider's id) as a new order of the provider's basket service, or as an
 * update of the order [orderId].
 */
class BasketPresenter(private val basketKey: String, private val orderId: String? = null) : BasePresenter() {

    private val productsApi: IProductsApi by App.kodein.instance()
    private val providersApi: IProvidersApi by App.kodein.instance()
    private val orderApi: IOrderApi by App.kodein.instance()
    private var view: BasketView? by screenView()
    private var sectionFilter: SectionModel.SectionFilter? = null
    private val basketObserver = Observer<Basket> { view?.onBasketReady() }

    fun <V> attachView(view: V) where V : BasketView, V : LifecycleOwner {
        this.view = view
        Basket.get(basketKey).changes.observe(view, basketObserver)
    }

    /** Only the products of these sections are ordered; null orders all. */
    fun setSectionFilter(filter: SectionModel.SectionFilter?) {
        sectionFilter = filter
    }

    /** Orders each product with its quantity; an entry's accessories come in the entry's quantity. */
    fun saveBasket() {
        val basket = Basket.get(basketKey)
        // Quantities are summed by product id, so an accessory shared by two entries gets both
        // quantities: entries of 2 and 3 carrying the same accessory give it 5.
        val products = mutableMapOf<String, Float>()
        // A product whose section the filter rejects is skipped with all its entries, and
        // unchecked entries are skipped too.
        basket.getProducts().filter { sectionFilter?.accepts(it.sectionId) ?: true }
            .flatMap { basket.getEntries(it.id) }.filter { it.isChecked() }
            .forEach { entry -> (listOf(entry.product) + entry.accessories).forEach { products[it.id] = (products[it.id] ?: 0f) + entry.quantity } }
        view?.showLoading()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) {
                if (orderId == null) {
                    // Only a JsonResponse carries the basket service id; any other response,
                    // errors included, becomes the result unchanged.
                    when (val basketService = providersApi.getProviderBasket(basketKey)) {
                        is JsonResponse -> productsApi.createOrder(basketService.result.asJsonObject.get("id").asString, CreateProductOrderRequest(products))
                        else -> basketService
                    }
                } else {
                    orderApi.submitAction(orderId, "update_basket", mapOf("products" to products))
                }
            }
            // Any response that is not an ErrorResponse counts as success.
            if (response is ErrorResponse) view?.showError(response.error) else exit()
        }
    }
}
