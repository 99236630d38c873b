/*
 * Displays basket products in a sectioned list and rebuilds that list from raw sections and
 * products. The static buildItems turns sections and products into an ordered list of header and
 * product rows, each tagged with the id of its top-level section. bindSectionHeader and bindItem
 * then draw each row from that list and from basketHelper's counts. addButtons adds the footer
 * buttons, and indexOfItem finds a header by its root section id.
 */
package app.basket.products

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.products.Product
import com.dorsatix.android.data.crabapi.products.ProductSection
import com.dorsatix.android.district.R
import com.dorsatix.android.extensions.views.SaleContractBadgeView
import com.dorsatix.android.router.AnalyticsRouter
import com.google.android.material.button.MaterialButton
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout
import views.ViewIds
import org.kodein.di.generic.instance
import catalog.ProductsFragment
import recycler.RecyclerViewHolder
import recycler.SectionRecyclerAdapter
import resources.getColorCompat
import section.SectionItem
import viewutils.setTopPadding
import utils.PriceFormatter
import utils.DimensionUtils.dpToPx
import utils.loadUrl
import utils.setFormattedText

/**
 * canSwipe turns both swipe directions on or off for every product row. basketKey is the basket
 * this adapter serves, and it starts with no rows.
 */
class BasketProductAdapter(private val canSwipe: Boolean, override var basketKey: String) :
    SectionRecyclerAdapter<BasketProductAdapter.BasketItem, RecyclerViewHolder>(
        R.layout.product_item_draggable,
        R.layout.product_list_header,
        emptyList()
    ),
    BasketProvider {
    /**
     * Both dependencies are resolved from App.kodein through Kodein's delegate, so lookup waits
     * until first use.
     */
    private val photoApi: IPhotoApi by App.kodein.instance()
    private val mRouter: AnalyticsRouter by App.kodein.instance()

    fun addButtons(context: Context, basketKey: String, listener: View.OnClickListener?) {
        // Footers are cleared first, so calling this again rebuilds the buttons instead of
        // stacking them.
        removeAllFooters()
        MaterialButton(context).apply {
            text = context.getString(R.string.add_position_to_basket)
            cornerRadius = 100
            setOnClickListener {
                // Uses the basketKey parameter, not the adapter's property of the same name.
                onAddToBasketClick(this@BasketProductAdapter, basketKey)
            }
            addFooter(this)
        }

        // The save button exists only when a listener is given, and it passes itself to the
        // listener as the clicked view.
        if (listener != null) {
            MaterialButton(context).apply {
                text = context.getString(R.string.update_basket_save_changes_btn)
                cornerRadius = 100
                setOnClickListener {
                    onSaveChangesClick(listener, this)
                }
                addFooter(this)
            }
        }
    }

    /**
     * Every visual property is set on both branches, because recycled holders keep state from the
     * row they showed before.
     */
    override fun bindItem(helper: RecyclerViewHolder, item: BasketItem) {
        // A stopped product dims only the content view, while the loading state below dims the
        // whole row and also blocks clicks and focus.
        if (item.t.stopped()) {
            helper.setAlpha(R.id.content, 0.5f)
        } else {
            helper.setAlpha(R.id.content, 1f)
        }
        if (item.t.isLoadingState()) {
            helper.itemView.alpha = 0.5f
        } else {
            helper.itemView.alpha = 1.0f
        }

        helper.setVisible(
            R.id.stop_list_badge,
            item.t.stopped()
        )

        helper.itemView.isClickable = !item.t.isLoadingState()
        helper.itemView.isFocusable = !item.t.isLoadingState()


        helper.itemView.findViewById<EasySwipeMenuLayout>(ViewIds.swipeLayout).apply {
            setCanLeftSwipe(canSwipe)
            setCanRightSwipe(canSwipe)
        }
        helper.setText(
            R.id.product_title,
            item.t.title
        )

        val count = basketHelper.getCountText(item.t)
        helper.setText(
            R.id.product_count_badge,
            count
        )

        val basketList = basketHelper.getEntries(item.t.id)

        basketList.any {
            it.isChecked()
        }

        val currencyShortTitle = item.t.currencyShortTitle
        // A null priceFixed is passed to the formatter as true.
        val productPrice = item.t.getProductPrice(false)
        val pricePromo = item.t.pricePromo
        val priceFixed = item.t.priceFixed
        helper.setText(
            R.id.product_price,
            PriceFormatter.formatPrice(currencyShortTitle, productPrice, pricePromo, priceFixed ?: true)
        )

        // With no description the subtitle is cleared, so a recycled row keeps no old text.
        item.t.description?.apply {
            val productSubtitle: TextView = helper.getView<TextView>(R.id.product_subtitle)
            setFormattedText(productSubtitle, this)
        } ?: run {
            val productSubtitle: TextView = helper.getView<TextView>(R.id.product_subtitle)
            productSubtitle.text = ""
        }

        // The count is a float, so the checks below compare against 0f and exactly 1f.
        val currentProductCount = basketHelper.getCount(item.t)
        helper.setVisible(
            R.id.product_count_badge,
            currentProductCount > 0f
        )
        // Plain counters show for products without accessories whenever any amount is in the
        // basket, and also when the count is exactly 1. For example, with accessories and count 1
        // both counters and the edit button show, but with count 2 only the edit button shows.
        val showBtn = (!item.t.hasAccessories && currentProductCount > 0f) || currentProductCount == 1f
        val showEditBtn = item.t.hasAccessories && currentProductCount > 0f
        helper.itemView.findViewById<View>(ViewIds.countControls).visibility =
            if (showBtn) {
                View.VISIBLE
            } else {
                View.GONE
            }
        helper.setVisible(
            R.id.product_edit_btn,
            showEditBtn
        )

        // This repeats the badge text set earlier, and only when the count is positive.
        if (currentProductCount > 0f) {
            helper.setText(
                R.id.product_count_badge,
                basketHelper.getCountText(item.t)
            )
        }

        // With no icon id, the placeholder drawable is loaded, which replaces any image left on a
        // recycled view.
        if (item.t.iconId != null) {
            Glide.with(helper.itemView)
                .loadUrl(photoApi.getImageLink(item.t.iconId!!))
                .into(helper.getView<ImageView>(R.id.product_image))
        } else {
            Glide.with(helper.itemView).load(R.drawable.img_product_ph).into(
                helper.getView<ImageView>(R.id.product_image)
            )
        }

        (helper.itemView.findViewById<View>(ViewIds.saleContractBadge) as SaleContractBadgeView).also {
            it.setupView(item.t.saleContract)
        }

        // The item-child click listener must handle each of these ids.
        helper.addOnClickListener(R.id.product_remove_btn)
        helper.addOnClickListener(R.id.product_add_btn)
        helper.addOnClickListener(R.id.product_edit_btn)
        helper.addOnClickListener(R.id.content)
        helper.addOnClickListener(R.id.for_selling_btn)
        helper.addOnClickListener(R.id.stop_selling_btn)
    }

    /**
     * A header for a top-level section gets larger text, 40dp top padding and the section colour.
     * A header for a nested section gets 16sp text, 10dp padding and the child colour.
     */
    override fun bindSectionHeader(helper: RecyclerViewHolder, item: BasketItem) {
        helper.setText(R.id.title, item.header)
        val textView = helper.itemView.findViewById<TextView>(ViewIds.headerTitle)
        if (item.isSectionHeader()) {
            textView.textSize = 18f
            textView.setTopPadding(dpToPx(textView.context, 40))
            helper.setTextColor(
                R.id.title,
                getColorCompat(
                    textView.context,
                    R.color.product_list_section_head_text
                )
            )
        } else {
            textView.textSize = 16f
            textView.setTopPadding(dpToPx(textView.context, 10))
            helper.setTextColor(
                R.id.title,
                getColorCompat(
                    textView.context,
                    R.color.product_list_section_head_child_text
                )
            )
        }
    }

    /**
     * Returns the position in data of the first header row whose root section id matches, or null
     * when none does.
     */
    fun indexOfItem(rootParentId: String): Int? {
        findItemById(rootParentId)?.also {
            return data.indexOf(it)
        }
        return null
    }

    /**
     * Only header rows are checked, so a product row in the same root section never matches.
     */
    private fun findItemById(rootParentId: String): BasketItem? {
        return data
            .filter { it.isHeader }
            .find { it.getRootParentId() == rootParentId }
    }


    companion object {

        /**
         * Opens the product catalogue in normal (non-selection) mode, bound to the given basket.
         */
        private fun onAddToBasketClick(adapter: BasketProductAdapter, basketKey: String) {
            adapter.mRouter.navigateTo(
                ProductsFragment(
                    null,
                    selectMode = false,
                    basketKey = basketKey
                )
            )
        }

        private fun onSaveChangesClick(listener: View.OnClickListener, button: MaterialButton) {
            listener.onClick(button)
        }

        /**
         * Builds the rows as follows: keep the sections, prefix the titles of nested ones, and
         * record their root ids. Next, keep only products of kept sections and insert a header
         * before the first product of each section. Headers of empty sections go before their root
         * group, or at the end if that group has no rows. Finally, sort rows by where their root
         * section sits in sectionList.
         */
        fun buildItems(sectionList: List<ProductSection>, itemsList: List<Product>): List<BasketItem> {
            // Keeps top-level sections and sections whose direct parent is in the list.
            val keptSections = sectionList.filter {
                val parentId = it.parentId
                parentId == null || sectionList.any { it.id == parentId }
            }.toMutableList()

            // Only sections with a parent get their title prefixed and rootParentId assigned here.
            // Top-level sections keep the rootParentId they already carry.
            val nestedSections = mutableListOf<ProductSection>()
            keptSections.forEach {
                val parentId = it.parentId
                if (parentId != null) {
                    nestedSections.add(it)
                }
            }

            // This walks parent links up to the top. For example, with C under B under A, C's
            // title gets "B / " and then "A / " prepended, and its rootParentId becomes A's id.
            // The rootParentId is written onto the passed section objects.
            nestedSections.forEach {
                var ancestor = it
                while (ancestor.parentId != null) {
                    val parent = sectionList.first { item -> item.id == ancestor.parentId }
                    it.prependTitle("${parent.originalTitle} / ")
                    ancestor = parent
                }
                it.rootParentId = ancestor.id
            }

            val sectionIds = keptSections.map { it.id }

            // A product whose section was dropped or is unknown does not appear in the result.
            val filteredProducts = itemsList.filter {
                sectionIds.contains(it.sectionId)
            }
            // Each product row takes the rootParentId of its own section, so it is grouped with
            // that section's top-level ancestor.
            val filteredProductsWithRootParentId = filteredProducts.map {
                BasketItem(it, rootParentId = keptSections.first { item -> item.id == it.sectionId }.rootParentId)
            }

            val items = filteredProductsWithRootParentId.toMutableList()

            // Holds sections that have no products in the list, to be placed in a second pass.
            val sections = mutableListOf<ProductSection>()
            sectionList.forEach { section ->
                val indexOfFirst = items.indexOfFirst { item ->
                    item.t?.sectionId == section.id
                }

                // A header is inserted at the section's first product. The header is marked as a
                // top-level header only when the section is its own root.
                if (indexOfFirst == -1) {
                    sections.add(section)
                } else {
                    items.add(
                        indexOfFirst,
                        BasketItem(
                            section.title,
                            rootParentId = section.rootParentId,
                            section.rootParentId == section.id
                        )
                    )
                }
            }

            // An empty section's header goes before the first row with the same root, or is
            // appended when no such row exists yet.
            sections.forEach { section ->
                val indexOfFirst = items.indexOfFirst { item ->
                    item.getRootParentId() == section.rootParentId
                }.let { index ->
                    if (index == -1) {
                        items.size
                    } else {
                        index
                    }
                }
                items.add(
                    indexOfFirst,
                    BasketItem(section.title, rootParentId = section.rootParentId, section.rootParentId == section.id)
                )
            }

            // order items by the position of their root section in the section list
            return items.sortedWith(
                compareBy { item ->
                    sectionList.indexOfFirst { section -> section.id == item.getRootParentId() }
                }
            ).toMutableList()
        }

    }

    /**
     * A row is either a header, which has a title and no product, or a product row. Both kinds
     * carry the root section id used for grouping, sorting and indexOfItem.
     */
    class BasketItem : SectionItem<Product> {
        private val rootParentId: String
        private val sectionHeader: Boolean

        /**
         * A header row. sectionHeader picks the top-level style in bindSectionHeader.
         */
        constructor(header: String, rootParentId: String, sectionHeader: Boolean) : super(true, header) {
            this.rootParentId = rootParentId
            this.sectionHeader = sectionHeader
        }

        /**
         * A product row, which is never a section header.
         */
        constructor(t: Product, rootParentId: String) : super(t) {
            this.rootParentId = rootParentId
            this.sectionHeader = false
        }

        fun getRootParentId(): String = rootParentId

        fun isSectionHeader(): Boolean = sectionHeader
    }
}
