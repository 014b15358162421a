/*
 * Item base with empty overridable hooks: first bind once per holder, bound on every bind, unbound
 * on recycle.
 */
package app.binding.recycler

import androidx.databinding.ViewDataBinding

open class CallbackItem<B : ViewDataBinding> protected constructor(
) : BindingItem<B>(0, null) {
    open fun onFirstBind(holder: BindingViewHolder<B>) {
    }

    open fun onBound(holder: BindingViewHolder<B>) {
    }

    open fun onUnbound(holder: BindingViewHolder<B>) {
    }
}
