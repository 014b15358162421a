/*
 * Pairs a layout resource with an optional binding variable id, null meaning the adapter default.
 */
package app.binding.recycler

open class ItemConfig(
    open val layoutId: Int,
    open val variableId: Int?
)
