/*
 * Lets a list entry report the integer type of view it is shown with.
 */
package adapter

interface ListItem {
    fun getItemType(): Int
}
