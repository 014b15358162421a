/*
 * Abstract ItemConfig subtype the adapter checks for before running lifecycle hooks.
 */
package app.binding.recycler

import androidx.databinding.ViewDataBinding

abstract class BindingItem<B : ViewDataBinding>(
    layoutId: Int,
    variableId: Int?
) : ItemConfig(
    layoutId,
    variableId
)
