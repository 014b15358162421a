/*
 * Shows, under the first tab of the batch pager, the batches whose isBatchOpen() is true, in a
 * list searchable by product name. onCreateView reads all batches from
 * BaseTaskService.productBatchRS and keeps the open ones through filterClosedBatches. It passes
 * them to a BatchNumberSelectionAdapter, which handles searching and row taps. When the saved task
 * is a batch task bound to one batch number, only that batch is listed; otherwise open batches
 * whose number is the text "None" or "null" are left out.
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
import com.quadarix.app.mono.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class BatchOpenFragment extends BaseFragment {

    /**
     * Assigned in onCreateView after the query listener is attached, so the listener checks for
     * null before filtering.
     */
    private BatchNumberSelectionAdapter adapter ;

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
     * Keeps only batches whose isBatchOpen() is true. Example: with TaskBatchNo "B12" and
     * BatchOrNotBatch "Batch", open batches B11 and B12 give just B12. With no bound task, open
     * batches "B11", "None" and "null" give just B11. The "None"/"null" exclusion applies only
     * when no batch is bound.
     */
    private ArrayList<ProductBatchObject> filterClosedBatches(List<ProductBatchObject> unfiltered) {
        ArrayList<ProductBatchObject> batchList = new ArrayList<>();
        for (int indice = 0; indice < unfiltered.size() ; indice++) {
            if(unfiltered.get(indice).isBatchOpen()){
                // A batch task bound to one batch number only lists that batch
                if (!PrefManager.getInstance().getStringWithDefault("TaskBatchNo", "").isEmpty() && !PrefManager.getInstance().getStringWithDefault("TaskBatchNo", "").equals("None") && !PrefManager.getInstance().getStringWithDefault("TaskBatchNo", "").equals("null") && PrefManager.getInstance().getStringWithDefault("BatchOrNotBatch", "").equals("Batch")) {
                    if(unfiltered.get(indice).getBatchNo().equals(PrefManager.getInstance().getStringWithDefault("TaskBatchNo", ""))){
                        batchList.add(unfiltered.get(indice));
                    }
                }else {
                    // Logs each batch number checked when no batch is bound.
                    LogUtils.log("bathc: " + unfiltered.get(indice).getBatchNo());
                    if(!(unfiltered.get(indice).getBatchNo().equals("None")) && !(unfiltered.get(indice).getBatchNo().equals("null"))){
                        batchList.add(unfiltered.get(indice));
                    }
                }
            }
        }
        return batchList;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch_open, container, false);
        SearchView searchView = view.findViewById(R.id.searchView);
        RecyclerView recyclerView = view.findViewById(R.id.list_batch);
        searchView.onActionViewExpanded();
        searchView.setQueryHint("Search Product...");
        LayoutUtil.setSoftInputAlwaysHidden(getActivity());
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(listener);
        searchView.clearFocus();
        // The list is taken from the repository once, when the view is created.
        adapter = new BatchNumberSelectionAdapter(filterClosedBatches(BaseTaskService.productBatchRS.getAll()), mActivity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    protected void initData() {

    }
}
