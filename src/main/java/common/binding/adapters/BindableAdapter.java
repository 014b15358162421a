package common.binding.adapters;

import java.util.List;
import java.util.Set;

/**
 * A RecyclerView adapter that the binding adapters in RecyclerViewBindingAdapters can feed: the
 * whole list, or the positions whose rows changed.
 */
public interface BindableAdapter<T> {
    void setData(List<T> items);

    void changedPositions(Set<Integer> positions);
}
