/*
 * Runs a screen where the user enters a temperature by hand, using a whole-number picker and a
 * tenths picker, and sees it on a gauge against a temperature range, then logs it. initViews does
 * all the setup. It picks the product from a static field chosen by PrefManager flags, loads the
 * temperature ranges with metric "T" into a spinner, and wires the pickers and buttons. The picker
 * listeners keep lower, higher and outrange up to date, and the click handlers read them. An
 * in-range reading is sent as a SQL call through OutgoingService; an out-of-range one goes to a
 * corrective-action screen. In task mode the screen counts several readings per batch in
 * contBatch; otherwise one reading is logged and the screen moves on.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.BatchNumberSelectionAdapter;
import com.quadarix.app.mono.cooking_and_chilling.CategoryActivity;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.cooking_and_chilling.FridgeActivity;
import com.quadarix.app.mono.cooking_and_chilling.ProbingActionPage;
import com.quadarix.app.mono.cooking_and_chilling.ProcessObject;
import com.quadarix.app.mono.cooking_and_chilling.Product;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.deliveries.ReceivingActivity;
import com.quadarix.app.mono.deliveries.SupplierProduct;
import com.quadarix.app.mono.equipment_management.AMStorageAdapter;
import com.quadarix.app.mono.equipment_management.PMStorageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.CorrectiveActionPage;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewFavouriteProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProbeListAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class NoContactProbeFragment extends BaseFragment {

    /**
     * Gauge that shows the current picker value. Its min and max are set around the selected
     * range: ±10 for fridge products, ±40 for process ranges.
     */
    private ImageSpeedometer speedometer;
    /**
     * numberPicker holds the signed whole part, from -100 to 300. numberPicker1 holds the tenths
     * digit, from 0 to 9. Each reading is built as whole + "." + tenth.
     */
    private NumberPicker numberPicker,numberPicker1;
    TextView userName,higherRange,lowerRange,coma,batchSample;
    private AppCompatSpinner spinnerProducts;
    private Button report,quit;
    /**
     * processPosition is the spinner index of the selected range. batchSampleInt is the number of
     * readings expected for the batch, where 0 means no sample count.
     */
    private int processPosition=0,batchSampleInt=0;

    private Vibrator vibrator;
    List<SupplierProduct> productDeliveries = new ArrayList<>();
    Product product;
    /**
     * Last trace number used. It is loaded from the TraceNumber preference and written back by
     * nextTraceNumber, so the count carries on between openings of the screen.
     */
    int traceNumber = 0;
    ProcessObject processObject = null;
    TextView batchNo;
    Integer batchNumber;
    String siteCode = "";
    String temperature = "";
    String batchString = "";
    /**
     * Cleared at the start of each report click and not filled anywhere else in the shown code.
     */
    ArrayList<CorrectiveActionProbe> listaTest;
    List<ProcessObject> listProcess;
    TaskAndInstructionObject taskobject;
    /**
     * Range bounds parsed from the shown range text. Both picker listeners refresh them, and so
     * does the spinner listener.
     */
    double higher =0.0;
    double lower=0.0;
    /**
     * Counter of the reading being taken, starting at 1. The task-mode report click increments it
     * and saves it as ContBatch, so reopening the screen continues the count.
     */
    int contBatch = 1;
    /**
     * Set to -75 below the range, 75 above it and 0 inside it, next to each update of the gauge
     * colour.
     */
    float angle = 0;
    /**
     * True when the TaskProbe flag is set at startup. It decides which pair of click handlers
     * initViews attaches.
     */
    boolean taskProbe = false;
    TextView subtitle1,subtitle2;
    ImageView topicon;
    /**
     * True when the last picker value fell outside [lower, higher]. Both bounds count as in range.
     * The click handlers read it to choose between logging and the corrective-action path.
     */
    boolean outrange = false;
    TextView foodName;

    public static NoContactProbeFragment newInstance() {
        return new NoContactProbeFragment();
    }

    /**
     * Nothing is prepared here. All setup happens in initViews, which onCreateView calls after
     * inflating the layout.
     */
    @Override
    protected void initData() {

    }
    /**
     * Sets both pickers and the gauge to the middle of the range, rounded to one decimal digit for
     * the tenths picker value. Example: 0 and 5 give 2.5, so the pickers show 2
     * and 5. 1 and 8 give 4.5, so they show 4 and 5.
     */
    private void showMidpointReading(double minValue,double maxValue){
        // A negative midpoint keeps its sign in the whole part. For bounds -3 and 0, the midpoint
        // is -1.5, which rounds to -15 tenths. -15/10 gives -1 and |−15%10| gives 5, so the
        // pickers read "-1.5".
        double midpoint = (minValue+maxValue)/2;
        long midpointTenths = Math.round(midpoint*10);
        numberPicker.setValue((int)(midpointTenths/10));
        numberPicker1.setValue((int)Math.abs(midpointTenths%10));
        speedometer.setSpeedAt((float)midpoint);
        speedometer.setIndicatorColor(Color.parseColor("#00FF00"));
    }

    /**
     * When ActionForTask is set, only a log line is written. The caller then opens
     * CorrectiveActionPage itself. Otherwise the submit flags are saved for a full update.
     */
    private void completeProbeSubmission(){
        if(PrefManager.getInstance().getBooleanWithDefault("ActionForTask",false)){
            LogUtils.logWithTag("ActionForTask","true");
        }else {
            saveSubmitState(true,true);
        }
    }
    /**
     * Stores the flags that tell the next screen a reading was submitted and whether to refresh
     * its list and reload from SQL. It also clears CorrectiveActionsCode and stores the current
     * task object. Out-of-range paths call it with false, false.
     */
    private void saveSubmitState(Boolean updateList , Boolean getSql){
        PrefManager.getInstance().setBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", true);
        PrefManager.getInstance().setBoolean("SUBMIT_WORK_GET_SQL", getSql);
        PrefManager.getInstance().setBoolean("SUBMIT_WORK_UPDATE_LIST", updateList);
        PrefManager.getInstance().setString("CorrectiveActionsCode","");
        PrefManager.getInstance().setTaskObject(taskobject);
    }

    // Doubles single quotes so a value can be placed inside a SQL string literal
    private static String escapeSql(String value) {
        // A null value becomes the text "null" here rather than throwing, because String.valueOf
        // takes it as an Object.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Order matters here. The product must be chosen before the sample size is read, and
     * listProcess must be filled before the spinner selection sets processObject. The range text
     * must be shown before lower and higher are parsed from it, and all of that comes before the
     * listeners that use them are attached.
     */
    protected void initViews(View view) {
        vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        listaTest =new ArrayList<>();
        listaTest.clear();
        topicon = view.findViewById(com.quadarix.app.R.id.pa_image);
        topicon.setImageResource(R.drawable.probe_icon_2022);
        subtitle1 = view.findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = view.findViewById(com.quadarix.app.R.id.subtitle2);
        subtitle1.setText("Temperature Reading");
        subtitle2.setText("Take a Probe Reading");
        spinnerProducts =view.findViewById(com.quadarix.app.R.id.spinnerProduct);
        batchNo = view.findViewById(com.quadarix.app.R.id.batch_no);
        batchSample = view.findViewById(com.quadarix.app.R.id.batch_sample);
        speedometer = (ImageSpeedometer) view.findViewById(com.quadarix.app.R.id.imageSpeedometer);
        userName = view.findViewById(com.quadarix.app.R.id.user);
        lowerRange = view.findViewById(com.quadarix.app.R.id.lowerRange);
        higherRange = view.findViewById(com.quadarix.app.R.id.higherRange);
        report = view.findViewById(com.quadarix.app.R.id.report);
        report.setText("Log");
        quit = view.findViewById(com.quadarix.app.R.id.quit);
        coma = view.findViewById(R.id.coma);
        foodName = view.findViewById(com.quadarix.app.R.id.subtitleProduct);
        numberPicker = view.findViewById(R.id.number_picker);
        numberPicker1 = view.findViewById(R.id.number_picker2);

        Typeface fontType = TypefaceUtil.getSourceSansTypeface(mActivity);
        report.setTypeface(fontType);
        coma.setTypeface(fontType);
        quit.setTypeface(fontType);
        quit.setVisibility(View.GONE);
        foodName.setTextColor(Color.WHITE);
        userName.setTypeface(fontType);
        foodName.setTypeface(fontType);
        numberPicker.setTypeface(fontType);
        numberPicker1.setTypeface(fontType);
        // These limits let a reading run from "-100.0" to "300.9". For example, whole -100 and
        // tenth 9 give "-100.9".
        numberPicker.setMinValue(-100);
        numberPicker.setMaxValue(300);
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(9);
        numberPicker.setTextColor(Color.BLACK);
        numberPicker.setDividerColor(Color.BLACK);
        numberPicker1.setTextColor(Color.BLACK);
        numberPicker1.setDividerColor(Color.BLACK);
        userName.setText(PrefManager.getInstance().getUserSet());
        taskProbe = PrefManager.getInstance().getBooleanWithDefault("TaskProbe",false);

        // The first flag that is set wins. FridgeProbe takes the AM storage product, or the PM one
        // when AM has none. DeliveriesProbe takes the receiving product. Otherwise the source
        // follows the favourite, existing-batch or task-schedule flags, and
        // NewProductAdapter.productObject is the fallback in every unmatched branch.
        if(PrefManager.getInstance().getBooleanWithDefault("FridgeProbe",false)){
            if(AMStorageAdapter.getProductObject()==null){
                product = PMStorageAdapter.getProductObject();
            }else {
                product = AMStorageAdapter.getProductObject();
            }
            spinnerProducts.setVisibility(View.GONE);
        }else if(PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
            product = ReceivingActivity.supplierProduct;
            productDeliveries = ReceivingActivity.supplierProducts;
        }else {
            spinnerProducts.setVisibility(View.VISIBLE);
            if(PrefManager.getInstance().getBooleanWithDefault("PageAdapterFavourite",false)){
                product = NewFavouriteProductAdapter.productObject;
            }else if(PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch",false)){
                product = BatchNumberSelectionAdapter.productBatchObject;
            }else if(PrefManager.getInstance().getBooleanWithDefault("FromTaskSchedule",false)){
                if(PrefManager.getInstance().getBooleanWithDefault("FromTaskScheduleProduct",false)){
                    if (PrefManager.getInstance().getBooleanWithDefault(Constants.PROBE_LIST, false)) {
                        LogUtils.log("Message test: Probelist");
                        product = NewProbeListAdapter.productObject;
                    }else if(PrefManager.getInstance().getBooleanWithDefault("Manually",false)){
                        LogUtils.log("Message test: manually");
                        product = ProbeListActivity.productObject;
                    }else if(PrefManager.getInstance().getBooleanWithDefault("ScanningProbe",false)){
                        LogUtils.log("Message test: scanning");
                        product = NewScanNfcProbe.productObject;
                    }else if(PrefManager.getInstance().getBooleanWithDefault("SingleProbeTask",false)){
                        LogUtils.log("Message test: singleprobe");
                        product = TodayTaskActionActivity.productObject;
                    }else if(PrefManager.getInstance().getBooleanWithDefault("TaskSequence",false)){
                        LogUtils.log("Message test: tasksquence");
                        // Under TaskSequence the first non-null batch object among the three
                        // sources is used. If all are null, product stays null.
                        if(TodayTaskActionActivity.productBatchObject!=null){
                            product = TodayTaskActionActivity.productBatchObject;
                        }else if(NewScanNfcProbe.productBatchObject!=null){
                            product = NewScanNfcProbe.productBatchObject;
                        }else if(NewProbeListAdapter.productBatchObject!=null){
                            product = NewProbeListAdapter.productBatchObject;
                        }

                    }else if(PrefManager.getInstance().getBooleanWithDefault("NewBatchNumber",false)){
                        product = NewProductAdapter.productObject;
                    }else {
                        product = NewProductAdapter.productObject;
                    }
                }else {
                    product = NewProductAdapter.productObject;
                }

            }else {
                product = NewProductAdapter.productObject;
            }
        }

        // Saved so that later screens can read the same product through PrefManager.
        PrefManager.getInstance().setProductObject(product);

        // An existing batch takes its sample size, and deliveries use 0. Otherwise the product is
        // first read as a ProductObject. If that cast or call throws, it is read as a
        // ProductBatchObject instead. A null product leaves batchSampleInt at 0.
        if(PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch",false)){
            batchSampleInt = ((ProductBatchObject) product).getSampleSize();
        }else if(PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
            batchSampleInt = 0;
        }else {
            if(product!=null){
                try{
                    batchSampleInt = ((ProductObject)product).getBatchSample();
                }catch (Exception e){
                    batchSampleInt = ((ProductBatchObject)product).getSampleSize();
                }
            }
        }


        // Clears the previous detected temperature and action so that nothing from an earlier
        // reading carries into this one.
        PrefManager.getInstance().setString("TemperatureDetected","");
        PrefManager.getInstance().remove2("ActionProbe");

        // Only ranges with metric "T" are used. Deliveries prefer ranges whose process is
        // "Deliveries" and fall back to all other "T" ranges when there are none. Other probes
        // always exclude the Deliveries ranges.
        if(PrefManager.getInstance().getBoolean("DeliveriesProbe")){
            listProcess = BaseTaskService.rangeRS.getList().stream()
                    .filter(object -> object.getMetric().equals("T") && object.getProcess().equals("Deliveries")).collect(Collectors.toList());
            if(listProcess.size()==0){
                listProcess = BaseTaskService.rangeRS.getList().stream()
                        .filter(object -> object.getMetric().equals("T") && !object.getProcess().equals("Deliveries")).collect(Collectors.toList());
            }
        }else {
            listProcess = BaseTaskService.rangeRS.getList().stream()
                    .filter(object -> object.getMetric().equals("T") && !object.getProcess().equals("Deliveries")).collect(Collectors.toList());
        }

        // The list is sorted by process name before the index lookup, so processPosition refers to
        // the sorted order the spinner shows. If no name matches ProcessName, the position stays
        // 0.
        listProcess.sort((object, object1) -> object.getProcess().compareTo(object1.getProcess()));
        for (int i=0;i<listProcess.size();i++){
            if(listProcess.get(i).getProcess().equals(PrefManager.getInstance().getStringWithDefault("ProcessName",""))){
                processPosition = listProcess.indexOf(listProcess.get(i));
            }
        }

        ArrayAdapter<ProcessObject> arrayAdapter= new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_dropdown_item,listProcess);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerProducts.setAdapter(arrayAdapter);
        // A saved ProcessName locks the spinner on that range. With no saved name the user may
        // pick any range.
        if(PrefManager.getInstance().getStringWithDefault("ProcessName","").equals("")){
        }else {
            spinnerProducts.setEnabled(false);
        }

        traceNumber = PrefManager.getInstance().getIntWithDefault("TraceNumber",0);

        // With AutomaticBatch the batch label is the current timestamp. Otherwise it is the saved
        // Batch text, which may be empty. Either way it is stored under getBatch_no.
        if(!PrefManager.getInstance().getBooleanWithDefault("AutomaticBatch",false)){
            batchString = PrefManager.getInstance().getStringWithDefault("Batch", "");
        }else {
            batchString = TimeUtil.getCurrentTimestamp();
        }
        PrefManager.getInstance().setString("getBatch_no",batchString);

        if (PrefManager.getInstance().getBooleanWithDefault("BatchProbe", false)) {
            batchNo.setVisibility(View.VISIBLE);
            if(!PrefManager.getInstance().getBooleanWithDefault("AutomaticBatch",false)){
                batchNo.setText("BATCH : " + batchString);
            }else {
                batchNo.setText("BATCH : Automatic");
            }
        } else {
            batchNo.setVisibility(View.GONE);
            batchNumber = null;
        }

      // contBatch is read from the saved ContBatch before the counter is shown.
      contBatch = PrefManager.getInstance().getIntWithDefault("ContBatch",1);
      // In task mode the counter label shows this reading's number out of the sample size. It is
      // hidden when the sample size is 0.
      if(taskProbe){
          batchSample.setVisibility(View.VISIBLE);
          int sample;
          // The batch branch applies only when the reading count has reached an existing batch's
          // sample size and BatchOrNotBatch is "Batch". Then the quit button is relabelled, though
          // it stays hidden here.
          if((PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch",false))
                  && contBatch == ((ProductBatchObject) product).getSampleSize() && PrefManager.getInstance().getStringWithDefault("BatchOrNotBatch","").equals("Batch")){
              quit.setVisibility(View.GONE);
              quit.setText("Log and Complete Batch");
              sample = ((ProductBatchObject) product).getSampleSize();
              if(((ProductBatchObject) product).getSampleSize()==0){
                  batchSample.setVisibility(View.GONE);
              }
          }else {
              sample = batchSampleInt;
              if(sample == 0){
                  batchSample.setVisibility(View.GONE);
              }
          }
          // The shown count is capped at the sample size. For example, contBatch 4 with a sample
          // of 3 shows "Reading : 3 of 3", and contBatch 2 shows "Reading : 2 of 3".
          batchSample.setText("Reading : " + ( (contBatch<sample) ? (contBatch) : sample ) +" of "+ sample );
          report.setClickable(true);
          // The task object is needed later. saveSubmitState stores it, and the out-of-range
          // handlers read its task type code.
          taskobject = ListaTaskAdapter.getObject();
      }else{
          batchSample.setVisibility(View.GONE);
          report.setClickable(false);
      }

        // Deliveries make the report button clickable and coloured even outside task mode.
        if(PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
            report.setClickable(true);
            report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
        }

        // Site code for the SQL calls. It is null when userCode was never saved.
        siteCode = PrefManager.getInstance().getStringWithDefault("userCode",null);

        // Deliveries show a group label instead of a single product name. With no product the
        // label keeps its layout text.
        if(product!=null){
            if(PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
                foodName.setText("Group of Delivery Products");
            }else {
                foodName.setText(product.getProductName());
            }
        }

        // Fridge products use their own limits, not the spinner range. The first range is still
        // selected so that processObject exists for the reading details saved on report.
        if(PrefManager.getInstance().getBooleanWithDefault("FridgeProbe",false)){
            spinnerProducts.setSelection(0,true);
            processObject = (ProcessObject) spinnerProducts.getSelectedItem();
            PrefManager.getInstance().setProcessObject(processObject);
            lowerRange.setText(((ProductObject) product).getLowerLimit());
            higherRange.setText(((ProductObject) product).getUpperLimit());

            // The gauge spans 10 degrees beyond each limit. For example, limits 0 and 5 give a
            // gauge from -10 to 15.
            speedometer.setMinSpeed(Float.parseFloat(((ProductObject) product).getLowerLimit())-10);
            speedometer.setMaxSpeed(Float.parseFloat(((ProductObject) product).getUpperLimit())+10);
        }else {
            // A nonzero position saved by the spinner listener overrides the position found from
            // ProcessName.
            if(PrefManager.getInstance().getIntWithDefault("ProbingProcessPosition",0)!=0){
                processPosition = PrefManager.getInstance().getIntWithDefault("ProbingProcessPosition",0);
            }
            try {
                spinnerProducts.setSelection(processPosition,true);
            }catch (Exception e){
                e.printStackTrace();
            }
            spinnerProducts.setSelection(processPosition,true);
            processObject =(ProcessObject) spinnerProducts.getSelectedItem();
            PrefManager.getInstance().setProcessObject(processObject);
            // A range whose min is not below its max closes the screen with a message. Equal
            // values count as invalid too.
            if(Float.parseFloat(processObject.getMin()) >= Float.parseFloat(processObject.getMax())){
                Toast.makeText(mActivity,"Minimum value can't be greater than maximum value.",Toast.LENGTH_LONG).show();
                mActivity.finish();
            }else {
                speedometer.setMinSpeed(Float.parseFloat(processObject.getMin())-40);
                speedometer.setMaxSpeed(Float.parseFloat(processObject.getMax())+40);
            }
            // The shown bounds drop the last character of the min and max strings; a min of "3.50"
            // shows as "3.5". The shown text is parsed as doubles later, so it must stay numeric.
            lowerRange.setText(processObject.getMin().substring(0, processObject.getMin().length()-1));
            higherRange.setText(processObject.getMax().substring(0, processObject.getMax().length()-1));

            // Changing the range refreshes the shown bounds and the gauge, resets the pickers to
            // the new midpoint, and clears any out-of-range state left from the previous range.
            spinnerProducts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(position!=-1){
                        processObject =(ProcessObject) spinnerProducts.getSelectedItem();
                        PrefManager.getInstance().setProcessObject(processObject);
                        PrefManager.getInstance().setInt("ProbingProcessPosition",position);
                        lowerRange.setText(processObject.getMin().substring(0, processObject.getMin().length()-1));
                        higherRange.setText(processObject.getMax().substring(0, processObject.getMax().length()-1));
                        // When the new min is above the gauge's current max, the max is raised
                        // first so that min stays below max at each step. For example, with min
                        // "80" and a gauge max of 50, the max becomes 801 ("80"+"1"), then the min
                        // becomes 40 and the max becomes max+40.
                        if(Float.parseFloat(processObject.getMin())> speedometer.getMaxSpeed()){
                            speedometer.setMaxSpeed(Float.parseFloat(processObject.getMin()+"1"));
                            speedometer.setMinSpeed(Float.parseFloat(processObject.getMin())-40);
                            speedometer.setMaxSpeed(Float.parseFloat(processObject.getMax())+40);
                        }else if (Float.parseFloat(processObject.getMin())>=Float.parseFloat(processObject.getMax())){
                            Toast.makeText(mActivity,"Minimum value can't be greater than maximum value.",Toast.LENGTH_LONG).show();
                            mActivity.finish();
                        }else {
                            speedometer.setMinSpeed(Float.parseFloat(processObject.getMin())-40);
                            speedometer.setMaxSpeed(Float.parseFloat(processObject.getMax())+40);
                        }
                        // The bounds are parsed from the trimmed text just shown, matching what
                        // the picker listeners compare against.
                        lower = Double.parseDouble(lowerRange.getText().toString());
                        higher = Double.parseDouble(higherRange.getText().toString());
                        showMidpointReading(lower,higher);
                        outrange=false;
                        angle = 0;
                        // Re-enables a report button that the SwitchOutRangeTemp check disabled
                        // for the previous range.
                        if(!report.isEnabled()){
                            report.setEnabled(true);
                            report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Starting bounds and the first picker position for the chosen range or fridge limits.
        lower = Double.parseDouble(lowerRange.getText().toString());
        higher = Double.parseDouble(higherRange.getText().toString());
        showMidpointReading(lower,higher);

        // Rebuilds the reading from both pickers on each change, so the reading always pairs the
        // new whole part with the current tenth.
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            try {
                // With SwitchOutRangeTemp set, an out-of-range value greys out and disables the
                // report button. Without it, the button stays enabled and only the gauge colour
                // and outrange change.
                if(PrefManager.getInstance().getBooleanWithDefault("SwitchOutRangeTemp", false)){
                    String temperatureString = numberPicker.getValue() + "." + numberPicker1.getValue();
                    higher = Double.parseDouble(higherRange.getText().toString());
                    lower = Double.parseDouble(lowerRange.getText().toString());
                    // The string is parsed back to a number. For example, whole -2 and tenth 5
                    // give "-2.5", which is -2.5, so the tenth moves the value away from zero.
                    double temperature = Double.parseDouble(temperatureString);
                    speedometer.speedTo((float)temperature,1000);
                    // Bounds are inclusive. With a range of 0 to 5, a reading of 5.0 is in range
                    // and 5.1 is above it.
                    if((temperature<lower ) || (temperature>higher)){
                        outrange=true;
                        report.setBackgroundColor(getResources().getColor(R.color.fridggrey));
                        report.setEnabled(false);
                        if(temperature<lower){
                            speedometer.setIndicatorColor(Color.parseColor("#0000FF"));
                            angle = -75;
                        }
                        if(temperature>higher){
                            angle = 75;
                            speedometer.setIndicatorColor(Color.RED);
                        }
                    }else {
                        outrange=false;
                        angle = 0;
                        report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
                        report.setEnabled(true);
                        speedometer.setIndicatorColor(Color.parseColor("#00FF00"));
                    }
                }else {
                    // The report button is enabled without any range check here, so out-of-range
                    // readings can still be reported and go to the action path.
                    report.setEnabled(true);
                    report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
                    String temperatureString = numberPicker.getValue() + "." + numberPicker1.getValue();
                    lower = Double.parseDouble(lowerRange.getText().toString());
                    higher = Double.parseDouble(higherRange.getText().toString());
                    double temperature = Double.parseDouble(temperatureString);
                    speedometer.speedTo((float)temperature,1000);
                    if((temperature<lower ) || (temperature>higher)){
                        outrange=true;
                        if(temperature<lower){
                            speedometer.setIndicatorColor(Color.parseColor("#0000FF"));
                            angle = -75;
                        }
                        if(temperature>higher){
                            speedometer.setIndicatorColor(Color.RED);
                            angle = 75;
                        }
                    }else {
                        outrange=false;
                        angle = 0;
                        speedometer.setIndicatorColor(Color.parseColor("#00FF00"));
                    }
                }
            } catch (NumberFormatException nfe){
                LogUtils.logWithTag("Exception is ", String.valueOf(nfe.getMessage()));
            }
        });

        // Same handling for a change of the tenths digit, so either picker updates outrange and
        // the gauge.
        numberPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> {
            try {
                if(PrefManager.getInstance().getBoolean("SwitchOutRangeTemp")){
                    String temperatureString = numberPicker.getValue() + "." + numberPicker1.getValue();
                    lower = Double.parseDouble(lowerRange.getText().toString());
                    higher = Double.parseDouble(higherRange.getText().toString());
                    double temperature = Double.parseDouble(temperatureString);
                    speedometer.speedTo((float)temperature,1000);
                    if((temperature<lower ) || (temperature>higher)){
                        outrange=true;
                        report.setEnabled(false);
                        report.setBackgroundColor(getResources().getColor(R.color.fridggrey));
                        if(temperature<lower){
                            speedometer.setIndicatorColor(Color.parseColor("#0000FF"));
                            angle = -75;
                        }
                        if(temperature>higher){
                            angle = 75;
                            speedometer.setIndicatorColor(Color.RED);
                        }
                    }else {
                        outrange=false;
                        angle = 0;
                        speedometer.setIndicatorColor(Color.parseColor("#00FF00"));
                        report.setEnabled(true);
                        report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
                    }
                }else {
                    report.setEnabled(true);
                    String temperatureString = numberPicker.getValue() + "." + numberPicker1.getValue();
                    lower = Double.parseDouble(lowerRange.getText().toString());
                    higher = Double.parseDouble(higherRange.getText().toString());
                    double temperature = Double.parseDouble(temperatureString);
                    speedometer.speedTo((float)temperature,1000);
                    if((temperature<lower ) || (temperature>higher)){
                        outrange=true;
                        if(temperature<lower){
                            angle = -75;
                            speedometer.setIndicatorColor(Color.parseColor("#0000FF"));
                        }
                        if(temperature>higher){
                            angle = 75;
                            speedometer.setIndicatorColor(Color.RED);
                        }
                    }else {
                        outrange=false;
                        angle = 0;
                        speedometer.setIndicatorColor(Color.parseColor("#00FF00"));
                    }
                }
            } catch (NumberFormatException nfe){
                LogUtils.logWithTag("Exception is ", String.valueOf(nfe.getMessage()));
            }
        });

            // Single-reading mode. The quit button is shown only for fridge probes.
            if(!taskProbe){
                if (PrefManager.getInstance().getBooleanWithDefault("FridgeProbe", false)) quit.setVisibility(View.VISIBLE);
                // The reading is rebuilt from the pickers at click time. It is stored with the
                // range details in PrefManager for the following screen.
                report.setOnClickListener(view1 -> {
                    listaTest.clear();
                    int val1 = numberPicker.getValue();
                    int val2 = numberPicker1.getValue();

                    PrefManager.getInstance().setString("ActionProbe","");
                    temperature = val1 + "." + val2;
                    LogUtils.log("JordanTest" + temperature);
                    PrefManager.getInstance().setString("TemperatureDetected", temperature);
                    PrefManager.getInstance().setBoolean("Range", outrange);
                    PrefManager.getInstance().setBoolean("TempDetected", true);
                    PrefManager.getInstance().setString("getProcess",processObject.getProcess());
                    PrefManager.getInstance().setString("getMetric",processObject.getMetric());
                    PrefManager.getInstance().setString("getRange",processObject.getRange());
                    PrefManager.getInstance().setString("getMin",processObject.getMin());
                    PrefManager.getInstance().setString("getMax",processObject.getMax());

                    // An in-range reading is logged straight away, except for deliveries, which
                    // hand the temperature back to ReceivingActivity. An out-of-range reading
                    // stores the temperature (and the product id and name when not a delivery) and
                    // opens ProbingActionPageFragment.
                    if(!outrange){
                        String query = "";
                        if(!PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
                            // The temperature is placed unquoted as a number; no batch is SQL NULL.
                            query = "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "',"
                                    + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'"
                                    + Utils.getCurrentTimeString() + "','"
                                    + escapeSql(processObject.getProcess()) + "','"
                                    + escapeSql(processObject.getMetric()) + "','"
                                    + escapeSql(processObject.getRange()) + "'," + temperature + ", "
                                    + product.getProductId() + "," + outrange + ", NULL,'PM',NULL,"
                                    + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");";

                            // The query runs through OutgoingService, started with the SQL text as
                            // the "query" extra.
                            Intent intent = new Intent(mActivity, OutgoingService.class);
                            intent.putExtra("query", query);
                            mActivity.startService(intent);
                        }
                        if(PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
                            PrefManager.getInstance().setString("getTemperature", temperature);
                            startActivity(new Intent(mActivity, ReceivingActivity.class));
                        }else {
                            Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                        }
                    }else {
                        if(PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe",false)){
                            PrefManager.getInstance().setString("getTemperature", temperature);
                        }else {
                            PrefManager.getInstance().setString("getTemperature", temperature);
                            PrefManager.getInstance().setInt("getProductId", product.getProductId());
                            PrefManager.getInstance().setString("getProductName", product.getProductName());
                        }
                        Utils.replaceFragment(mActivity, ProbingActionPageFragment.newInstance(), true);
                    }
                });
                // Leaves without logging and returns to the fridge list or the category screen.
                quit.setOnClickListener(view1 -> {
                    if (PrefManager.getInstance().getBooleanWithDefault("FridgeProbe", false)){
                        startActivity(new Intent(mActivity, FridgeActivity.class));
                    } else {
                        startActivity(new Intent(mActivity, CategoryActivity.class));
                    }
                });
            }else {
                // Task-mode quit, shown once the last sample is reached ("Log and Complete
                // Batch"). It logs the current reading, and in range it also marks the batch
                // through site_product_batch_mod.
                quit.setOnClickListener(view1 -> {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    temperature = numberPicker.getValue() + "." + numberPicker1.getValue();
                    PrefManager.getInstance().setBoolean("TempDetected", true);
                    PrefManager.getInstance().setString("TemperatureDetected", temperature);
                    PrefManager.getInstance().setBoolean("Range", outrange);
                    PrefManager.getInstance().setBoolean("CanDisconnect", true);
                    if(PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch",false)){
                        ((ProductBatchObject) product).getSampleSize();
                        if(((ProductBatchObject) product).getSampleSize()==0){
                            batchSample.setVisibility(View.GONE);
                        }
                    }else {
                        if(batchSampleInt==0){
                            batchSample.setVisibility(View.GONE);
                        }
                    }

                    // Here the counter is incremented but not saved to ContBatch, unlike the
                    // report click.
                    contBatch++;
                    if(!outrange) {
                        PrefManager.getInstance().setBoolean("Range", outrange);
                        // An empty batch label sends SQL NULL for the batch; otherwise the escaped
                        // label is quoted. Only the chosen branch is evaluated, so each click uses
                        // one trace number.
                        String query = batchString.equals("") ?
                                "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "',"
                                        + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'"
                                        + Utils.getCurrentTimeString() + "','"
                                        + escapeSql(processObject.getProcess()) + "','"
                                        + escapeSql(processObject.getMetric()) + "','"
                                        + escapeSql(processObject.getRange()) + "'," + temperature + ", "
                                        + product.getProductId() + "," + outrange + ", NULL,'PM',NULL,"
                                        + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");" :
                                "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "',"
                                        + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'"
                                        + Utils.getCurrentTimeString() + "','"
                                        + escapeSql(processObject.getProcess()) + "','"
                                        + escapeSql(processObject.getMetric()) + "','"
                                        + escapeSql(processObject.getRange()) + "'," + temperature + ", "
                                        + product.getProductId() + "," + outrange + ", NULL,'PM','" + escapeSql(batchString)
                                        + "'," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");";
                        Intent intent = new Intent(mActivity, OutgoingService.class);
                        intent.putExtra("query", query);
                        mActivity.startService(intent);
                        // Sends the batch modification with the saved UpdatedDateTimeBatch time
                        // and false as the last argument.
                        String query2 = "SELECT site_product_batch_mod('" + escapeSql(siteCode) + "',"
                                + product.getProductId() +",'" + escapeSql(batchString) + "','"
                                + escapeSql(PrefManager.getInstance().getStringWithDefault("UpdatedDateTimeBatch",""))
                                + "',false);";
                        Intent intent2 = new Intent(mActivity, OutgoingService.class);
                        intent2.putExtra("query", query2);
                        mActivity.startService(intent2);

                        // The task ends after the reading count passes the sample size, or at once
                        // when there is no sample size. ActionForTask sends it to
                        // CorrectiveActionPage; otherwise the submit flags are saved and the
                        // summary is shown.
                        if(contBatch > batchSampleInt || batchSampleInt == 0){
                            if(PrefManager.getInstance().getBooleanWithDefault("ActionForTask",false)){
                                startActivity(new Intent(mActivity, CorrectiveActionPage.class));
                            }else {
                                saveSubmitState(true,true);
                                Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                            }
                        }
                    }else {
                        // Out-of-range readings store the details that the action screens read.
                        // Task type "B" opens ProbingActionPage with the sample size and type
                        // code; other types open the action fragment.
                        PrefManager.getInstance().setString("getMetric",processObject.getMetric());
                        PrefManager.getInstance().setString("getProcess",processObject.getProcess());
                        PrefManager.getInstance().setInt("getProductId",product.getProductId());
                        PrefManager.getInstance().setString("getRange",processObject.getRange());
                        if(taskobject.getTaskTypeCode().trim().equals("B")){
                            saveSubmitState(false,false);
                            Intent intent = new Intent(mActivity, ProbingActionPage.class);
                            intent.putExtra("TotalBatch",batchSampleInt);
                            intent.putExtra("TaskTypeCode",taskobject.getTaskTypeCode());
                            startActivity(intent);
                        }else {
                            Utils.replaceFragment(mActivity,ProbingActionPageFragment.newInstance(),true);
                        }
                    }
                });
                // Task-mode report. Each click logs one reading and advances the counter, and it
                // completes the task once the sample count is passed.
                report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listaTest.clear();
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        int val1 = numberPicker.getValue();
                        int val2 = numberPicker1.getValue();
                        PrefManager.getInstance().setString("ActionProbe","");
                        temperature = val1 + "." + val2;
                        LogUtils.log("JordanTest" + temperature);
                        PrefManager.getInstance().setBoolean("TempDetected", true);
                        PrefManager.getInstance().setString("TemperatureDetected", temperature);
                        PrefManager.getInstance().setBoolean("Range", outrange);
                        PrefManager.getInstance().setString("getMin", processObject.getMin());
                        PrefManager.getInstance().setString("getMax", processObject.getMax());
                        PrefManager.getInstance().setBoolean("CanDisconnect", true);
                        int sample = batchSampleInt;
                        if(batchSampleInt==0){
                            batchSample.setVisibility(View.GONE);
                        }
                        // The counter is saved so that the next opening of this screen starts from
                        // it. For example, a sample of 3 with contBatch 1 becomes 2, and the label
                        // shows "Reading : 2 of 3".
                        contBatch++;
                        PrefManager.getInstance().setInt("ContBatch",contBatch);
                        batchSample.setText("Reading : " + ( (contBatch<sample) ? (contBatch) : sample ) +" of "+ sample);

                        // For an existing batch the sample size is read again from the batch
                        // object. An in-range reading past that size, or with size 0, saves the
                        // submit state before the reading is sent.
                        if(PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch",false)){
                            if(contBatch > ((ProductBatchObject) product).getSampleSize() || ((ProductBatchObject) product).getSampleSize() ==0 ){
                                if(!outrange){
                                    completeProbeSubmission();
                                }
                            }else if(contBatch==((ProductBatchObject) product).getSampleSize()){
                                // On the last reading of the sample the quit button appears, so
                                // this reading can also close the batch. For example, with a
                                // sample of 3, the click that moves contBatch from 2 to 3 shows
                                // it.
                                quit.setVisibility(View.VISIBLE);
                                quit.setText("Log and Complete Batch");
                            }
                        }else {
                            // The same completion rule, applied to the sample size read at
                            // startup.
                            if(contBatch > batchSampleInt || batchSampleInt ==0 ){
                                if(!outrange){
                                    completeProbeSubmission();
                                }
                            }
                        }

                        // In range, the reading is sent and the range details are stored.
                        // Navigation happens only once the count passes the sample size, so
                        // earlier readings keep the user on this screen for the next one.
                        if(!outrange){
                            PrefManager.getInstance().setBoolean("Range",outrange);
                            String query = batchString.equals("") ?
                                    "SELECT handprobe_add_reading('" + escapeSql(siteCode) +"',"
                                    + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'"
                                    + Utils.getCurrentTimeString() + "','"
                                    + escapeSql(processObject.getProcess()) + "','"
                                    + escapeSql(processObject.getMetric()) + "','"
                                    + escapeSql(processObject.getRange()) + "'," + temperature + ", "
                                    + product.getProductId() + "," + outrange + ", NULL,'PM',NULL,"
                                    + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");" :
                                    "SELECT handprobe_add_reading('" + escapeSql(siteCode) +"',"
                                    + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'"
                                    + Utils.getCurrentTimeString() + "','"
                                    + escapeSql(processObject.getProcess()) + "','"
                                    + escapeSql(processObject.getMetric()) + "','"
                                    + escapeSql(processObject.getRange()) + "'," + temperature + ", "
                                    + product.getProductId() + "," + outrange + ", NULL,'PM','" + escapeSql(batchString)
                                    + "'," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");";
                            Intent intent = new Intent(mActivity, OutgoingService.class);
                            intent.putExtra("query", query);
                            mActivity.startService(intent);
                            PrefManager.getInstance().setString("getProcess",processObject.getProcess());
                            PrefManager.getInstance().setString("getMetric",processObject.getMetric());
                            PrefManager.getInstance().setString("getRange",processObject.getRange());

                            if(contBatch > batchSampleInt || batchSampleInt == 0){
                                if(PrefManager.getInstance().getBooleanWithDefault("ActionForTask",false)){
                                    Intent intent1 = new Intent(mActivity, CorrectiveActionPage.class);
                                    startActivity(intent1);
                                }else {
                                    Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                                }

                            }

                        }else {
                            // Out of range, the submit state is saved without a list update or SQL
                            // reload before moving to the action screen. Task type "B" uses
                            // ProbingActionPage with the sample size; other types use the
                            // fragment.
                            PrefManager.getInstance().setString("getMetric",processObject.getMetric());
                            PrefManager.getInstance().setString("getRange",processObject.getRange());
                            PrefManager.getInstance().setString("getProcess",processObject.getProcess());
                            PrefManager.getInstance().setInt("getProductId",product.getProductId());
                            saveSubmitState(false,false);
                            if(taskobject.getTaskTypeCode().trim().equals("B")){
                                Intent intent = new Intent(mActivity, ProbingActionPage.class);
                                intent.putExtra("TaskTypeCode",taskobject.getTaskTypeCode());
                                intent.putExtra("TotalBatch",batchSampleInt);
                                startActivity(intent);
                            }else {
                                Utils.replaceFragment(mActivity,ProbingActionPageFragment.newInstance(),true);
                            }
                        }
                    }
                });
            }

        }
    /**
     * Raises the counter, wraps it and saves it. The returned sequence runs 1, 2, …, 998, then 0
     * (998 steps to 999, which resets to 0), then 1 again. Each call uses up a number, so call it
     * once per query.
     */
    public int nextTraceNumber() {
        if (traceNumber <= 999) {
            traceNumber++;
        }
        if (traceNumber == 999) {
            traceNumber = 0;
        }
        // Saved on every call so the next screen or session continues from this value.
        PrefManager.getInstance().setInt("TraceNumber", traceNumber);
        return traceNumber;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The OldNewConfig preference chooses the layout: 1 or -2 uses the old layout, and any
        // other value, including a missing one (-1), uses the new one. initViews runs on either,
        // so both layouts must contain the ids it looks up.
        if ((BleGattControlActivity.getPrefManager().getIntWithDefault("OldNewConfig", -1)) == 1 ||
        (BleGattControlActivity.getPrefManager().getIntWithDefault("OldNewConfig", -1)) == -2){
            View view = inflater.inflate(R.layout.activity_no_contact_probe_old, container, false);
            initViews(view);
            return view;
        }else{
            View view = inflater.inflate(R.layout.activity_no_contact_probe_new, container, false);
            initViews(view);
            return view;
        }


    }
}
