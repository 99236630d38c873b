package adapter

/**
 * An item of a list adapter; getItemType picks its layout.
 */
interface ListItem {
    fun getItemType(): Int
}
