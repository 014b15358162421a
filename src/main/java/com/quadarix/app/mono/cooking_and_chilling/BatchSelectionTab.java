/*
 * Starts a batch for the task picked in ListaTaskAdapter. The user either reuses an existing batch
 * from one of the two tabs, or creates a new batch automatically or by typing a number in a
 * dialog. onCreate reads the task from the static ListaTaskAdapter.object and shows only one of
 * the manual or automatic buttons, chosen by the SwitchBatchSetting preference. It also wires a
 * two-tab ViewPager through BatchPageAdapter. Both new-batch paths write batch flags to
 * PrefManager and then open ProductTab when the task has a category name, or CategoryActivity when
 * it does not.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.ExtensionsKt;

public class BatchSelectionTab extends BaseActivity {
    TextView username;
    ImageView topImage;
    TextView subtitle1;
    TextView subtitle2;
    Button manually;
    Button automatic;
    /**
     * Set in onCreate from ListaTaskAdapter.object. automaticClick and the dialog's add button
     * read it without a null check.
     */
    TaskAndInstructionObject object;
    public static ProductObject productObject;
    Dialog dialog = null;


    /**
     * Wires the add button each time the dialog is prepared; setOnClickListener replaces the
     * earlier listener rather than adding one. An empty entry shows a toast and leaves the dialog
     * open. Any other entry is saved as Batch with FromExistingBatch false.
     */
    public void prepareAddBatchDialog() {
        Button mAdd = dialog.findViewById(R.id.button_add);
        TextView mTitle = dialog.findViewById(R.id.title_notification);
        EditText mBatch = dialog.findViewById(R.id.batch_toadd);
        mAdd.setText(R.string.add_batch_number);
        mTitle.setText(R.string.enter_batch_number);
        mAdd.setOnClickListener(v -> {
            if (!mBatch.getText().toString().equals("")) {
                PrefManager.getInstance().setString("Batch", mBatch.getText().toString());
                PrefManager.getInstance().setBoolean("FromExistingBatch", false);
                // An empty process name leaves any earlier ProcessName preference in place.
                if (!object.getProcess().equals("")) {
                    PrefManager.getInstance().setString("ProcessName", object.getProcess());
                }
                // With a category name present, the schedule flags are set and ProductTab opens.
                // Without one, those flags are skipped and CategoryActivity opens.
                if (!object.getCategoryName().equals("")) {
                    PrefManager.getInstance().setInt("CategoryId", object.getCategoryId());
                    PrefManager.getInstance().setBoolean("FromTaskSchedule", true);
                    PrefManager.getInstance().setBoolean(Constants.PROBE_LIST, false);
                    PrefManager.getInstance().setBoolean("AutomaticBatch", false);
                    PrefManager.getInstance().setBoolean("SingleProbeTask", false);
                    PrefManager.getInstance().setBoolean("ScanningProbe", false);
                    PrefManager.getInstance().setBoolean("Manually", false);
                    // NewBatchNumber true marks a typed number; automaticClick sets it to false.
                    PrefManager.getInstance().setBoolean("NewBatchNumber", true);
                    Intent i = new Intent(BatchSelectionTab.this, ProductTab.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(BatchSelectionTab.this, CategoryActivity.class);
                    startActivity(i);
                }
                // The dialog is dismissed after the next screen is started, so it is gone if the
                // user comes back.
                dialog.dismiss();
            } else {
                Toast.makeText(BatchSelectionTab.this, "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Follows the same routing as the dialog's add button, but sets AutomaticBatch true, stores no
     * Batch value and needs no input.
     */
    public void automaticClick(View v) {
        PrefManager.getInstance().setBoolean("FromExistingBatch", false);
        PrefManager.getInstance().setBoolean("AutomaticBatch", true);
        if (!object.getProcess().equals("")) {
            PrefManager.getInstance().setString("ProcessName", object.getProcess());
        }
        if (!object.getCategoryName().equals("")) {
            PrefManager.getInstance().setInt("CategoryId", object.getCategoryId());
            PrefManager.getInstance().setBoolean("FromTaskSchedule", true);
            PrefManager.getInstance().setBoolean(Constants.PROBE_LIST, false);
            PrefManager.getInstance().setBoolean("SingleProbeTask", false);
            PrefManager.getInstance().setBoolean("ScanningProbe", false);
            PrefManager.getInstance().setBoolean("Manually", false);
            PrefManager.getInstance().setBoolean("NewBatchNumber", false);
            Intent i = new Intent(BatchSelectionTab.this, ProductTab.class);
            startActivity(i);
        } else {
            Intent i = new Intent(BatchSelectionTab.this, CategoryActivity.class);
            startActivity(i);
        }
    }

    public void manuallyClick(View v) {
        prepareAddBatchDialog();
        dialog.create();
        dialog.show();
    }

    /**
     * Clears the connection flags and stops BluetoothScanService before finishing. Unlike
     * BatchNumberSelection, it opens no other screen.
     */
    @Override
    public void onBackPressed() {
        PrefManager.getInstance().setBoolean("StillConnected", false);
        CallbackBle.shouldContinue = false;
        PrefManager.getInstance().setBoolean("BTContinue", false);
        Intent intent = new Intent(this, BluetoothScanService.class);
        stopService(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_selection_tab);
        username = findViewById(com.quadarix.app.R.id.user);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.cookcool);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);

        subtitle1.setText(R.string.todays_task);
        subtitle2.setText(R.string.select_a_batch_number);

        manually = findViewById(R.id.batch_manually);
        automatic = findViewById(R.id.automatically_batch);

        object = ListaTaskAdapter.object;

        dialog = new Dialog(BatchSelectionTab.this);

        // Only one way to create a new batch is offered: manual entry when SwitchBatchSetting is
        // true, automatic otherwise, including when the preference is unset.
        if (PrefManager.getInstance().getBooleanWithDefault("SwitchBatchSetting", false)) {
            manually.setVisibility(View.VISIBLE);
            automatic.setVisibility(View.GONE);
        } else {
            manually.setVisibility(View.GONE);
            automatic.setVisibility(View.VISIBLE);
        }

        username.setText(PrefManager.getInstance().getUserSet());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_batch_dialog);

        // The tabs are added before the pager adapter is built because BatchPageAdapter takes its
        // page count from getTabCount(), here 2.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab today = tabLayout.newTab();
        today.setText(ExtensionsKt.getResourceString(this,R.string.activity_batch_selection_tab_open));
        tabLayout.addTab(today);
        TabLayout.Tab all = tabLayout.newTab();
        all.setText(ExtensionsKt.getResourceString(this,R.string.activity_batch_selection_tab_close));
        tabLayout.addTab(all);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = findViewById(R.id.pager);
        BatchPageAdapter adapter = new BatchPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), BatchSelectionTab.this);
        viewPager.setAdapter(adapter);
        linkViewPagerWithTabs(viewPager, tabLayout);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialog.dismiss();
    }
}
