package common.binding.adapters;

import androidx.databinding.BindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Set;

/**
 * Binding adapters for the RecyclerView attributes "alerts" and "changedPositions": each hands the
 * bound value to the view's adapter when that adapter is a BindableAdapter. A null value (no view
 * model yet) is ignored.
 */
public class RecyclerViewBindingAdapters {
    @BindingAdapter("alerts")
    @SuppressWarnings("unchecked")
    public static void setAlerts(RecyclerView recyclerView, List<?> items) {
        if (items != null && recyclerView.getAdapter() instanceof BindableAdapter) {
            ((BindableAdapter<Object>) recyclerView.getAdapter()).setData((List<Object>) items);
        }
    }

    @BindingAdapter("changedPositions")
    public static void setChangedPositions(RecyclerView recyclerView, Set<Integer> positions) {
        if (positions != null && recyclerView.getAdapter() instanceof BindableAdapter) {
            ((BindableAdapter<?>) recyclerView.getAdapter()).changedPositions(positions);
        }
    }
}
