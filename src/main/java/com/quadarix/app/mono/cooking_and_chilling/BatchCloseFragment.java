/*
 * Shows, under the second tab of the batch pager, the product batches whose isBatchOpen() is
 * false, in a list searchable by product name. onCreateView reads every batch from
 * BaseTaskService.productBatchRS, passes them through filterOpenBatches and hands the result to a
 * BatchNumberSelectionAdapter. The search listener drives the adapter's filter, and the adapter
 * handles row taps. When the saved task is a batch task bound to one batch number, only that batch
 * is kept.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.LayoutUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class BatchCloseFragment extends BaseFragment {

    /**
     * The query listener is attached before this is assigned in onCreateView, so the query
     * callbacks check it for null before filtering.
     */
    private BatchNumberSelectionAdapter adapter;
    /**
     * Filtering runs when a query is submitted and when the text changes, so clearing the text
     * restores the full list.
     */
    private final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (adapter != null && adapter.getFilter() != null) {
                adapter.getFilter().filter(query);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            if (adapter != null && adapter.getFilter() != null) {
                adapter.getFilter().filter(query);
            }
            return true;
        }
    };

    /**
     * Keeps only batches whose isBatchOpen() is false, in repository order, and re-reads the
     * preferences for each batch. Example: with TaskBatchNo "B12" and BatchOrNotBatch "Batch",
     * closed batches B11 and B12 give just B12. With TaskBatchNo empty, "None" or "null", or with
     * BatchOrNotBatch set to anything other than "Batch", every closed batch is kept.
     */
    private ArrayList<ProductBatchObject> filterOpenBatches(List<ProductBatchObject> unfiltered) {
        ArrayList<ProductBatchObject> batchList = new ArrayList<>();
        for (ProductBatchObject current : unfiltered) {
            if (!current.isBatchOpen()) {
                // A batch task bound to one batch number only lists that batch
                if (!PrefManager.getInstance().getStringWithDefault("TaskBatchNo", "").isEmpty() && !PrefManager.getInstance().getStringWithDefault("TaskBatchNo", "").equals("None") && !PrefManager.getInstance().getStringWithDefault("TaskBatchNo", "").equals("null") && PrefManager.getInstance().getStringWithDefault("BatchOrNotBatch", "").equals("Batch")) {
                    if (current.getBatchNo().equals(PrefManager.getInstance().getStringWithDefault("TaskBatchNo", ""))) {
                        batchList.add(current);
                    }
                } else {
                    batchList.add(current);
                }
            }
        }
        return batchList;
    }


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as BatchOpenFragment; only the batch filter differs.
        View view = inflater.inflate(R.layout.fragment_batch_open, container, false);
        SearchView searchView = view.findViewById(R.id.searchView);
        RecyclerView recyclerView = view.findViewById(R.id.list_batch);
        // Expands the search field, then hides the soft keyboard and clears focus so the screen
        // opens without the keyboard covering the list.
        searchView.onActionViewExpanded();
        searchView.setQueryHint("Search Product...");
        LayoutUtil.setSoftInputAlwaysHidden(getActivity());
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(listener);
        searchView.clearFocus();
        // The list is a snapshot of the repository taken when the view is created.
        adapter = new BatchNumberSelectionAdapter(filterOpenBatches(BaseTaskService.productBatchRS.getAll()), mActivity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    protected void initData() {

    }
}
