package app.binding.recycler

import androidx.databinding.ViewDataBinding

/**
 * A BindingItem whose callbacks are lambdas set through the fluent setters: onBind runs on the
 * first bind of a holder, onBound on every full bind, onUnbind when the holder is recycled;
 * onClick and onLongClick are attached to the row on its first bind.
 */
open class LambdaItem<B : ViewDataBinding>(layoutId: Int, variableId: Int? = null) :
    BindingItem<B>(layoutId, variableId) {

    var onBind: ((BindingViewHolder<B>) -> Unit)? = null
        private set
    var onBound: ((BindingViewHolder<B>) -> Unit)? = null
        private set
    var onUnbind: ((BindingViewHolder<B>) -> Unit)? = null
        private set
    var onClick: ((BindingViewHolder<B>) -> Unit)? = null
        private set
    var onLongClick: ((BindingViewHolder<B>) -> Unit)? = null
        private set

    fun onBind(action: (BindingViewHolder<B>) -> Unit): LambdaItem<B> = apply { onBind = action }

    fun onBound(action: (BindingViewHolder<B>) -> Unit): LambdaItem<B> = apply { onBound = action }

    fun onUnbind(action: (BindingViewHolder<B>) -> Unit): LambdaItem<B> = apply { onUnbind = action }

    fun onClick(action: (BindingViewHolder<B>) -> Unit): LambdaItem<B> = apply { onClick = action }

    fun onLongClick(action: (BindingViewHolder<B>) -> Unit): LambdaItem<B> = apply { onLongClick = action }
}
