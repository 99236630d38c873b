/*
 * Lets one adapter hold headers and items: the item's isHeader flag picks the view type, the view
 * type picks the layout, and binding goes to bindSectionHeader or bindItem in the same way.
 */
package recycler

import adapters.BaseItemAdapter
import section.SectionItem

/** A list of section headers and items, each kind with its own layout. */
abstract class SectionRecyclerAdapter<T : SectionItem<*>, VH : RecyclerViewHolder>(
    private val itemLayout: Int,
    private val headerLayout: Int,
    data: List<T>
) : BaseItemAdapter<T, VH>(data) {

    abstract fun bindItem(helper: VH, item: T)

    abstract fun bindSectionHeader(helper: VH, item: T)

    /**
     * Any type but SECTION_HEADER_VIEW, 0 included, gets the item layout.
     */
    override fun getLayoutRes(viewType: Int) = if (viewType == SECTION_HEADER_VIEW) headerLayout else itemLayout

    /**
     * A header gives SECTION_HEADER_VIEW (1), an item 0; with no item at the position the
     * superclass decides.
     */
    override fun getItemViewType(position: Int) = getItem(position)?.let { if (it.isHeader) SECTION_HEADER_VIEW else 0 } ?: super.getItemViewType(position)

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position) ?: return
        if (item.isHeader) bindSectionHeader(holder, item) else bindItem(holder, item)
    }

    companion object {
        const val SECTION_HEADER_VIEW = 1
    }
}
