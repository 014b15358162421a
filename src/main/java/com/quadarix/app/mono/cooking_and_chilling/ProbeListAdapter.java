/*
 * Shows the configured probes in a list and, when one is tapped, decides which measuring screen
 * opens next. onBindViewHolder labels each row Manual or BT from its type code, and
 * onCreateViewHolder picks the older or newer row layout from "OldNewConfig". MyViewHolder.onClick
 * writes the tapped probe's type, number, name, offset and, for BT probes, its address into
 * PrefManager, starting BluetoothScanService where the path needs it. It then checks the mode
 * preferences and the current task object to choose a category, product, batch or temperature
 * screen. The helpers share the static productObject and productBatchObject fields, and hand state
 * to the next screen through preferences, since no intent carries extras.
 */
package com.quadarix.app.mono.cooking_and_chilling;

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
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.probe_management.TemperatureCheckActivity;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class ProbeListAdapter extends RecyclerView.Adapter<ProbeListAdapter.MyViewHolder> {

    private final List<ProbeObject> itemList;
    /**
     * Reloaded from productBatchRS in every MyViewHolder constructor. It therefore holds the batch
     * list as of the most recently created holder, and selectBatch searches it.
     */
    List<ProductBatchObject> listBacthObjects;

    /**
     * Static, so the batch chosen by selectBatch can be read by other classes and outlives this
     * adapter instance.
     */
    public static ProductBatchObject productBatchObject;
    /**
     * Static product chosen by navigateByCategory or openProductById. openProductById resets it to
     * null before searching.
     */
    static ProductObject productObject;
    int oldNewValue=0;

    public ProbeListAdapter(List<ProbeObject> itemList) {
        this.itemList = itemList;
    }

    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Like the click routing, the label treats any type code containing "N" as a manual probe.
        if (itemList.get(position).getTypeCode().contains("N")) {
            holder.probeName.setText(itemList.get(position).getName() + "\n (Manual)");
        } else {
            holder.probeName.setText(itemList.get(position).getName() + "\n (BT)");
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int mainView;
        // Read again each time a row view is created. With the default -1 the newer layout is
        // used. For example, a stored 1 or -2 selects procedure_item, while 0 or -1 selects
        // procedure_item_new.
        oldNewValue = getPrefManager().getInt("OldNewConfig",-1);
        // Old
        if (oldNewValue==1 || oldNewValue==-2){
            mainView = R.layout.procedure_item;
            //New
        }else {
            mainView = R.layout.procedure_item_new;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mainView, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView probeName;
        Context context;
        /**
         * Each holder builds its own add-batch dialog when it is created. showAddBatchDialog only
         * wires the dialog's views, and openProductById then shows it.
         */
        Dialog dialog = null;
        TaskAndInstructionObject object;

        public MyViewHolder(final View itemView) {
            super(itemView);
            context = itemView.getContext();
            probeName = itemView.findViewById(R.id.item_title);
            // Captures the task held in ListaTaskAdapter.object when the holder is created. It is
            // not refreshed on rebinding, so a recycled holder keeps the task it was built with.
            // Null means no task, and onClick checks for that.
            object = ListaTaskAdapter.object;
            // Every holder creation reloads the shared batch list from the store, replacing the
            // copy loaded by earlier holders.
            listBacthObjects = BaseTaskService.productBatchRS.getAll();
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            probeName.setTypeface(typeface);
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.add_batch_dialog);
            // The holder handles its own row clicks, so onClick reads the row through
            // getAdapterPosition.
            itemView.setOnClickListener(MyViewHolder.this);
        }

        public void startProbing(){
            navigateByCategory();
        }
        /**
         * Keeps only the categories whose handprobe number equals the stored handprobe_no and
         * whose name does not contain "Refrigeration". Exactly one match stores its id and name,
         * then narrows products to that category. Exactly one product goes straight to the
         * measuring screen, while zero or several open ProductTab. Zero or several categories open
         * CategoryActivity. For example, with categories A and B for probe 3, CategoryActivity
         * opens. With only A, which has one product P1, TemperatureActivity or NoContactProbe
         * opens.
         */
        public void navigateByCategory(){
            List<CategoryObject> categoryObjects = BaseTaskService.handprobeCategoryRS.getAll();
            List<CategoryObject> categoryObjectList = new ArrayList<>();

            for (CategoryObject cat :  categoryObjects) {
                // handprobe_no was written by onClick for the tapped probe. The default 0 applies
                // only if it was never stored.
                if (cat.getHandprobeNo()==getPrefManager().getInt("handprobe_no", 0) &&
                        !cat.getCategoryName().contains("Refrigeration")) {
                    categoryObjectList.add(cat);
                }
            }
            if (categoryObjectList.size() == 1) {
                getPrefManager().putInt("CategoryId", categoryObjectList.get(0).getCategoryId());
                getPrefManager().putString("CategoryName", categoryObjectList.get(0).getCategoryName());

                List<ProductObject> productObjectList = BaseTaskService.handprobeProductRS.getAll();
                List<ProductObject> productObjectList2 = new ArrayList<>();

                for (ProductObject prod : productObjectList) {
                    if (prod.getCategoryId() == categoryObjectList.get(0).getCategoryId()) {
                        productObjectList2.add(prod);
                    }
                }

                if (productObjectList2.size() == 1) {
                    productObject = productObjectList2.get(0);
                    if (productObject != null) {
                        // These flags mark the next screen as started from a task schedule with a
                        // known product, not as a manual, single-probe or scan-driven run.
                        getPrefManager().putBoolean("FromTaskSchedule", true);
                        getPrefManager().putBoolean("FromTaskScheduleProduct", true);
                        getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                        getPrefManager().putBoolean("Manually", false);
                        getPrefManager().putBoolean("SingleProbeTask", false);
                        getPrefManager().putBoolean("ScanningProbe", false);
                        getPrefManager().putBoolean("NewBatchNumber", false);
                        // onClick writes TypeProbe before it calls startProbing, so the tapped
                        // probe's type code chooses between the no-contact and temperature
                        // screens.
                        if (getPrefManager().getString("TypeProbe", "").contains("N")) {
                            Intent intent = new Intent(context, NoContactProbe.class);
                            context.startActivity(intent);
                        }else {
                            Intent intent = new Intent(context, TemperatureActivity.class);
                            context.startActivity(intent);
                        }
                    }

                } else {
                    Intent intent = new Intent(context, ProductTab.class);
                    context.startActivity(intent);
                }

            } else {
                Intent intent = new Intent(context, CategoryActivity.class);
                context.startActivity(intent);
            }
        }
        /**
         * Sets the texts and the button listener on the holder's dialog but does not show it;
         * openProductById calls create and show afterwards. Each call replaces the previous click
         * listener.
         */
        public void showAddBatchDialog(){
            Button addBatchNumber;
            addBatchNumber = dialog.findViewById(R.id.button_add);
            TextView titleBatch = dialog.findViewById(R.id.title_notification);
            EditText batchNumber = dialog.findViewById(R.id.batch_toadd);
            addBatchNumber.setText(R.string.add_batch_number);
            titleBatch.setText(R.string.enter_batch_number);

            addBatchNumber.setOnClickListener(v -> {
                String newBatch = batchNumber.getText().toString();
                // An empty entry only shows a toast and leaves the dialog open. Any non-empty
                // text, including spaces, is stored as Batch.
                if (!newBatch.equals("")){
                    PrefManager.getInstance().putString("Batch",batchNumber.getText().toString());
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    // Needs a task object. openProductById is called from onClick only on paths
                    // that have already checked object is not null.
                    if (!object.getProcessName().equals("")) {
                        PrefManager.getInstance().putString("ProcessName",object.getProcessName());
                    }
                    if (getPrefManager().getString("TypeProbe", "").contains("N")) {
                        Intent intent = new Intent(context, NoContactProbe.class);
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, TemperatureActivity.class);
                        context.startActivity(intent);
                    }
                    // The dialog is dismissed only after the next screen has been started, and
                    // only on a non-empty entry.
                    dialog.dismiss();
                }else {
                    Toast.makeText(context, "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * If several batches match, the last one wins. If none match, nothing is stored and null
         * is returned. Otherwise the static batch references in ScanNfcProbe and
         * TodayTaskActionActivity are cleared afterwards.
         */
        public ProductBatchObject selectBatch(String preSelectedBatch) {

            ProductBatchObject found = null;
            for (int j=0; j< listBacthObjects.size(); j++) {
                if (listBacthObjects.get(j).getBatchNo().equals(preSelectedBatch)) {
                    found = listBacthObjects.get(j);
                }
            }
            if (found == null) {
                return null;
            }
            productBatchObject = found;
            PrefManager.getInstance().putString("Batch",productBatchObject.getBatchNo());
            PrefManager.getInstance().putBoolean("AutomaticBatch", false);
            PrefManager.getInstance().putString("CategoryName", productBatchObject.getCategoryName());
            PrefManager.getInstance().putBoolean("FromExistingBatch",false);
            ScanNfcProbe.productBatchObject=null;
            TodayTaskActionActivity.productBatchObject=null;
            return productBatchObject;
        }

        /**
         * The last product with this id wins. productObject is static and is reset here first, so
         * with no match it is null and ProductTab opens.
         */
        public void openProductById(int idProduct) {
            List<ProductObject> productObjectList;
            productObjectList = BaseTaskService.productAll.getAll();
            productObject = null;
            for (int i = 0; i < productObjectList.size(); i++) {
                LogUtils.logInfo("product id " + productObjectList.get(i).getProductId());
                if (productObjectList.get(i).getProductId()==(idProduct)) {
                    productObject = productObjectList.get(i);
                }
            }
            if (productObject != null) {
                // This check defaults to "Batch" when nothing is stored, so batch handling is on
                // unless "BatchOrNotBatch" says otherwise.
                if (getPrefManager().getString("BatchOrNotBatch", "Batch").equals("Batch")) {
                    // Manual batch: the dialog's button starts the measuring screen, not this
                    // method, so the method returns right after showing the dialog. The flags
                    // below are written once the dialog is already visible.
                    if (getPrefManager().getBoolean("SwitchBatchSetting", false)) {    // Add batch manually
                        showAddBatchDialog();
                        dialog.create();
                        dialog.show();
                        getPrefManager().putBoolean("FromExistingBatch", false);
                        getPrefManager().putBoolean("AutomaticBatch", false);
                        PrefManager.getInstance().putBoolean("NewBatchNumber", true);
                        return;
                    } else {    // Automatic batch
                        // Automatic batch: the next screen is told to generate a batch rather than
                        // reuse an existing one.
                        getPrefManager().putBoolean("FromExistingBatch", false);
                        getPrefManager().putBoolean("AutomaticBatch", true);
                    }
                } else {    // Not using batch
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    PrefManager.getInstance().putBoolean("AutomaticBatch", false);

                }
                // Reached for the automatic and no-batch cases. The stored probe type picks the
                // screen just as in navigateByCategory.
                if (getPrefManager().getString("TypeProbe", "").contains("N")) {
                    Intent intent = new Intent(context, NoContactProbe.class);
                    context.startActivity(intent);
                }else {
                    Intent intent = new Intent(context, TemperatureActivity.class);
                    context.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(context, ProductTab.class);
                context.startActivity(intent);
            }
        }

        @Override
        public void onClick(View v) {
            // When Bluetooth is off, enable() only starts switching it on. A device with no
            // adapter skips this step and carries on through the routing below.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null || !btAdapter.isEnabled()) {
                if (btAdapter != null) {
                    btAdapter.enable();
                }
            }
            // Cleared on every tap, so it stays true only on the branches below that set it again.
            getPrefManager().putBoolean("FromTaskSchedule", false);
            if (itemList == null) return;
            int pos = getAdapterPosition();

            // getAdapterPosition returns NO_POSITION (-1) while the holder is detached or its data
            // is changing. The bounds check ignores such taps.
            if (pos >= 0 && pos < itemList.size()) {
                ProbeObject probeObject = itemList.get(pos);

                if (probeObject == null) return;

                getPrefManager().putString("TypeProbe",probeObject.getTypeCode());
                getPrefManager().putInt("handprobe_no", probeObject.getHandprobeNo());
                getPrefManager().putString("handprobe_name", probeObject.getName());
                // getCalibrationDegrees returns a Number. This cast works only when the probe was
                // built with a Float value; a Double or Integer would not pass it.
                getPrefManager().putFloat("handprobe_offset", (Float) probeObject.getCalibrationDegrees());
                // Manual probes leave BleSet unchanged, so it keeps the address from the last BT
                // probe tapped.
                if (!itemList.get(pos).getTypeCode().contains("N")) {
                    getPrefManager().putString("BleSet", probeObject.getBtAddress());
                }
                // Mode flags are checked in this order, so FridgeProbe takes precedence over
                // DeliveriesProbe, which takes precedence over CALIBRATE. The first two open the
                // measuring screen directly, with no category, product or batch step.
                if (getPrefManager().getBoolean("FridgeProbe", false)) {
                    if (itemList.get(pos).getTypeCode().contains("N")) {
                        Intent intent = new Intent(context, NoContactProbe.class);
                        context.startActivity(intent);
                    }else {
                        Intent mBluetoothServiceIntent = new Intent(context, BluetoothScanService.class);
                        context.startService(mBluetoothServiceIntent);
                        Intent intent = new Intent(context, TemperatureActivity.class);
                        context.startActivity(intent);
                    }
                } else if (getPrefManager().getBoolean("DeliveriesProbe", false)) {
                    if (itemList.get(pos).getTypeCode().contains("N")) {
                        Intent intent = new Intent(context, NoContactProbe.class);
                        context.startActivity(intent);
                    }else {
                        Intent mBluetoothServiceIntent = new Intent(context, BluetoothScanService.class);
                        context.startService(mBluetoothServiceIntent);
                        Intent intent = new Intent(context, TemperatureActivity.class);
                        context.startActivity(intent);
                    }
                } else if (getPrefManager().getBoolean(Constants.CALIBRATE, false)) {
                    // In calibrate mode the scan service starts whatever the probe type.
                    Intent mBluetoothServiceIntent = new Intent(context, BluetoothScanService.class);
                    context.startService(mBluetoothServiceIntent);
                    Intent intent = new Intent(context, TemperatureCheckActivity.class);
                    context.startActivity(intent);
                } else {
                    // Default path. A BT probe starts the scan service here and again in the Batch
                    // branch below. A second startService on a running service delivers another
                    // start command; it does not create a second instance.
                    if (!itemList.get(pos).getTypeCode().contains("N")) {
                        Intent mBluetoothServiceIntent = new Intent(context, BluetoothScanService.class);
                        context.startService(mBluetoothServiceIntent);
                    }
                    // For a task probe, the task's process name is stored when it is non-empty. An
                    // empty name leaves the previous ProcessName in place.
                    if (getPrefManager().getBoolean("TaskProbe",false)) {
                        if (object!=null) {
                            if (!object.getProcessName().equals("")) {
                                getPrefManager().putString("ProcessName",object.getProcessName());
                            }
                        }
                    }

                    // ProbingOnly skips all task and batch handling and routes by the probe's
                    // category only.
                    if (getPrefManager().getBoolean("ProbingOnly",false)) {
                        startProbing();
                    }else {
                        // This check defaults to an empty string, so it needs an explicit
                        // "NotBatch". With a named task, a set product goes through
                        // openProductById. Otherwise ProductTab opens for the task's category.
                        if (object != null && !object.getTaskName().equals("") && getPrefManager().getString("BatchOrNotBatch", "").equals("NotBatch")) {
                            if (!object.getProductName().equals("")) {
                                getPrefManager().putBoolean("FromTaskSchedule", true);
                                getPrefManager().putBoolean("FromTaskScheduleProduct", true);
                                getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                getPrefManager().putBoolean("Manually", false);
                                getPrefManager().putBoolean("SingleProbeTask", false);
                                getPrefManager().putBoolean("ScanningProbe", false);
                                getPrefManager().putBoolean("NewBatchNumber", false);
                                openProductById(object.getProductId());
                            } else {
                                LogUtils.logInfo("Test Probing: "+object.getTaskName());

                                getPrefManager().putInt("CategoryId", object.getCategoryId());
                                getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                getPrefManager().putBoolean("SingleProbeTask", false);
                                getPrefManager().putBoolean("ScanningProbe", false);
                                getPrefManager().putBoolean("Manually", false);
                                getPrefManager().putBoolean("NewBatchNumber", false);
                                Intent intent = new Intent(context, ProductTab.class);
                                context.startActivity(intent);
                            }
                        } else {
                            // Batch mode depends on the task. With no task, BatchNumberSelection
                            // opens. An empty batch number with a step other than 1 opens
                            // BatchSelectionTab. Step 1 gets an automatic batch for the task's
                            // product or category. Otherwise the task's batch is looked up, and
                            // measuring starts if it is found.
                            if (getPrefManager().getString("BatchOrNotBatch", "Batch").equals("Batch")) {
                                if (!itemList.get(pos).getTypeCode().contains("N")) {
                                    Intent mBluetoothServiceIntent = new Intent(context, BluetoothScanService.class);
                                    context.startService(mBluetoothServiceIntent);
                                }
                                if (object == null) {
                                    // No task: one of the site's open batches is picked
                                    context.startActivity(new Intent(context, BatchNumberSelection.class));
                                } else if (object.getBatchNumber().equals("") && object.getTaskStep() != 1) {
                                    Intent intent = new Intent(context, BatchSelectionTab.class);
                                    context.startActivity(intent);
                                } else if (object.getTaskStep()==1) {
                                    // Step 1 marks the batch as automatic and not taken from an
                                    // existing batch before routing by product or category.
                                    getPrefManager().putBoolean("FromExistingBatch", false);
                                    getPrefManager().putBoolean("AutomaticBatch", true);
                                    if (!object.getProcessName().equals("")) {
                                        getPrefManager().putString("ProcessName", object.getProcessName());
                                    }
                                    if (!object.getTaskName().equals("")) {
                                        getPrefManager().putInt("CategoryId", object.getCategoryId());

                                        if (!object.getProductName().equals("")) {
                                            getPrefManager().putBoolean("FromTaskSchedule", true);
                                            getPrefManager().putBoolean("FromTaskScheduleProduct", true);
                                            getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                            getPrefManager().putBoolean("Manually", false);
                                            getPrefManager().putBoolean("SingleProbeTask", false);
                                            getPrefManager().putBoolean("ScanningProbe", false);
                                            getPrefManager().putBoolean("NewBatchNumber", false);
                                            openProductById(object.getProductId());
                                        } else {
                                            LogUtils.logInfo("Test Probing: " + object.getTaskName());
                                            getPrefManager().putInt("CategoryId", object.getCategoryId());
                                            getPrefManager().putBoolean(Constants.PROBE_LIST, true);
                                            getPrefManager().putBoolean("SingleProbeTask", false);
                                            getPrefManager().putBoolean("ScanningProbe", false);
                                            getPrefManager().putBoolean("Manually", false);
                                            getPrefManager().putBoolean("NewBatchNumber", false);
                                            Intent intent = new Intent(context, ProductTab.class);
                                            context.startActivity(intent);
                                        }
                                    } else {

                                        // A step 1 task with no task name cannot supply a
                                        // category, so the user picks one.
                                        Intent intent =  new Intent(context,CategoryActivity.class);
                                        context.startActivity(intent);
                                    }

                                } else {
                                    // selectBatch runs only when the task has a batch number,
                                    // thanks to short-circuit evaluation. When it finds a match it
                                    // writes preferences and static fields, even though only its
                                    // null check is used here.
                                    if (!object.getBatchNumber().equals("") && selectBatch(object.getBatchNumber()) != null) {
                                        PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                        PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                        // Unlike the other task routes, this one sets PROBE_LIST
                                        // to false and TaskSequence to true.
                                        PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                        PrefManager.getInstance().putBoolean("Manually", false);
                                        PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                        PrefManager.getInstance().putBoolean("TaskSequence", true);
                                        PrefManager.getInstance().putBoolean("ScanningProbe", false);
                                        PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                        if (probeObject.getTypeCode().contains("N")) {
                                            Intent intent = new Intent(context, NoContactProbe.class);
                                            context.startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(context, TemperatureActivity.class);
                                            context.startActivity(intent);
                                        }
                                    } else {
                                        // Reached when the task's batch number matches no loaded
                                        // batch, so the user chooses one.
                                        Intent intent = new Intent(context, BatchSelectionTab.class);
                                        context.startActivity(intent);
                                    }
                                }
                            } else { // Not Batch
                                // Reached when the value is not "Batch", and either there is no
                                // named task or the value is not "NotBatch". For example,
                                // "NotBatch" with no task ends here and routes by category.
                                startProbing();
                            }
                        }
                    }
                }
            }
        }
    }
}
