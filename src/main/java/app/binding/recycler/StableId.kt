package app.binding.recycler

/**
 * Items shown by a BindingAdapter with stable ids on must implement this; the id is the row's
 * RecyclerView item id.
 */
interface StableId {
    val stableId: Long
}
