/*
 * Maps an item and its position to a view type, which the adapter inflates as a layout id.
 */
package app.binding.recycler

interface ViewTypeResolver {
    fun resolveViewType(item: Any, position: Int): Int
}
