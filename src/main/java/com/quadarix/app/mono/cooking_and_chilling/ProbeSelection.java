/*
 * Shows the contact and non-contact hand probes held in BaseTaskService, lets the user reload that
 * data when online, and routes a manual reading to the next screen. refreshProbeList merges both
 * probe lists into one adapter. The manual handler takes the first non-contact probe, saves its
 * type, number and name in PrefManager, then picks a destination from preference flags and the
 * task object taken from ListaTaskAdapter. Going back and resuming both clear the Bluetooth
 * session flags kept in PrefManager and in static fields of the scan classes.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.InternetChecker;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.interfaces.OnDataLoadListener;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProbeSelection extends BaseActivity {

    RecyclerView probeList;


    /**
     * listProbe and listProbeNoContact are the current contact and non-contact lists from
     * BaseTaskService; listprobes is their merged copy given to the adapter.
     */
    List<ProbeObject> listProbe;
    List<ProbeObject> listProbeNoContact;
    /**
     * Product picked by selectProductById or routeAfterCategorySelection; being static, it is
     * shared by every instance of this activity.
     */
    static ProductObject productObject;
    ArrayList<ProbeObject> listprobes;
    int myPermissionRequest = 1;

    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * Leaving the screen resets the Bluetooth session: the BLE settings string is emptied, the
     * connection and continue flags go false, and the scan service and BLE callback are told to
     * stop through their static flags.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        PrefManager.getInstance().setString("BleSet","");
        PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished",false);
        BluetoothScanService.interrupt=true;
        CallbackBle.shouldContinue = false;
        PrefManager.getInstance().setBoolean("BTContinue", false);
        finish();

    }




    @Override
    @SuppressLint("NotifyDataSetChanged")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_probe_selection_old);

        // Coarse location is asked for up front because Android releases before 12 return no
        // Bluetooth LE scan results without a location permission; the request does not block the
        // rest of onCreate.
        ActivityCompat.
                requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, myPermissionRequest);


        TextView user = findViewById(com.quadarix.app.R.id.user);
        Button manuallybutton =findViewById(R.id.manually);
        Button refreshbutton = findViewById(R.id.refreshButton);
        PrefManager.getInstance().setBoolean("FromTaskSchedule", false);
        // Task context is read once here from the static field in ListaTaskAdapter; null means no
        // task is being worked, which sends the manual flow to CategoryActivity.
        TaskAndInstructionObject objecttasks = ListaTaskAdapter.object;
        refreshbutton.setVisibility(View.VISIBLE);

        probeList = findViewById(R.id.probe_list);
        probeList.setLayoutManager(new LinearLayoutManager(this));

        // Must run before the size check below, since it is what assigns listProbeNoContact.
        refreshProbeList();
        if(listProbeNoContact.size()!=0)
            manuallybutton.setVisibility(View.VISIBLE);
        else
            manuallybutton.setVisibility(View.GONE);
        TextView tv1,tv2;
        tv1 = findViewById(com.quadarix.app.R.id.subtitle1);
        tv2 = findViewById(com.quadarix.app.R.id.subtitle2);
        ImageView imageView = findViewById(com.quadarix.app.R.id.pa_image);
        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);
        user.setText(getPrefManager().getUserName());
        tv1.setTypeface(tf);

        if (getPrefManager().getBoolean("DeliveriesProbe", false)) {
            tv1.setText(ExtensionsKt.getResourceString(this,R.string.activity_product_supplier_subtitle1_text));
        } else if (getPrefManager().getBoolean("TaskProbe", false)) {
            tv1.setText(R.string.activity_procedure_subtitle1_text);
        } else {
            tv1.setText(ExtensionsKt.getResourceString(this, R.string.activity_probe_selection_subtitle1_text));
        }

        tv2.setTypeface(tf);
        tv2.setText(R.string.activity_probe_selection_subtitle2_text);

        imageView.setImageResource(R.drawable.probe_icon_2022);
        user.setTypeface(tf);



        manuallybutton.setVisibility(View.GONE);

        // Reloading needs a connection; when online, InvokeActUtil fetches the probe data and
        // calls back when done, and the list is rebuilt from the refreshed BaseTaskService lists.
        refreshbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetChecker.isConnected(ProbeSelection.this)) {
                    InvokeActUtil.getInstance().loadFor(ProbeSelection.this, InvokeActUtil.DIRECTION.PROBE_DIR);
                    // A weak reference keeps the pending callback from holding the activity alive
                    // after it is closed.
                    WeakReference<ProbeSelection> activityRef = new WeakReference<>(ProbeSelection.this);
                    InvokeActUtil.getInstance().setProbeListListener(new OnDataLoadListener() {
                        @Override
                        public void onDataLoaded() {
                            ProbeSelection activity = activityRef.get();
                            // Skips the rebuild if the activity was collected or destroyed
                            // meanwhile; the rebuild is posted to the UI thread because it touches
                            // the RecyclerView.
                            if (activity != null && !activity.isDestroyed()) {
                                activity.runOnUiThread(() -> activity.refreshProbeList());
                            }
                        }
                    });
                } else
                    ExtensionsKt.showToast(ProbeSelection.this, "You are offline");
            }
        });

        // Manual entry always uses the first non-contact probe, so it needs at least one in
        // listProbeNoContact; get(0) throws on an empty list.
        manuallybutton.setOnClickListener((v)->{
            getPrefManager().setBoolean("Manually", true);
            getPrefManager().setString("TypeProbe", listProbeNoContact.get(0).getTypeCode());
            getPrefManager().setInt("handprobe_no",listProbeNoContact.get(0).getHandprobeNo());
            getPrefManager().setString("handprobe_name", listProbeNoContact.get(0).getName());
            if(getPrefManager().getBoolean("TaskProbe",false)) {
                if (objecttasks != null) {
                    if (!objecttasks.getProcessName().equals("")) {
                        PrefManager.getInstance().setString("ProcessName", objecttasks.getProcessName());

                    }
                }
            }
            // Destinations are tried in a fixed order: deliveries, then batch mode, then probing
            // only, then the task-driven flow. Batch mode needs both SwitchBatchSetting true and
            // BatchOrNotBatch equal to Batch.
            if (getPrefManager().getBoolean("DeliveriesProbe", false)) {
                Intent i = new Intent(ProbeSelection.this, NoContactProbe.class);
                startActivity(i);
            }else if (getPrefManager().getBoolean("SwitchBatchSetting", false) && getPrefManager().getString("BatchOrNotBatch", "").equals("Batch")) {
                Intent i = new Intent(ProbeSelection.this, BatchSelectionTab.class);
                startActivity(i);
            }else if (getPrefManager().getBoolean("ProbingOnly", false)) {
                routeAfterCategorySelection();
            } else {
                // With a task, a category plus a product goes straight to that product, a category
                // alone opens its product list, and no category falls back to the probe's own
                // categories.
                if (objecttasks != null) {
                    if (!objecttasks.getCategoryName().equals("")) {
                        if (!objecttasks.getProductName().equals("")) {
                            // Marks the reading as coming from a scheduled task and clears the
                            // probe-list, single-probe, scanning and new-batch flags before
                            // jumping to the task's product.
                            getPrefManager().setBoolean("FromTaskSchedule", true);
                            getPrefManager().setBoolean("FromTaskScheduleProduct",true);
                            getPrefManager().setBoolean(Constants.PROBE_LIST,false);
                            getPrefManager().setBoolean("SingleProbeTask",false);
                            getPrefManager().setBoolean("ScanningProbe",false);
                            getPrefManager().setBoolean("NewBatchNumber",false);
                            selectProductById(objecttasks.getProductId());
                        } else {
                            getPrefManager().setBoolean("FromTaskSchedule", true);
                            getPrefManager().setBoolean(Constants.PROBE_LIST,false);
                            getPrefManager().setBoolean("SingleProbeTask",false);
                            getPrefManager().setBoolean("ScanningProbe",false);
                            getPrefManager().setBoolean("NewBatchNumber",false);
                            getPrefManager().setInt("CategoryId", objecttasks.getCategoryId());
                            Intent i = new Intent(ProbeSelection.this, ProductTab.class);
                            startActivity(i);
                        }
                    } else {
                        routeAfterCategorySelection();
                    }
                } else {
                    Intent i = new Intent(ProbeSelection.this, CategoryActivity.class);
                    startActivity(i);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops any running scan service and clears the same flags as onBackPressed, so each
        // return here starts without a live Bluetooth session.
        if (BluetoothScanService.isIntentServiceRunning) {
            stopService(new Intent(this, BluetoothScanService.class));
        }
        FirebaseUtil.logScreenSelect("ProbeSelectionActivity");
        PrefManager.getInstance().setString("BleSet", "");
        PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished", false);
        CallbackBle.shouldContinue = false;
        PrefManager.getInstance().setBoolean("BTContinue", false);
    }

    /**
     * Rebuilds the list from BaseTaskService: contact probes first, then non-contact probes
     * appended in order, with a new adapter each time. Example: 2 contact and 1 non-contact probe
     * give 3 rows, the non-contact one at position 2.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshProbeList(){
        listProbe = BaseTaskService.handprobeRS.getList();
        listProbeNoContact = BaseTaskService.handprobeNonContactRS.getList();
        if (listprobes != null) {
            if(listprobes.size()>0)
                listprobes.clear();
        }
        // If the contact list is null nothing is rebound and any earlier adapter keeps showing.
        if (listProbe != null) {
            listprobes = new ArrayList<>(listProbe);
            for(int i=0;i<listProbeNoContact.size();i++){
                listprobes.add(listProbeNoContact.get(i));
                LogUtils.logDebug("No COntact:" + listProbeNoContact.get(i).getName() + "  " + listProbeNoContact.get(i).getTypeCode());
            }
            ProbeListAdapter adapter = new ProbeListAdapter(listprobes);
            probeList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Finds the product with the given id in BaseTaskService.productAll and opens the reading
     * screen for it, choosing by probe type; when none matches it opens ProductTab instead. Each
     * path finishes this activity.
     */
    public void selectProductById(int productId){
        List<ProductObject> products = BaseTaskService.productAll.getList();
        productObject = null;
        // The loop does not stop at a match, so with duplicate ids the last one wins.
        for(int index=0;index<products.size();index++){
            LogUtils.logDebug("product id " + products.get(index).getProductId());
            if(products.get(index).getProductId() == productId) {
                productObject = products.get(index);
            }
        }
        if(productObject!=null){
            // A TypeProbe containing N sends the reading to NoContactProbe; any other type goes to
            // TemperatureActivity.
            if(getPrefManager().getString("TypeProbe","").contains("N")){
                Intent intent = new Intent(this, NoContactProbe.class);
                startActivity(intent);
                finish();
            }
            else{
                Intent intent=new Intent(this,TemperatureActivity.class);
                startActivity(intent);
                finish();
            }
        }else{
            Intent intent = new Intent(this, ProductTab.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Uses the categories linked to the stored handprobe_no, leaving out names containing
     * Refrigeration. Exactly one category leads to its products: one product opens NoContactProbe
     * directly, otherwise ProductTab. Zero or several categories open CategoryActivity. Example:
     * Cooking and Refrigeration on one probe leave only Cooking, so its products are checked.
     */
    public void routeAfterCategorySelection(){
        List<CategoryObject> categories = BaseTaskService.handprobeCategoryRS.getList();
        List<CategoryObject> arrayList = new ArrayList<>();
        for(CategoryObject category : categories){
            if(category.getHandprobeNo() == getPrefManager().getInt("handprobe_no",0)){
                if (!category.getCategoryName().contains("Refrigeration")) {
                    arrayList.add(category);
                }
            }
        }
        if(arrayList.size()==1){
            getPrefManager().setInt("CategoryId", arrayList.get(0).getCategoryId());
            getPrefManager().setString("CategoryName", arrayList.get(0).getCategoryName());
            List<ProductObject> products = BaseTaskService.handprobeProductRS.getList();
            List<Product> arrayProduct = new ArrayList<>();
            // Elements come from a ProductObject list but are held as Product, which compiles only
            // because ProductObject is assignable to Product; the cast below turns the single
            // match back.
            for(Product product1: products){
                if(product1.getCategoryId() == arrayList.get(0).getCategoryId()){
                    arrayProduct.add(product1);
                }
            }
            if(arrayProduct.size()==1) {
                productObject = (ProductObject) arrayProduct.get(0);
                if (productObject != null) {
                    getPrefManager().setBoolean("FromTaskSchedule", true);
                    getPrefManager().setBoolean("FromTaskScheduleProduct", true);
                    getPrefManager().setBoolean(Constants.PROBE_LIST, false);
                    getPrefManager().setBoolean("Manually", true);
                    getPrefManager().setBoolean("SingleProbeTask", false);
                    getPrefManager().setBoolean("ScanningProbe", false);
                    getPrefManager().setBoolean("NewBatchNumber", false);
                    Intent i = new Intent(ProbeSelection.this, NoContactProbe.class);
                    startActivity(i);
                }
            }else{
                Intent i = new Intent(ProbeSelection.this, ProductTab.class);
                startActivity(i);
            }
        }else{
            Intent i = new Intent(ProbeSelection.this, CategoryActivity.class);
            startActivity(i);
        }
    }
}
