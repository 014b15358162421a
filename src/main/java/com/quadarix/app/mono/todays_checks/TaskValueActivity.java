/*
 * Records numeric readings for the task held by ListaTaskAdapter, shows each on a gauge against a
 * minimum and maximum, and passes the outcome to SummaryTask through preferences ("ValueTask",
 * "TaskSuccess" and the "ProcessObject-" keys). onCreate looks in BaseTaskService.rangeRS for a
 * range matching the task's metric, process and range. With one, NEXT checks each reading and ends
 * at the first out-of-range value or after getNumReadings readings; without one, a fixed 0–500
 * scale is shown and PASS stores the value as a success. Readings come from a text field or two
 * number pickers, chosen by "SwitchValueSetting", and each input listener recolours the gauge.
 */
package com.quadarix.app.mono.todays_checks;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProcessObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.CustomInputFilter;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class TaskValueActivity extends AppCompatActivity {

    TextView subtitle1;
    TextView subtitle2;
    TextView attribute;
    TaskAndInstructionObject object;
    AppCompatSpinner spinnerProcess;
    ArrayList<ActionTask> listTaskAction;
    List<ProcessObject> listaprocess;
    ImageView topicon;
    TextView taskName;
    TextView equipment;
    TextView rangetest;
    TextView lowerRange;
    Vibrator vibrator;
    TextView higherRange;
    TextView userName;
    ImageSpeedometer imageSpeedometer;
    TextView tempDisplay;
    Button report;
    Button fail;
    NumberPicker numberPicker1;
    /**
     * Bounds of the active range, re-read from the lowerRange and higherRange labels before each
     * comparison so they follow spinner changes.
     */
    double higher = 0.0;
    double lower = 0.0;
    TextView coma;
    ProcessObject processObject = null;
    /**
     * True when the latest value lies outside lower to higher; the NEXT handler recomputes it from
     * the reported value instead of using the listeners' result.
     */
    boolean outrange = false;
    /**
     * Set by the input listeners to -75 below the range, 75 above it and 0 inside.
     */
    float angle = 0.0f;
    /**
     * Static, so one list is shared by every instance; onCreate replaces it with a new empty list,
     * and the NEXT handler appends each parsed reading, including an out-of-range one.
     */
    protected static List<String> numReadings;
    int contNegative = 0;
    int contPositive = 0;
    String value = "";
    /**
     * 1-based number of the reading being taken. With maxReadings 3, three in-range readings take
     * it to 2, 3 and 4, and at 4 the summary opens.
     */
    int cont = 1;
    int maxReadings = 0;
    String sql = "";
    /**
     * Index in listaprocess of the range matching the task, used for the spinner's first
     * selection.
     */
    int processPosition = 0;
    int oldNewValue = 0;
    EditText editTextOne;
    NumberPicker numberPicker;

    private void openSummaryTask() {
        Intent summaryTask = new Intent(this, SummaryTask.class);
        startActivity(summaryTask);
    }

    /**
     * Any text that is not a number, such as an empty field or a lone "-", yields 0.0 instead of
     * throwing.
     */
    private double parseReadingOrZero(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception exception) {
            return 0.0;
        }
    }

    /**
     * The whole picker gets the value cast to int, which truncates toward zero (12.7 gives 12,
     * -2.5 gives -2), and the fraction picker goes to 0, while the gauge, label and text field
     * show the full value with a green indicator.
     */
    private void displayReading(double value) {
        numberPicker.setValue((int) value);
        numberPicker1.setValue(0);
        imageSpeedometer.setSpeedAt((float) value);
        tempDisplay.setText(String.valueOf(value));
        imageSpeedometer.setIndicatorColor(Color.GREEN);
        editTextOne.setText(String.valueOf(value));
    }

    /**
     * The range has to be found before the spinner adapter, labels and button handlers are set up,
     * because the ranged and fallback paths install different handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        // Only 1 or -2 pick the older layout; any other value, including the default -1, picks the
        // newer one.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_task_value_old);
        } else {
            setContentView(R.layout.activity_task_value);
        }


        numberPicker = findViewById(R.id.number_picker);
        editTextOne = findViewById(R.id.editTextOne);
        numberPicker1 = findViewById(R.id.number_picker2);
        coma = findViewById(R.id.coma);
        topicon = findViewById(com.quadarix.app.R.id.pa_image);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        topicon.setImageResource(R.drawable.cookcool);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        rangetest = findViewById(R.id.rangetest);
        equipment = findViewById(R.id.equipment);
        attribute = findViewById(R.id.attribute);
        userName = findViewById(com.quadarix.app.R.id.user);
        spinnerProcess = findViewById(com.quadarix.app.R.id.spinnerProduct);
        numReadings = new ArrayList<>();
        numReadings.clear();
        tempDisplay = (TextView) findViewById(R.id.temperature_edit);
        subtitle1.setText("Task Value");
        subtitle2.setText("Select a value");
        report = findViewById(com.quadarix.app.R.id.report);
        fail = findViewById(com.quadarix.app.R.id.quit);
        listTaskAction = new ArrayList<>();
        listTaskAction.clear();
        taskName = findViewById(com.quadarix.app.R.id.subtitleProduct); //product
        imageSpeedometer = findViewById(com.quadarix.app.R.id.imageSpeedometer);
        lowerRange = findViewById(com.quadarix.app.R.id.lowerRange); // min
        higherRange = findViewById(com.quadarix.app.R.id.higherRange); // max


        // Static task set by ListaTaskAdapter; its getters are called below without a null check,
        // so it has to be set before this screen starts.
        object = ListaTaskAdapter.getObject();
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(TaskValueActivity.this);
        coma.setTypeface(typeface);
        numberPicker.setTypeface(typeface);
        editTextOne.setTypeface(typeface);
        numberPicker1.setTypeface(typeface);
        Iterator<ActionTask> listaActions = BaseTaskService.taskActionRS.getAll().iterator();
        boolean switchValue = PrefManager.getInstance().getBooleanWithDefault("SwitchValueSetting", false);

        // When true the pickers and separator are hidden, leaving the text field; when false the
        // pickers show and the text field is hidden. The report handlers read the same setting
        // again on each press.
        if (switchValue) {
            numberPicker.setVisibility(View.GONE);
            numberPicker1.setVisibility(View.GONE);
            coma.setVisibility(View.GONE);
        } else {
            numberPicker.setVisibility(View.VISIBLE);
            numberPicker1.setVisibility(View.VISIBLE);
            coma.setVisibility(View.VISIBLE);
            editTextOne.setVisibility(View.GONE);
        }
        // Keeps the actions whose id equals the task id.
        while (listaActions.hasNext()) {
            ActionTask temp = listaActions.next();
            LogUtils.log("Dario iterator: " + temp.getId() + " " + object.getTaskId());
            if (temp.getId() == object.getTaskId()) {
                listTaskAction.add(temp);
            }

        }

        // Keeps only ranges whose metric equals the task's metric code and whose process equals
        // the task's process.
        listaprocess = BaseTaskService.rangeRS.getAll().stream().filter(object -> object.getMetric().equals(this.object.getMetricCode()) && object.getProcess().equals(this.object.getProcess())).collect(Collectors.toList());

        // If more than one kept range equals the task's range, the loop does not break, so the
        // last one wins and its fields are what stay in preferences.
        for (int i = 0; i < listaprocess.size(); i++) {
            if (listaprocess.get(i).getRange().equals(object.getRange())) {
                processObject = listaprocess.get(i);
                processPosition = listaprocess.indexOf(listaprocess.get(i));
                PrefManager.getInstance().setString("ProcessObject-Process", processObject.getProcess());
                PrefManager.getInstance().setString("ProcessObject-Metric", processObject.getMetric());
                PrefManager.getInstance().setString("ProcessObject-Range", processObject.getRange());
            }
        }
        // Every kept entry has the same process, so this stable sort keeps the list order and
        // processPosition still points at the matched range.
        Collections.sort(listaprocess, (o1, o2) -> o1.getProcess().compareTo(o2.getProcess()));
        // The spinner shows each ProcessObject through its toString.
        ArrayAdapter<ProcessObject> dataAdapter2 = new ArrayAdapter<ProcessObject>(this, R.layout.processvaluelayout, listaprocess);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProcess.setAdapter(dataAdapter2);

        // The whole-part picker and the text field's filter share the bounds -100 to 999; the
        // fraction picker below covers hundredths 0 to 99.
        numberPicker.setMinValue(-100);
        numberPicker.setMaxValue(999);
        editTextOne.setFilters(new InputFilter[]{new CustomInputFilter("-100", "999")});

        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(99);
        numberPicker.setTextColor(Color.BLACK);
        numberPicker.setDividerColor(Color.BLACK);
        numberPicker1.setTextColor(Color.BLACK);
        numberPicker1.setDividerColor(Color.BLACK);
        // Number of in-range readings needed on the ranged path; with 1, a single NEXT press opens
        // the summary.
        maxReadings = object.getNumReadings();
        taskName.setText("PRODUCT: " + PrefManager.getInstance().getStringWithDefault("CategoryName", "None") + "/" + PrefManager.getInstance().getStringWithDefault("TaskValueProductName", "None"));

        equipment.setText("EQUIPMENT: " + object.getModel() + "/" + object.getEquipmentManufacturer());

        // Shows cont capped at maxReadings, so for three readings the label starts as "Reading : 1
        // of 3" and never shows more than the total.
        rangetest.setText("Reading : " + (cont >= maxReadings ? maxReadings : cont) + " of " + maxReadings);
        if (maxReadings == 1) {
            fail.setVisibility(View.GONE);

        }

        attribute.setText("ATTRIBUTE: " + object.getMetricName());
        userName.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));

        // Ranged screens keep this label; the fallback branch below renames the button FAIL.
        fail.setText("SKIP READINGS");

        // Ranged path: the spinner starts on the matched range and the gauge and labels take its
        // min and max.
        if (processObject != null) {
            spinnerProcess.setSelection(processPosition, true);
            // Reads the range back from the spinner so processObject is the adapter's item at
            // processPosition.
            processObject = (ProcessObject) spinnerProcess.getSelectedItem();
            lowerRange.setText(processObject.getMin());
            higherRange.setText(processObject.getMax());
            report.setText("NEXT");
            spinnerProcess.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                    // A range change updates the labels, the stored "ProcessObject-" keys and the
                    // gauge bounds, then resets the inputs to the new minimum.
                    if (i != -1) {
                        processObject = (ProcessObject) spinnerProcess.getSelectedItem();
                        lowerRange.setText(processObject.getMin());
                        higherRange.setText(processObject.getMax());
                        PrefManager.getInstance().setString("ProcessObject-Process", processObject.getProcess());
                        PrefManager.getInstance().setString("ProcessObject-Metric", processObject.getMetric());
                        PrefManager.getInstance().setString("ProcessObject-Range", processObject.getRange());
                        // raise the max above the new min first so the gauge accepts the new min
                        if (Float.parseFloat(processObject.getMin()) > imageSpeedometer.getMaxSpeed()) {
                            imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMin() + "1"));
                            imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                            imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
                        } else {
                            imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                            imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
                        }
                        // The labels hold the raw min and max strings; a value that is not a
                        // number throws NumberFormatException here and in the gauge calls above.
                        lower = Double.parseDouble(lowerRange.getText().toString());
                        higher = Double.parseDouble(higherRange.getText().toString());
                        displayReading(lower);
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            // Same bound order as in the spinner listener, applied to the first range before any
            // selection change.
            if (Float.parseFloat(processObject.getMin()) > imageSpeedometer.getMaxSpeed()) {
                imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMin() + "1"));
                imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
            } else {
                imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
            }
        } else {
            // Fallback when no range matched: a fixed 0–500 scale with PASS and FAIL buttons.
            lowerRange.setText("0");
            higherRange.setText("500");
            fail.setVisibility(View.VISIBLE);
            fail.setText("FAIL");
            report.setText("PASS");
            if (processObject != null) {
                if (Float.parseFloat(processObject.getMin()) > imageSpeedometer.getMaxSpeed()) {
                    imageSpeedometer.setMaxSpeed(Float.parseFloat("01"));
                    imageSpeedometer.setMinSpeed(Float.parseFloat("0"));
                    imageSpeedometer.setMaxSpeed(Float.parseFloat("500"));
                } else {
                    imageSpeedometer.setMinSpeed(Float.parseFloat("0"));
                    imageSpeedometer.setMaxSpeed(Float.parseFloat("500"));
                }
            }

        }
        // The inputs start at the lower bound, which counts as in range, so the indicator starts
        // green.
        lower = Double.parseDouble(lowerRange.getText().toString());
        higher = Double.parseDouble(higherRange.getText().toString());
        displayReading(lower);



        editTextOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Round-tripping through a double means "12.5" shows as 12.5 and unparseable text
                // such as "" shows as 0.0.
                String tempR = "" + parseReadingOrZero(s.toString());
                higher = Double.parseDouble(higherRange.getText().toString());
                lower = Double.parseDouble(lowerRange.getText().toString());
                double temp = Double.parseDouble(tempR);
                // Animates the needle to the value over 1000 ms.
                imageSpeedometer.speedTo((float) temp, 1000L);

                tempDisplay.setText(tempR);

                LogUtils.log(lower + " " + higher);
                // Bounds are inclusive: with a range of 0 to 5, a reading of 5.0 is in range and
                // green, while 5.01 turns red.
                if (temp < lower || temp > higher) {

                    outrange = true;

                    if (temp < lower) {
                        imageSpeedometer.setIndicatorColor(Color.BLUE);
                        angle = -75.0f;
                        LogUtils.log("MON0090 [TaskValueActivity] [onReceive] -75.0f [ A ]");
                    }
                    if (temp > higher) {
                        angle = 75.0f;
                        imageSpeedometer.setIndicatorColor(Color.RED);
                        LogUtils.log("MON0090 [TaskValueActivity] [onReceive] -75.0f [ B ]");
                    }

                } else {
                    imageSpeedometer.setIndicatorColor(Color.GREEN);
                    angle = 0.0f;
                    LogUtils.log("MON0090 [TaskValueActivity] [onReceive] 0.0f [ A ]");
                    outrange = false;
                }


            }
        });

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Combines both pickers into one reading, such as 12.05 for 12 and 5.
                String mValor = pickerValue();

                lower = Double.parseDouble(lowerRange.getText().toString());
                higher = Double.parseDouble(higherRange.getText().toString());
                double temp = Double.parseDouble(mValor);
                imageSpeedometer.speedTo((float) temp, 1000L);
                tempDisplay.setText(mValor);

                LogUtils.log(lower + " " + higher);
                if (temp < lower || temp > higher) {

                    outrange = true;

                    if (temp < lower) {
                        angle = -75.0f;
                        LogUtils.log("MON0090 [TaskValueActivity] [onReceive] -75.0f [ C ]");
                        imageSpeedometer.setIndicatorColor(Color.BLUE);
                    }
                    if (temp > higher) {
                        imageSpeedometer.setIndicatorColor(Color.RED);
                        angle = 75.0f;
                        LogUtils.log("MON0090 [TaskValueActivity] [onReceive] -75.0f [ D ]");
                    }

                } else {

                    outrange = false;
                    angle = 0.0f;
                    LogUtils.log("MON0090 [TaskValueActivity] [onReceive] 0.0f [ B ]");

                    imageSpeedometer.setIndicatorColor(Color.GREEN);

                }

            }
        });

        // The fraction picker repeats the same classification, without the log lines.
        numberPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> {
            String mValor = pickerValue();
            lower = Double.parseDouble(lowerRange.getText().toString());
            higher = Double.parseDouble(higherRange.getText().toString());
            double temp = Double.parseDouble(mValor);
            imageSpeedometer.speedTo((float) temp, 1000L);
            tempDisplay.setText(mValor);

            if (temp < lower || temp > higher) {

                outrange = true;

                if (temp < lower) {
                    angle = -75.0f;
                    LogUtils.log("MON0090 [TaskValueActivity] [onReceive] -75.0f [ E ]");
                    imageSpeedometer.setIndicatorColor(Color.BLUE);
                }
                if (temp > higher) {
                    angle = 75.0f;
                    imageSpeedometer.setIndicatorColor(Color.RED);
                }

            } else {

                outrange = false;
                angle = 0.0f;
                imageSpeedometer.setIndicatorColor(Color.GREEN);

            }
        });


        // Ranged path: each NEXT press validates and counts one reading.
        if (processObject != null) {

            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fail.setVisibility(View.VISIBLE);
                    // The 500 ms vibration happens on every press, before the value is checked.
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    boolean switchValue = PrefManager.getInstance().getBooleanWithDefault("SwitchValueSetting", false);
                    if (switchValue) {
                        // With the text field in use its raw text is the value; otherwise the
                        // pickers' combined reading.
                        String entireValue = editTextOne.getText().toString();
                        value = "" + entireValue;
                    } else {
                        value = pickerValue();
                    }
                    // Unparseable text leaves everything unchanged: nothing is stored, added or
                    // counted.
                    double reading;
                    try {
                        reading = Double.parseDouble(value);
                    } catch (Exception exception) {
                        return;
                    }
                    outrange = reading < lower || reading > higher;

                    // Overwritten on each press, so preferences hold only the latest reading while
                    // numReadings keeps all of them.
                    PrefManager.getInstance().setString("ValueTask", value);//Guardar el valor de las readings
                    numReadings.add(value);
                    // outrange is recomputed from value above. The first out-of-range reading
                    // ends the series as failed.
                    if (outrange) {
                        PrefManager.getInstance().setBoolean("TaskSuccess", false);
                        TaskValueActivity.this.startActivity(new Intent(TaskValueActivity.this, SummaryTask.class));
                        TaskValueActivity.this.finish();

                    } else {
                        PrefManager.getInstance().setBoolean("TaskSuccess", true);
                        // An in-range reading advances the counter and refreshes the label.
                        TaskValueActivity.this.cont++;
                        TaskValueActivity.this.rangetest.setText("Reading : " + (TaskValueActivity.this.cont >= TaskValueActivity.this.maxReadings ? TaskValueActivity.this.maxReadings : TaskValueActivity.this.cont) + " of " + TaskValueActivity.this.maxReadings);

                        // Stays on this screen while cont is within maxReadings; once every
                        // reading has passed, TaskSuccess is already true and the summary opens.
                        if (TaskValueActivity.this.cont <= TaskValueActivity.this.maxReadings) {
                            LogUtils.log("value : " + maxReadings);
                        } else {
                            openSummaryTask();
                            TaskValueActivity.this.finish();
                        }
                    }
                }
            });

        } else {
            // Fallback path: PASS stores whatever the inputs show, without parsing or a range
            // check, and records success unconditionally.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fail.setVisibility(View.VISIBLE);
                    boolean switchValue = PrefManager.getInstance().getBooleanWithDefault("SwitchValueSetting", false);

                    if (switchValue) {
                        String entireValue = editTextOne.getText().toString();
                        value = "" + entireValue;
                    } else {
                        value = pickerValue();
                    }

                    PrefManager.getInstance().setString("ValueTask", value);

                    PrefManager.getInstance().setBoolean("TaskSuccess", true);
                    openSummaryTask();
                    finish();

                }
            });


        }
        // numReadings was emptied earlier in onCreate and nothing adds to it before this point, so
        // this always hides the button on the ranged path. It reappears on the first report press.
        if (numReadings.isEmpty() && processObject != null) {
            fail.setVisibility(View.GONE);
        } else {
            fail.setVisibility(View.VISIBLE);
        }

        // With a range it opens the summary without writing TaskSuccess, so the summary sees
        // whatever value was last stored. Without a range it records a failure.
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processObject == null) {
                    PrefManager.getInstance().setBoolean("TaskSuccess", false);
                }
                openSummaryTask();
                finish();

            }
        });


    }

    /**
     * The pickers' reading. The fraction picker gives hundredths after the dot: whole 12 with
     * fraction 5 gives 12.05 and with fraction 50 gives 12.50, and -3 with 5 gives -3.05.
     */
    private String pickerValue() {
        return numberPicker.getValue() + "." + (numberPicker1.getValue() < 10 ? "0" : "") + numberPicker1.getValue();
    }
}
