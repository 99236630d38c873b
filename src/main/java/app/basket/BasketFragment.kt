/*
 * Shows the products of one basket in a list and lets the user change quantities, open a weight
 * popup, or leave, saving the basket if they choose. setSectionFilter must run before
 * onCreateView, which attaches the presenter and passes the filter on. onViewCreated reads the
 * basket key from the arguments and wires the adapter and close button. The presenter then calls
 * onBasketReady, which marks the basket as loaded and rebuilds the list, counters and buttons;
 * onResume rebuilds them again. Row button clicks change the basket through getBasket() and may
 * open a weight popup or navigate to the add screen.
 */
package app.basket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import views.ViewIds
import screens.BasketAddRequest
import form.SectionModel
import dialogs.AlertDialogBuilder
import app.basket.products.BasketProductAdapter
import app.basket.products.BasketProvider
import app.basket.products.WeightPopup
import adapters.BaseItemAdapter
import java.lang.ref.WeakReference

class BasketFragment : BaseFragment(), BasketView, BasketProvider, BaseItemAdapter.OnItemChildClickListener {

    /**
     * Must be assigned before onCreateView runs, since it is used there and an unassigned lateinit
     * throws.
     */
    lateinit var mPresenter: BasketPresenter
    private var sectionFilter: SectionModel.SectionFilter? = null
    /**
     * Held weakly so the fragment does not keep a closed popup alive; the previous popup is
     * dismissed before a new one is stored, so at most one is tracked.
     */
    private var popupRef = WeakReference<PopupWindow>(null)
    /**
     * Assigned in onViewCreated from the arguments; reading it earlier throws.
     */
    override lateinit var basketKey: String

    // Becomes true once the basket has been loaded.
    private var isBasketLoaded = false

    /**
     * Returns the fragment so calls can be chained when it is built; the filter only reaches the
     * presenter in onCreateView.
     */
    fun setSectionFilter(filter: SectionModel.SectionFilter?): BasketFragment {
        sectionFilter = filter
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mPresenter.attachView(this)
        mPresenter.setSectionFilter(sectionFilter)
        return inflater.inflate(R.layout.fragment_product_basket, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the arguments or the basket key are missing.
        basketKey = arguments!!.getString("BASKET_KEY_EXTRA")!!

        requireView().findViewById<RecyclerView>(ViewIds.basketRecycler).let {
            it.layoutManager = LinearLayoutManager(context)
            val adapter = BasketProductAdapter(false, basketKey)
            it.adapter = adapter
            adapter.setOnItemChildClickListener(this)
        }

        requireView().findViewById<View>(ViewIds.closeButton).setOnClickListener {
            showBasketUpdatedDialog()
        }
    }

    // When editing the basket of an existing order, asks whether to keep the changes before leaving.
    private fun showBasketUpdatedDialog() {
        if (isBasketLoaded && arguments?.getString("ORDER_ID_EXTRA") != null) {
            val context = context ?: return
            AlertDialogBuilder(context)
                .title(R.string.basket_updated_title)
                .message(R.string.basket_updated_desc)
                .positiveButton(R.string.save_basket) { mPresenter.saveBasket() }
                .negativeButton(R.string.discard_save_basket) {
                    it.dismiss()
                    getActivePresenter().exit()
                }
                .show()
            return
        }
        // Reached when the basket is not loaded yet or no order id was given, so leaving needs no
        // confirmation.
        getActivePresenter().exit()
    }

    /**
     * Rebuilds every view from the current basket, so it is safe to call repeatedly, from both
     * onResume and onBasketReady.
     */
    private fun refreshBasket() {
        val basketItems = requireView()
            .findViewById<RecyclerView>(ViewIds.basketRecycler)
            .adapter as BasketProductAdapter

        basketItems.setItems(getBasket().getProducts().map {
            BasketProductAdapter.BasketItem(it, it.sectionId)
        })

        // The plural form is chosen by count and the count is then inserted into it, e.g. a count
        // of 3 gives the "other" form filled with "3".
        requireView().findViewById<TextView>(ViewIds.itemsCountText).text = String.format(
            resources.getQuantityString(R.plurals.s_items, getBasket().count()),
            getBasket().count().toString()
        )

        requireView().findViewById<TextView>(ViewIds.totalText).text = getBasket().getTotalText()
        // The save callback exists only for a loaded basket opened with a field id or without an
        // order id (an order's basket is saved on closing); otherwise null is passed.
        val onSaveClick = if (isBasketLoaded && (arguments!!.getString("FIELD_ID_EXTRA") != null || arguments!!.getString("ORDER_ID_EXTRA") == null)) {
            View.OnClickListener { mPresenter.saveBasket() }
        } else {
            null
        }
        // Before onBasketReady, onSaveClick is always null, because isBasketLoaded is still false.
        basketItems.addButtons(requireContext(), basketKey, onSaveClick)
    }

    /**
     * Retrying repeats the save, the presenter call this screen retries.
     */
    override fun showError(error: ErrorResponse.Code) =
        showErrorView(error, onRetryClick = { mPresenter.saveBasket() })

    override fun showLoading() =
        showProgress()

    override fun onBasketReady() {
        isBasketLoaded = true
        refreshBasket()
    }

    override fun onItemChildClick(baseAdapter: BaseItemAdapter<*, *>?, view: View, position: Int) {
        val adapter = requireView().findViewById<RecyclerView>(ViewIds.basketRecycler).adapter as BasketProductAdapter
        // Positions with no item, and header rows, are ignored.
        val product = adapter.getItem(position)?.data ?: return
        // Entries are read before the basket is changed below, so they reflect the state prior to
        // this click.
        val basketEntries = getBasket().getEntries(product.id)
        when (view.id) {
            R.id.product_add_btn -> {
                getBasket().add(product)
                if (product.hasAccessories) {
                    getActivePresenter().navigateTo(BasketAddRequest(product, true, basketKey))
                } else if (product.weighted) {
                    popupRef.get()?.dismiss()
                    // The popup is tied to the first entry's key and anchored to the clicked
                    // button.
                    popupRef = WeakReference(WeightPopup.createPopup(requireContext(), basketEntries.first().getKey(), basketKey, view))
                }
            }

            R.id.product_remove_btn -> {
                getBasket().remove(product)
                // The weight popup reopens only while some quantity of a weighted product is left
                // after the removal.
                if (getBasket().getQuantity(product) > 0f && product.weighted) {
                    popupRef.get()?.dismiss()
                    popupRef = WeakReference(WeightPopup.createPopup(requireContext(), basketEntries.first().getKey(), basketKey, view))
                }
            }

            R.id.product_edit_btn -> {
                getActivePresenter().navigateTo(BasketAddRequest(product, true, basketKey))
            }
        }
    }

    override fun onBack() = getActivePresenter().exit()

    override fun onRetry() = hideProgress()

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes any open weight popup so it does not outlive the fragment's view.
        popupRef.get()?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        refreshBasket()
    }
}
