/*
 * Lists all hand probes, contact probes followed by non-contact ones, in a RecyclerView so a probe
 * can be picked without an NFC scan. onCreate requests scan permissions, sets the texts and wires
 * the refresh button. onResume stops the Bluetooth service and rebuilds the list from the
 * BaseTaskService stores. A refresh starts an InvokeActUtil load when online and rebuilds the list
 * on the UI thread when its listener fires. Back clears the Bluetooth connection flags and the
 * saved probe address.
 */
package com.quadarix.app.mono.upgrade_ble_work.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.InternetChecker;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProbeListAdapter;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProbeListActivity extends BaseActivity {

    public static ProductObject productObject;
    List<ProbeObject> listProbe, listProbeNoContact;
    RecyclerView probeList;
    Button manually;
    /**
     * Combined list given to the adapter; it is rebuilt on each refresh.
     */
    ArrayList<ProbeObject> listprobes;


    /**
     * Location comes first. If neither fine nor coarse location is granted, only fine location is
     * requested, with code 1. Bluetooth and BLUETOOTH_ADMIN are checked only once location is
     * held, and both are requested with code 2 if either is missing. So with nothing granted, one
     * call asks only for location.
     */
    private void requestScanPermissions() {


        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Utils.logDebug("PERMISSION Location ALREADY GIVEN");


            if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)== PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN)== PackageManager.PERMISSION_GRANTED)
            {
                Utils.logDebug("PERMISSION Bluetooth ALREADY GIVEN");

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                        2);
            }
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);

        }


    }


    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * Clears the old list, copies the contact probes into a new list, appends every non-contact
     * probe and sets a fresh adapter on each call. If the contact store returns null, no new list
     * or adapter is built.
     */
    private void refreshProbeList() {
        listProbe = BaseTaskService.handprobeRS.getAll();
        listProbeNoContact = BaseTaskService.handprobeNonContactRS.getAll();
        if (listprobes != null && listprobes.size() > 0)
            listprobes.clear();
        if (listProbe != null) {
            listprobes = new ArrayList<>(listProbe);
            for (int i = 0; i < listProbeNoContact.size(); i++) {
                listprobes.add(listProbeNoContact.get(i));
                LogUtils.log("No COntact:" + listProbeNoContact.get(i).getName() + "  " + listProbeNoContact.get(i).getTypeCode());
            }
            NewProbeListAdapter scannerAdapterOld = new NewProbeListAdapter(listprobes);
            probeList.setAdapter(scannerAdapterOld);
            scannerAdapterOld.notifyDataSetChanged();
        }
    }

    /**
     * After the base back handling, it signals BluetoothScanService and CallbackBle through their
     * static flags, resets the connection and continue flags, and clears BleSet, the probe address
     * an NFC scan saves.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PrefManager.getInstance().putBoolean("CookingChillingConnectionEstablished",false);
        BluetoothScanService.interrupt = true;
        CallbackBle.shouldContinue = false;
        PrefManager.getInstance().putBoolean("BTContinue", false);
        PrefManager.getInstance().putString("BleSet", "");
        finish();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probe_selection_old);
        requestScanPermissions();

        TextView userFullNameTextView = findViewById(com.quadarix.app.R.id.user);
        manually = findViewById(R.id.manually);
        Button refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setVisibility(View.VISIBLE);
        probeList = findViewById(R.id.probe_list);
        probeList.setLayoutManager(new LinearLayoutManager(this));
        TextView subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        ImageView paimage = findViewById(com.quadarix.app.R.id.pa_image);
        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);
        userFullNameTextView.setText(getPrefManager().getUserFullName());
        subtitle1.setTypeface(tf);
        // Subtitle by mode: the deliveries text first, then the task text, else the default
        // probe-selection text.
        if (getPrefManager().getBoolean("DeliveriesProbe", false)) {
            subtitle1.setText(ExtensionsKt.getResourceString(this, R.string.activity_product_supplier_subtitle1_text));
        } else {
            if (getPrefManager().getBoolean("TaskProbe", false)) {
                subtitle1.setText(R.string.activity_procedure_subtitle1_text);
            } else {
                subtitle1.setText(ExtensionsKt.getResourceString(this, R.string.activity_probe_selection_subtitle1_text));
            }
        }
        subtitle2.setTypeface(tf);
        subtitle2.setText(R.string.activity_probe_selection_subtitle2_text);
        paimage.setImageResource(R.drawable.probe_icon_2022);
        userFullNameTextView.setTypeface(tf);
        // The manual-entry button is always hidden on this screen.
        manually.setVisibility(View.GONE);


        refreshButton.setOnClickListener(v -> {

            // When offline, a tap only shows a toast and leaves the list as it is.
            if (InternetChecker.isConnected(this)) {
                InvokeActUtil.getDefault().loadFor(this, InvokeActUtil.DIRECTION.PROBE_DIR);

                // Each online tap registers the listener again. It holds only a weak reference and
                // checks isDestroyed, so a callback after the activity is gone does nothing.
                // refreshProbeList runs on the UI thread because it changes the RecyclerView.
                WeakReference<ProbeListActivity> activityRef = new WeakReference<>(this);
                InvokeActUtil.getDefault().setProbeListListener(() -> {
                    ProbeListActivity activity = activityRef.get();
                    if (activity != null && !activity.isDestroyed()) {
                        activity.runOnUiThread(() -> activity.refreshProbeList());
                    }
                });
            } else {
                ExtensionsKt.showToast(this, "You are offline");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenSelect("ProbeSelectionActivity");
        Utils.logDebug("onResume MainActivity");
        // The Bluetooth service is stopped on every resume, before the list is rebuilt from the
        // current stores.
        Utils.stopBluetoothService(this);
        refreshProbeList();
    }
}
