/*
 * Lists the open product batches from BaseTaskService.productBatchRS in a list searchable by
 * product name. The user picks one through BatchNumberSelectionAdapter, which stores the choice
 * and opens the reading screen. onCreate builds the search field, the header texts, the list and a
 * title-less dialog from add_batch_dialog. manuallyClick fills the dialog's texts and shows it,
 * and onPause and onResume dismiss it again. Back stops the Bluetooth scan service, clears the
 * connection flags and returns to ProbeSelection.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class BatchNumberSelection extends AppCompatActivity {

    /**
     * Assigned in onCreate. The query listener uses it without a null check, so it relies on
     * onCreate having run first.
     */
    private BatchNumberSelectionAdapter adapter;
    /**
     * Built in onCreate. prepareAddBatchDialog, manuallyClick, onPause and onResume all
     * dereference it, so none of them may run before onCreate.
     */
    private Dialog dialog = null;

    /**
     * Filters by product name on submit and on each text change.
     */
    private final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            adapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            adapter.getFilter().filter(newText);
            return true;
        }
    };

    /**
     * Unlike the fragments, this applies no task batch-number restriction. Every batch whose
     * isBatchOpen() is true is kept, in repository order.
     */
    private ArrayList<ProductBatchObject> getOpenBatches(List<ProductBatchObject> unfiltered) {
        ArrayList<ProductBatchObject> batchList = new ArrayList<>();
        for (ProductBatchObject current : unfiltered) {
            if (current.isBatchOpen()) {
                batchList.add(current);
            }
        }
        return batchList;
    }

    /**
     * Only sets the button and title texts. The dialog's content view must already be set, as
     * onCreate does, for these lookups to find the views.
     */
    public void prepareAddBatchDialog() {
        Button mAdd = dialog.findViewById(R.id.button_add);
        TextView mTitle = dialog.findViewById(R.id.title_notification);
        mAdd.setText(R.string.add_batch_number);
        mTitle.setText(R.string.enter_batch_number);
    }

    /**
     * Fills the dialog texts before showing it. create() makes sure the dialog window is built
     * before show().
     */
    public void manuallyClick(View v) {
        prepareAddBatchDialog();
        dialog.create();
        dialog.show();
    }

    /**
     * Clears StillConnected, BTContinue and CallbackBle.shouldContinue, then stops
     * BluetoothScanService. It then opens ProbeSelection and finishes, so this screen does not
     * stay on the back stack.
     */
    @Override
    public void onBackPressed() {
        PrefManager.getInstance().setBoolean("StillConnected", false);
        CallbackBle.shouldContinue = false;
        PrefManager.getInstance().setBoolean("BTContinue", false);
        Intent intent = new Intent(this, BluetoothScanService.class);
        stopService(intent);
        Intent i = new Intent(BatchNumberSelection.this, ProbeSelection.class);
        startActivity(i);
        finish();
    }

    @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_number_selection);
        SearchView searchView = findViewById(R.id.searchView);
        searchView.onActionViewExpanded();
        ImageView topImage = findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.cookcool);
        searchView.setQueryHint("Search Product...");
        // Keeps the keyboard hidden when the screen opens; clearFocus below works with this.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(listener);
        searchView.clearFocus();
        TextView username = findViewById(com.quadarix.app.R.id.user);
        TextView subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        username.setText(PrefManager.getInstance().getUserSet());
        subtitle1.setText(R.string.todays_task);
        subtitle2.setText(R.string.select_a_batch_number);
        RecyclerView result_list = findViewById(R.id.list_batch);
        adapter = new BatchNumberSelectionAdapter(getOpenBatches(BaseTaskService.productBatchRS.getAll()), BatchNumberSelection.this);
        result_list.setAdapter(adapter);
        result_list.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
        // The dialog is built once per activity instance and reused on every manuallyClick.
        dialog = new Dialog(BatchNumberSelection.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_batch_dialog);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the dialog is dismissed on both pause and resume, it never stays open across the
        // activity leaving and returning to the foreground.
        dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialog.dismiss();
    }
}
