package app.binding.recycler

interface ItemResolver {
    /**
     * The config for the item at this position, or null to fall back to the class registered
     * for the item.
     */
    fun resolveItem(item: Any, position: Int): ItemConfig?
}
