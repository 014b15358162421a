/*
 * Drives a RecyclerView from a list of arbitrary objects: each item is matched to an ItemConfig,
 * its layout is inflated with data binding, and the item is set as one binding variable. The
 * config's layoutId doubles as the view type, which onCreateViewHolder inflates directly.
 * BindingItem configs that are LambdaItem or CallbackItem also receive first-bind, bound and
 * unbound hooks. Attachment must come before holder creation because it supplies the inflater, and
 * it subscribes to the list when that list is an ObservableList. A rebind callback defers
 * data-binding updates into RecyclerView's layout pass through a marker payload.
 */
package app.binding.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableList
import androidx.databinding.OnRebindCallback
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * The list is kept as passed, so its size and elements are read live on every callback; variableId
 * is the fallback binding variable for configs that carry none.
 */
class BindingAdapter(private val items: List<Any>,
                     private val variableId: Int?,
                     hasStableIds: Boolean ) : RecyclerView.Adapter<BindingViewHolder<ViewDataBinding>>() {

    // Payload that only re-runs pending bindings instead of a full rebind.
    private val payloadMarker = Any()
    private var recyclerView: RecyclerView? = null
    private var inflater: LayoutInflater? = null
    private val listObserver = ListObserver<BindingViewHolder<ViewDataBinding>>(this)

    /**
     * Keyed by the item's exact runtime class, so a subclass of a registered class finds no entry;
     * values are plain ItemConfig from registerLayout or a BindingItem from registerItem, and
     * registering a class again replaces its entry.
     */
    private val typeItems: LinkedHashMap<Class<*>, ItemConfig?> = LinkedHashMap<Class<*>, ItemConfig?>()
    private var viewTypeResolver: ViewTypeResolver? = null
    private var itemResolver: ItemResolver? = null

    init {
        setHasStableIds(hasStableIds)
    }

    constructor(items: List<Any>, variableId: Int) : this(items, variableId, false)

    fun attachTo(recyclerView: RecyclerView): BindingAdapter {
        // setAdapter makes RecyclerView call onAttachedToRecyclerView, which creates the inflater
        // that onCreateViewHolder needs.
        recyclerView.setAdapter(this)
        return this
    }

    fun <T> registerLayout(clazz: Class<T>, layoutId: Int, variableId: Int?): BindingAdapter {
        typeItems.put(clazz, ItemConfig(layoutId, variableId))
        return this
    }

    fun <T> registerItem(clazz: Class<T>, type: BindingItem<*>): BindingAdapter {
        typeItems.put(clazz, type)
        return this
    }

    /**
     * A non-null itemResolver result wins; otherwise the class map decides, and an unregistered
     * class yields null, which the callers' !! turns into an exception.
     */
    private fun getItemForPosition(position: Int): ItemConfig? {
        if (itemResolver != null) {
            val item =
                itemResolver!!.resolveItem(items[position], position)
            if (item != null) {
                return item
            }
        }
        return typeItems[items[position].javaClass]
    }

    /**
     * The config's own id beats the adapter default: with default 7, ItemConfig(l, null) binds to
     * 7 and ItemConfig(l, 3) binds to 3; if both are null it throws.
     */
    private fun resolveVariableId(item: ItemConfig): Int {
        val layoutConfigId = if (item.variableId == null)
            variableId
        else
            item.variableId

        return layoutConfigId ?: throw IllegalStateException("No variable specified for type " + item.javaClass.simpleName)

    }

    /**
     * True only for a non-empty list made up solely of payloadMarker; an empty list or any other
     * payload means a full bind.
     */
    private fun isPayloadOnly(payloads: MutableList<Any>): Boolean {
        if (payloads.isEmpty()) {
            return false
        }
        for (payload in payloads) {
            if (payload != payloadMarker) {
                return false
            }
        }

        return true
    }

    private fun dispatchOnBound(holder: BindingViewHolder<ViewDataBinding>, item: BindingItem<ViewDataBinding>) {
        if (item is LambdaItem<ViewDataBinding>) {
            if (item.onBound != null) item!!.onBound!!.invoke(holder)
        } else if (item is CallbackItem<ViewDataBinding>) {
            (item as CallbackItem<ViewDataBinding>).onBound(holder)
        }
    }

    /**
     * Runs only while isBound is false, and this adapter never clears it, so listeners and onBind
     * or onFirstBind run once per holder, not again when a recycled holder shows another item.
     */
    private fun dispatchBind(holder: BindingViewHolder<ViewDataBinding>, item: BindingItem<ViewDataBinding>) {
        if (item is LambdaItem<ViewDataBinding>) {
            attachClickListeners(holder, item as LambdaItem<ViewDataBinding>)
            if (item.onBind != null) item!!.onBind!!.invoke(holder)
        } else if (item is CallbackItem<ViewDataBinding>) {
            (item as CallbackItem<ViewDataBinding>).onFirstBind(holder)
        }
        holder.isBound = true
    }

    private fun dispatchOnUnbound(holder: BindingViewHolder<ViewDataBinding>, item: BindingItem<ViewDataBinding>) {
        if (item is LambdaItem<ViewDataBinding>) {
            if (item.onUnbind != null) item!!.onUnbind!!.invoke(holder)
        } else if (item is CallbackItem<ViewDataBinding>) {
            (item as CallbackItem<ViewDataBinding>).onUnbound(holder)
        }
    }

    private fun attachClickListeners(holder: BindingViewHolder<ViewDataBinding>, item: LambdaItem<ViewDataBinding>) {
        if (item.onClick != null) {
            // The lambda captures the holder, not an item, so a reused holder reports whatever it
            // is bound to at click time.
            holder.itemView.setOnClickListener { v -> item!!.onClick!!.invoke(holder) }
        }
        if (item.onLongClick != null) {
            holder.itemView.setOnLongClickListener { v ->
                item!!
                    .onLongClick!!.invoke(holder)
                true
            }
        }
    }

    override fun onBindViewHolder(holder: BindingViewHolder<ViewDataBinding>, position: Int) {
        val item = getItemForPosition(position)!!
        // executePendingBindings applies the variable at once, so the views already show this item
        // when the hooks below run.
        holder.binding.setVariable(resolveVariableId(item), items[position])
        holder.binding.executePendingBindings()
        // Plain ItemConfig entries from registerLayout get no hooks.
        if (item is BindingItem<*>) {
            val bindingItem: BindingItem<ViewDataBinding> =
                item as BindingItem<ViewDataBinding>
            if (!holder.isBound) {
                dispatchBind(holder, bindingItem)
            }
            dispatchOnBound(holder, bindingItem)
        }
    }

    override fun onBindViewHolder(holder: BindingViewHolder<ViewDataBinding>, position: Int, payloads: MutableList<Any>) {
        // Marker-only payloads, queued by onCanceled, just flush the pending binding; otherwise
        // super runs the full two-argument bind.
        if (isPayloadOnly(payloads)) {
            holder.binding.executePendingBindings()
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    public override fun  onCreateViewHolder(view: ViewGroup, i: Int): BindingViewHolder<ViewDataBinding> {
        // i is the layout resource id from getItemViewType; inflater stays null until the adapter
        // is attached.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater!!, i, view, false)
        val holder = BindingViewHolder<ViewDataBinding>(binding)

        binding.addOnRebindCallback(object : OnRebindCallback<ViewDataBinding>() {
            // Under the data-binding contract, true lets the rebind run now: it is allowed only
            // mid-layout and canceled otherwise, including while detached.
            override fun onPreBind(binding: ViewDataBinding): Boolean {
                return if (recyclerView == null) false else recyclerView!!.isComputingLayout
            }

            override fun onCanceled(binding: ViewDataBinding) {
                // A canceled rebind is re-requested as an item change carrying payloadMarker, so
                // it runs in the next layout pass; while detached nothing is scheduled.
                if (recyclerView == null || recyclerView!!.isComputingLayout) return

                val position: Int = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(
                        position,
                        payloadMarker
                    )
                }
            }
        })
        return holder
    }


    override fun onViewRecycled(holder: BindingViewHolder<ViewDataBinding>) {
        val position: Int = holder.adapterPosition
        // The holder may have lost its position or the list may have shrunk; unbound hooks are
        // then skipped.
        if (position == RecyclerView.NO_POSITION || position >= items.size) {
            return
        }

        val item = getItemForPosition(position)!!
        if (item is BindingItem<*>) {
            dispatchOnUnbound(
                holder,
                item as BindingItem<ViewDataBinding>
            )
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    public override fun getItemId(i: Int): Long {
        if (hasStableIds()) {
            val item = items[i]
            // With stable ids on, every item must implement StableId; the first one that doesn't
            // throws.
            if (item  !is StableId) {
                throw IllegalStateException(item.javaClass.simpleName + " must implement StableId interface.")
            }
            return (item as StableId).stableId
        }
        return super.getItemId(i)
    }

    public override fun getItemViewType(i: Int): Int {
        val itemType = if (viewTypeResolver != null)
            viewTypeResolver!!.resolveViewType(items[i], i)
        else {
            val typeItem = if (itemResolver == null)
                null
            else
                itemResolver!!.resolveItem(items[i], i)
            if (typeItem == null) null else typeItem.layoutId
        }
        // Order: viewTypeResolver, then a non-null itemResolver result's layoutId, then the
        // registered class config; with none of these, the item is rejected.
        return itemType
            ?: (getItemForPosition(i)?.layoutId?: throw RuntimeException("Invalid object at position " + i + ": " + items[i].javaClass))
    }

    public override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // Subscribes only on the first attachment, so later attachments don't add listObserver
        // twice.
        if (recyclerView == null) {
            if (items is ObservableList<*>) {
                (items as ObservableList<Any>)
                    .addOnListChangedCallback(
                        listObserver
                    )
            }
        }
        recyclerView = rv
        inflater = LayoutInflater.from(rv.getContext())
    }

    public override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        if (recyclerView != null) {
            if (items is ObservableList<*>) {
                (items as ObservableList<Any>)
                    .removeOnListChangedCallback(
                        listObserver
                    )
            }
        }
        recyclerView = null
    }
}
