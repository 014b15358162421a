/*
 * Wraps a binding's root view as a holder and records whether first-bind setup has already run.
 */
package app.binding.recycler

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

open class BindingViewHolder<out B : ViewDataBinding>(val binding: B) :
    RecyclerView.ViewHolder(
        binding.root
    ) {
    var isBound: Boolean = false
}
