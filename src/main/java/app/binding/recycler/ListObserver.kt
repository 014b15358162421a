package app.binding.recycler

import android.os.Looper
import androidx.databinding.ObservableList
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Passes the changes of an ObservableList on to the adapter that shows it, as the matching
 * notify calls. The adapter is held weakly, so a list that outlives its screen does not keep it.
 * The list must be changed on the main thread.
 */
class ListObserver<H : RecyclerView.ViewHolder>(adapter: RecyclerView.Adapter<H>) :
    ObservableList.OnListChangedCallback<ObservableList<Any>>() {

    private val reference = WeakReference(adapter)

    private val adapter: RecyclerView.Adapter<H>?
        get() {
            check(Looper.myLooper() == Looper.getMainLooper()) { "The ObservableList must be changed on the main thread" }
            return reference.get()
        }

    override fun onChanged(sender: ObservableList<Any>) {
        adapter?.notifyDataSetChanged()
    }

    override fun onItemRangeChanged(sender: ObservableList<Any>, positionStart: Int, itemCount: Int) {
        adapter?.notifyItemRangeChanged(positionStart, itemCount)
    }

    override fun onItemRangeInserted(sender: ObservableList<Any>, positionStart: Int, itemCount: Int) {
        adapter?.notifyItemRangeInserted(positionStart, itemCount)
    }

    override fun onItemRangeMoved(sender: ObservableList<Any>, fromPosition: Int, toPosition: Int, itemCount: Int) {
        val adapter = adapter ?: return
        for (i in 0 until itemCount) {
            adapter.notifyItemMoved(fromPosition + i, toPosition + i)
        }
    }

    override fun onItemRangeRemoved(sender: ObservableList<Any>, positionStart: Int, itemCount: Int) {
        adapter?.notifyItemRangeRemoved(positionStart, itemCount)
    }
}
