/*
 * Settings screen that loads four switches and a logout timer from PrefManager. Each switch writes
 * its own key as soon as it is toggled. The timer is stored under "TimerLogout" in milliseconds
 * and shown as separate hour and minute fields. It is written only when Save is pressed, after
 * padding both fields, rejecting a zero duration and converting HH:mm to milliseconds through
 * LocalTime.
 */
package com.quadarix.app.mono.management.build_setting;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.InputFilterMinMax;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.time.LocalTime;

public class BuildSetting extends AppCompatActivity {

    TextInputEditText timerMin, timerHr;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_build_setting);
        ImageView imageViewBanner = findViewById(com.quadarix.app.R.id.pa_image);
        imageViewBanner.setImageResource(R.drawable.helphome);

        TextView title = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle = findViewById(com.quadarix.app.R.id.subtitle2);

        Button save = findViewById(R.id.save_logout);


        timerHr = findViewById(R.id.editHourNumber);
        timerMin = findViewById(R.id.editMinutesNumber);

        SwitchCompat sw_site = findViewById(R.id.switchsites);
        SwitchCompat sw_batch = findViewById(R.id.switchbatch);
        SwitchCompat sw_value = findViewById(R.id.switch_value);
        SwitchCompat sw_out_range_temp = findViewById(R.id.switch__outrange_temp);

        title.setText("Management");
        subtitle.setText("Build Settings");

        TextView userName = findViewById(com.quadarix.app.R.id.user);
        userName.setTypeface(TypefaceUtil.getSourceSansTypeface(this));
        userName.setText(PrefManager.getInstance().getUserName());


        sw_site.setChecked(PrefManager.getInstance().getBoolean("SwitchSiteSetting", false));

        sw_batch.setChecked(PrefManager.getInstance().getBoolean("SwitchBatchSetting", false));

        sw_value.setChecked(PrefManager.getInstance().getBoolean("SwitchValueSetting", false));

        sw_out_range_temp.setChecked(PrefManager.getInstance().getBoolean("SwitchOutRangeTemp", false));

        //Filtro del tempo
        timerHr.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 23L)});
        timerMin.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 59L)});

        // Splits the stored milliseconds into hours and minutes, e.g. 5,400,000 ms → 5400 s → 90
        // min → 1 hour, and 90 % 60 gives 30 minutes.
        timerHr.setText(PrefManager.getInstance().getLong("TimerLogout") / 1000 / 60/ 60 % 24 + "");
        timerMin.setText(PrefManager.getInstance().getLong("TimerLogout") / 1000 / 60 % 60 + "");


        // The switches save immediately and independently of the Save button, so leaving the
        // screen keeps any toggles already made.
        sw_site.setOnCheckedChangeListener((buttonView, isChecked) ->
                PrefManager.getInstance().putBoolean("SwitchSiteSetting", isChecked));

        sw_value.setOnCheckedChangeListener((buttonView, isChecked) ->
                PrefManager.getInstance().putBoolean("SwitchValueSetting", isChecked));

        sw_batch.setOnCheckedChangeListener((buttonView, isChecked) ->
                PrefManager.getInstance().putBoolean("SwitchBatchSetting", isChecked));

        sw_out_range_temp.setOnCheckedChangeListener((buttonView, isChecked) ->
                PrefManager.getInstance().putBoolean("SwitchOutRangeTemp", isChecked));

        save.setOnClickListener(v -> {

            // Padding makes each field two digits ("7" → "07", empty → "00"), which
            // LocalTime.parse needs because its default format expects HH:mm.
            if(timerHr.getText().toString().length()==0 || timerHr.getText().toString().isEmpty())
                timerHr.setText("00");
            else if(timerHr.getText().toString().length()==1)
                timerHr.setText("0"+timerHr.getText().toString());

            if(timerMin.getText().toString().length()==0 || timerMin.getText().toString().isEmpty())
                timerMin.setText("00");
            else if(timerMin.getText().toString().length()==1)
                timerMin.setText("0"+timerMin.getText().toString());

            // This check runs after padding, so fields left empty or holding "0" are caught as a
            // zero duration here.
            if(timerHr.getText().toString().equals("00") && timerMin.getText().toString().equals("00")) {
                ToastUtil.getInstance().showToast(BuildSetting.this, "The Logout time needs to be at least 1 minite");

            } else {
                LocalTime localTime = LocalTime.parse(timerHr.getText().toString() + ":" + timerMin.getText().toString());

                // Example: 01:30 gives 5400 seconds of the day, times 1000L, so 5,400,000 ms is
                // stored, the same value the fields above split back into 1 and 30.
                long time = localTime.toSecondOfDay() * 1000L;

                PrefManager.getInstance().putLong("TimerLogout", time);

                ToastUtil.getInstance().showToast(BuildSetting.this, "Logout duration Modified");
            }
        });

    }
}
