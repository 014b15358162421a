/*
 * Lists hand probes and, when one is tapped, starts BleGattControlActivity with a
 * "selectedfragment" extra chosen from that probe and from settings kept in PrefManager. The view
 * holder's onClick first stores the probe's type code, number, name and offset, plus its Bluetooth
 * address for non-"N" probes. It then takes the first matching route: the FridgeProbe,
 * DeliveriesProbe and calibrate flags go straight to a reading or check screen, and otherwise the
 * task object from ListaTaskAdapter and the BatchOrNotBatch setting decide the route. Helper
 * methods on the holder narrow categories and products, match a product or batch by key, or ask
 * for a new batch number. Their picks go to PrefManager and to the public static productObject and
 * productBatchObject fields.
 */
package com.quadarix.app.mono.upgrade_ble_work.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.utility.FragmentSelection;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The routing logic lives in the inner holder class, which reads this adapter's itemList and
 * listBacthObjects directly.
 */
public class NewProbeListAdapter extends RecyclerView.Adapter<NewProbeListAdapter.MyViewHolder> {

    /**
     * Holds the caller's list by reference, so getItemCount, binding and onClick always see its
     * current contents.
     */
    private final List<ProbeObject> itemList;
    /**
     * Refilled from BaseTaskService.productBatchRS each time a view holder is built, so every
     * holder searches the batches from the latest fetch.
     */
    List<ProductBatchObject> listBacthObjects;
    /**
     * Set by navigateByCategoryAndProduct when exactly one product remains, and by
     * selectProductById, which resets it to null before each search.
     */
    public static ProductObject productObject;
    /**
     * Reset to null at the start of every selectBatchByName call, so a failed lookup leaves it
     * null.
     */
    public static ProductBatchObject productBatchObject;
    /**
     * Copy of the OldNewConfig value read by the most recent onCreateViewHolder call.
     */
    int oldNewValue = 0;


    public NewProbeListAdapter(List<ProbeObject> itemList) {
        this.itemList = itemList;
    }



    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Labelling uses an exact match on "N", while onClick routes on contains("N").
        if(itemList.get(position).getTypeCode().equals("N")){
            holder.probeName.setText(itemList.get(position).getName()+"\n (Manual)");
        }else{
            holder.probeName.setText(itemList.get(position).getName()+"\n (BT)");
        }


    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Configs 1 and -2 use the old item layout
        int oldNewConfig = getPrefManager().getInt("OldNewConfig", -1);
        oldNewValue = oldNewConfig;
        if(oldNewConfig == 1 || oldNewConfig == -2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item_new, parent, false);
        }
        return new MyViewHolder(view);
    }

    /**
     * Every read and write in this adapter goes through this shared instance, which is how the
     * holder methods pass choices to one another and to the activity they start.
     */
    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    /**
     * Each holder captures the task object, refreshes the shared batch list and builds its own
     * batch dialog when it is created, then handles taps on the whole row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView probeName;
        Dialog dialog = null;
        Context context;
        Activity activity;
        /**
         * A snapshot of ListaTaskAdapter.object taken when the holder is created; a holder that
         * RecyclerView reuses keeps that earlier value.
         */
        TaskAndInstructionObject object;


        public MyViewHolder(View convertView) {

            super(convertView);
            context = convertView.getContext();
            probeName = convertView.findViewById(R.id.item_title);
            object = ListaTaskAdapter.object;
            // Overwrites the adapter-wide batch list on every new holder, so all holders share the
            // latest fetch.
            listBacthObjects = BaseTaskService.productBatchRS.getAll();
            Typeface ce = TypefaceUtil.getSourceSansTypeface(convertView.getContext());
            probeName.setTypeface(ce);
            // Built once per holder and kept; showAddBatchDialog only wires its widgets, and
            // selectProductById shows it.
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.add_batch_dialog);
            convertView.setOnClickListener(this);

        }


        /**
         * Called by onClick when ProbingOnly is set and as its final fallback.
         */
        public void goToNextStep() {
            navigateByCategoryAndProduct();
        }



        public void navigateByCategoryAndProduct() {

            // Select the category, then the product if there is only one, then go to the temperature screen
            List<CategoryObject> categoryObjects =
                    BaseTaskService.handprobeCategoryRS.getAll();

            List<CategoryObject> finalCategoryObject = new ArrayList<>();

            for (CategoryObject categoryObject : categoryObjects) {

                // handprobe_no is written by onClick before this runs; when it is unset, the
                // default of 0 matches only categories whose probe number is 0.
                if (categoryObject.getHandprobeNo() ==
                        getPrefManager().getInt("handprobe_no", 0)) {
                    // The match is case-sensitive; for example, "Hot Food" and "Refrigeration A"
                    // with the same probe number leave only "Hot Food", so the single-category
                    // branch runs.
                    if (!categoryObject.getCategoryName().contains("Refrigeration"))
                        finalCategoryObject.add(categoryObject);

                }
            }

            // Zero matching categories and two or more both open the CATEGORY picker.
            if (finalCategoryObject.size() == 1) {
                getPrefManager().putInt("CategoryId", finalCategoryObject.get(0).getCategoryId
                        ());
                getPrefManager().putString("CategoryName", finalCategoryObject.get(0).getCategoryName
                        ());

                List<ProductObject> productObjects = BaseTaskService.handprobeProductRS.getAll();
                List<ProductObject> finalProductObjects = new ArrayList<>();

                // Products are matched to the chosen category by id, not by name.
                for (ProductObject productObject : productObjects) {
                    if (productObject.getCategoryId() == finalCategoryObject.get(0).getCategoryId
                            ()) {
                        finalProductObjects.add(productObject);
                    }
                }

                // With zero or several products, the static productObject keeps its earlier value
                // and the PRODUCT picker opens.
                if (finalProductObjects.size() == 1) {
                    productObject = finalProductObjects.get(0);

                    // A null single entry launches nothing, although the flags above are already
                    // written.
                    if (productObject != null) {
                        getPrefManager().putBoolean("FromTaskSchedule", true);
                        getPrefManager().putBoolean("FromTaskScheduleProduct", true);
                        getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                        getPrefManager().putBoolean("Manually", false);
                        getPrefManager().putBoolean("SingleProbeTask", false);
                        getPrefManager().putBoolean("ScanningProbe", false);
                        getPrefManager().putBoolean("NewBatchNumber", false);

                        // TypeProbe holds the tapped probe's type code; any code containing "N"
                        // opens NOCONTACT, and any other, including the empty default, opens
                        // TEMPERATURE.
                        if (getPrefManager().getString("TypeProbe","").contains("N")) {
                            Intent intent = new Intent(context, BleGattControlActivity.class);
                            intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                            context.startActivity(intent);
                        }
                        else{
                            Intent intent = new Intent(context, BleGattControlActivity.class);
                            intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                            context.startActivity(intent);
                        }
                    }

                } else {
                    Intent intent = new Intent(context, BleGattControlActivity.class);
                    intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                    context.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(context, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                context.startActivity(intent);

            }
        }

        /**
         * Each call replaces the button's click listener, so repeated calls do not stack handlers;
         * navigation happens only when the button is pressed.
         */
        public void showAddBatchDialog() {

            Button button = dialog.findViewById(R.id.button_add);
            TextView title = dialog.findViewById(R.id.title_notification);
            EditText batch_toadd = dialog.findViewById(R.id.batch_toadd);

            button.setText(R.string.add_batch_number);
            title.setText(R.string.enter_batch_number);

            button.setOnClickListener((view) -> {

                // Only a completely empty field is rejected; text such as a single space is
                // accepted and stored as the batch.
                if (!batch_toadd.getText().toString().equals("")) {

                    // The batch is stored before the activity starts, and FromExistingBatch false
                    // marks it as newly entered.
                    PrefManager.getInstance().putString("Batch", batch_toadd.getText().toString());
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);

                    // An empty process name leaves any earlier ProcessName value in place.
                    if (!object.getProcessName().equals("")) {
                        PrefManager.getInstance().putString("ProcessName", object.getProcessName());
                    }

                    if (getPrefManager().getString("TypeProbe","").contains("N")) {
                        Intent intent = new Intent(context, BleGattControlActivity.class);
                        intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                        context.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(context, BleGattControlActivity.class);
                        intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                        context.startActivity(intent);
                    }


                    // Dismissed only after a launch; on empty input the dialog stays open and
                    // shows the toast.
                    dialog.dismiss();

                } else {
                    Toast.makeText(context, "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();
                }

            });

        }

        /**
         * Compares batch numbers with equals, so the match is exact and case-sensitive; onClick
         * sends the user to batch selection when this returns null.
         */
        public ProductBatchObject selectBatchByName(String name) {

            // If several batches share the name, the last one wins. With no match, null is
            // returned and nothing is stored.
            productBatchObject = null;
            for (int i = 0; i < listBacthObjects.size(); i++) {
                if (listBacthObjects.get(i).getBatchNo().equals(name))
                    productBatchObject = listBacthObjects.get(i);
            }
            if (productBatchObject == null) {
                return null;
            }
            // The Batch, CategoryName and flag values are written only on a match, so a miss
            // leaves the stored settings unchanged.
            PrefManager.getInstance().putString("Batch", productBatchObject.getBatchNo());
            PrefManager.getInstance().putBoolean("AutomaticBatch", false);
            PrefManager.getInstance().putString("CategoryName", productBatchObject.getCategoryName());
            PrefManager.getInstance().putBoolean("FromExistingBatch", false);
            // Clears the static batch references on NewScanNfcProbe and TodayTaskActionActivity once
            // this batch is stored.
            NewScanNfcProbe.productBatchObject = null;
            TodayTaskActionActivity.productBatchObject = null;

            return productBatchObject;
        }

        /**
         * Searches BaseTaskService.productAll, not the hand-probe product list that
         * navigateByCategoryAndProduct uses, then applies the batch settings and routes by probe
         * type.
         */
        public void selectProductById(int productId) {

            List products =
                    BaseTaskService.productAll.getAll();

            // The last matching id wins. With no match, productObject is null and the null check
            // below opens the product picker.
            productObject = null;
            for (int j = 0; j < products.size(); j++) {
                // Logs every id scanned, not only the matching one.
                LogUtils.log("product id " + ((ProductObject) products.get(j)).getProductId());
                if (((ProductObject) products.get(j)).getProductId() == productId)
                    productObject = (ProductObject) products.get(j);
            }

            if (productObject != null) {

                // An unset BatchOrNotBatch reads as "Batch" here; any value other than "Batch"
                // clears both batch flags before routing.
                if (getPrefManager().getString("BatchOrNotBatch","Batch").equals("Batch")) {
                    if(getPrefManager().getBoolean("SwitchBatchSetting", false)){
                        // The dialog is wired and shown, and the return skips the direct launch
                        // below; the activity starts only when the dialog's button accepts a batch
                        // number.
                        showAddBatchDialog();
                        dialog.create();
                        dialog.show();
                        getPrefManager().putBoolean("FromExistingBatch", false);
                        getPrefManager().putBoolean("AutomaticBatch", false);
                        // NewBatchNumber becomes true here, replacing the false that onClick
                        // writes before calling this method.
                        PrefManager.getInstance().putBoolean("NewBatchNumber", true);
                        return;
                    }else {
                        getPrefManager().putBoolean("FromExistingBatch", false);
                        // With the batch-number prompt switched off, AutomaticBatch true goes on
                        // to the reading screen without asking for a number.
                        getPrefManager().putBoolean("AutomaticBatch", true);
                    }
                } else {
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    PrefManager.getInstance().putBoolean("AutomaticBatch", false);
                }

                if (getPrefManager().getString("TypeProbe","").contains("N")) {
                    Intent intent = new Intent(context, BleGattControlActivity.class);
                    intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                    context.startActivity(intent);
                }
                else{
                    Intent intent = new Intent(context, BleGattControlActivity.class);
                    intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                    context.startActivity(intent);
                }

            } else {
                // An unknown product id opens the PRODUCT picker.
                Intent intent = new Intent(context, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                context.startActivity(intent);
            }

        }

        /**
         * Steps run in this order: switch Bluetooth on, reset FromTaskSchedule, validate the
         * position, store the probe, then route; FridgeProbe, DeliveriesProbe and CALIBRATE are
         * tested in that order, so the first true flag wins.
         */
        @Override
        public void onClick(View view) {

            BluetoothAdapter mBluetoothAdapter;
            mBluetoothAdapter =
                    BluetoothAdapter.getDefaultAdapter();
            if ( !(mBluetoothAdapter == null) ) {
                if (!mBluetoothAdapter.isEnabled()) {
                    // enable() returns before the radio is actually on, so the adapter may still
                    // be starting when the next screen opens.
                    mBluetoothAdapter.enable();
                }
            }

            // Reset before routing; the routes driven by a scheduled task set it back to true.
            getPrefManager().putBoolean("FromTaskSchedule", false);

            if (itemList == null) {
                return;
            }

            // During layout changes this can be NO_POSITION (-1); the range check below drops such
            // taps and any position past the list end.
            int position = getAdapterPosition();

            if (position >= 0 && position < itemList.size()) {
                ProbeObject currentObj = itemList.get(position);

                if (currentObj == null) {
                    return;
                }

                // The RecyclerView item has been located successfully.
                getPrefManager().putString("TypeProbe", currentObj.getTypeCode());
                getPrefManager().putInt("handprobe_no", currentObj.getHandprobeNo());
                getPrefManager().putString("handprobe_name", currentObj.getName());
                // Stored as handprobe_offset for the reading screens.
                getPrefManager().putFloat("handprobe_offset", (Float) currentObj.getCalibrationDegrees());

                // BleSet is written only for probes whose code lacks "N", so tapping a manual
                // probe leaves the previously stored address in place.
                if(!itemList.get(position).getTypeCode().contains("N")) {
                    // Upper-casing normalises the address; for example, "a1:b2" is stored as
                    // "A1:B2".
                    getPrefManager().putString("BleSet", currentObj.getBtAddress().toUpperCase());
                }

                if (getPrefManager().getBoolean("FridgeProbe",false)) {
                    if(itemList.get(position).getTypeCode().contains("N")) {
                        Intent intent = new Intent(context, BleGattControlActivity.class);
                        intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                        context.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(context, BleGattControlActivity.class);
                        intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                        context.startActivity(intent);
                    }
                }
                else if (getPrefManager().getBoolean("DeliveriesProbe",false)) {
                    if(itemList.get(position).getTypeCode().contains("N")) {
                        Intent intent = new Intent(context, BleGattControlActivity.class);
                        intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                        context.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(context, BleGattControlActivity.class);
                        intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                        context.startActivity(intent);
                    }
                }
                else if (getPrefManager().getBoolean(Constants.CALIBRATE,false)){
                    Intent intent = new Intent(context, BleGattControlActivity.class);
                    intent.putExtra("selectedfragment",FragmentSelection.TEMPCHECK.getFragmentType());
                    context.startActivity(intent);

                }
                else{

                    // ProcessName is updated only when TaskProbe is set and the task has a
                    // non-empty process name.
                    if (getPrefManager().getBoolean("TaskProbe", false)){
                        if(object!=null && !object.getProcessName().equals(""))
                            getPrefManager().putString("ProcessName",object.getProcessName());

                    }


                    // ProbingOnly skips all task and batch handling and goes category-first.
                    if (getPrefManager().getBoolean("ProbingOnly", false)) {
                        goToNextStep();
                    }else{


                        // This route needs a task with a category and BatchOrNotBatch exactly
                        // "NotBatch"; an unset value reads as "" here, fails this test, and is
                        // then read as "Batch" by the next test.
                        if (object != null && !object.getCategoryName().equals("")
                                && getPrefManager().getString("BatchOrNotBatch","")
                                .equals("NotBatch")) {

                            // With a product named, selectProductById runs while BatchOrNotBatch
                            // is "NotBatch", so it clears both batch flags and opens the reading
                            // screen, or opens PRODUCT if the id is not found.
                            if (!object.getProductName().equals("")) {
                                getPrefManager().putBoolean("FromTaskSchedule", true);
                                getPrefManager().putBoolean("FromTaskScheduleProduct", true);
                                getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                getPrefManager().putBoolean("Manually", false);
                                getPrefManager().putBoolean("SingleProbeTask", false);
                                getPrefManager().putBoolean("ScanningProbe", false);
                                getPrefManager().putBoolean("NewBatchNumber", false);
                                selectProductById(object.getProductId());

                            } else
                            {
                                // With only a category, CategoryId is stored and the PRODUCT
                                // picker opens so the user chooses the product.
                                LogUtils.log("Test Probing: "+object.getCategoryName());
                                getPrefManager().putInt("CategoryId",object.getCategoryId());
                                getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                getPrefManager().putBoolean("SingleProbeTask", false);
                                getPrefManager().putBoolean("ScanningProbe", false);
                                getPrefManager().putBoolean("Manually", false);
                                getPrefManager().putBoolean("NewBatchNumber", false);
                                Intent intent = new Intent(context, BleGattControlActivity.class);
                                intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                                context.startActivity(intent);
                            }
                        } else if (object != null && getPrefManager().getString("BatchOrNotBatch","Batch")
                                .equals("Batch")) {

                            // Cases by batch number and task step: an empty batch with step 2
                            // opens batch selection; step 1 takes the automatic-batch route
                            // whatever the batch number; a batch "X" with step 3 is looked up by
                            // name.
                            if (object.getBatchNumber().equals("") &&
                                    object.getTaskStep() != 1) {
                                Intent intent = new Intent(context, BleGattControlActivity.class);
                                intent.putExtra("selectedfragment", FragmentSelection.BATCHSELECTIONTAB.getFragmentType());
                                context.startActivity(intent);
                            } else if (object.getTaskStep() == 1) {

                                // For step 1 the batch is generated automatically rather than
                                // chosen from existing batches.
                                PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                                PrefManager.getInstance().putBoolean("AutomaticBatch", true);

                                if (!object.getProcessName().equals("")) {
                                    PrefManager.getInstance()
                                            .putString("ProcessName", object.getProcessName());
                                }

                                // A step-1 task with no category opens the CATEGORY picker.
                                if (!object.getCategoryName().equals("")) {

                                    PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());

                                    if (!object.getProductName().equals("")) {
                                        getPrefManager().putBoolean("FromTaskSchedule", true);
                                        getPrefManager().putBoolean("FromTaskScheduleProduct", true);
                                        getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                        getPrefManager().putBoolean("Manually", false);
                                        getPrefManager().putBoolean("SingleProbeTask", false);
                                        getPrefManager().putBoolean("ScanningProbe", false);
                                        getPrefManager().putBoolean("NewBatchNumber", false);

                                        // selectProductById may still open the batch-number dialog
                                        // when SwitchBatchSetting is on, which sets AutomaticBatch
                                        // back to false.
                                        selectProductById(object.getProductId());
                                    }
                                    else
                                    {
                                        LogUtils.log("Test Probing: "+object.getCategoryName());

                                        getPrefManager().putInt("CategoryId",object.getCategoryId());
                                        getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                        getPrefManager().putBoolean("SingleProbeTask", false);
                                        getPrefManager().putBoolean("ScanningProbe", false);
                                        getPrefManager().putBoolean("Manually", false);
                                        getPrefManager().putBoolean("NewBatchNumber", false);
                                        Intent intent = new Intent(context, BleGattControlActivity.class);
                                        intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                                        context.startActivity(intent);
                                    }


                                } else {
                                    Intent intent = new Intent(context, BleGattControlActivity.class);
                                    intent.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                                    context.startActivity(intent);

                                }


                            } else {

                                if (!object.getBatchNumber().equals("")) {

                                    // A batch number not in the list sends the user to batch
                                    // selection, and the return skips the flag writes below.
                                    if (selectBatchByName(object.getBatchNumber()) == null) {
                                        Intent intent = new Intent(context, BleGattControlActivity.class);
                                        intent.putExtra("selectedfragment", FragmentSelection.BATCHSELECTIONTAB.getFragmentType());
                                        context.startActivity(intent);
                                        return;
                                    }

                                    PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                    PrefManager.getInstance().putBoolean("FromTaskScheduleProduct",
                                            true);
                                    // Only this route clears PROBE_LIST and sets TaskSequence to
                                    // true, unlike the other task routes.
                                    PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                    PrefManager.getInstance().putBoolean("Manually", false);
                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                    PrefManager.getInstance().putBoolean("TaskSequence", true);
                                    PrefManager.getInstance().putBoolean("ScanningProbe", false);
                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);

                                    // Uses the tapped probe's own type code, which is the same
                                    // value stored in TypeProbe above.
                                    if(currentObj.getTypeCode().contains("N")){
                                        Intent intent = new Intent(context, BleGattControlActivity.class);
                                        intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                                        context.startActivity(intent);
                                    }
                                    else{
                                        Intent intent = new Intent(context, BleGattControlActivity.class);
                                        intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                                        context.startActivity(intent);
                                    }

                                } else {
                                    Intent intent = new Intent(context, BleGattControlActivity.class);
                                    intent.putExtra("selectedfragment", FragmentSelection.BATCHSELECTIONTAB.getFragmentType());
                                    context.startActivity(intent);

                                }

                            }
                        } else {
                            // This is also reached for any BatchOrNotBatch value other than
                            // "NotBatch" or "Batch", for either when the task object is missing, or
                            // for "NotBatch" when its probe name is missing.
                            goToNextStep();
                        }


                    }




                }

            }

        }


    }

}
