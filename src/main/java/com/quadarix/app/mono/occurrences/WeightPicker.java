package com.quadarix.app.mono.occurrences;

import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;

/**
 * Weight of a supplied item, picked as kilograms and tenths. It is saved as text such as
 * "12.5 kg" under "WeightSelected", which SupplyingFragment shows as its weight label.
 */
public class WeightPicker extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_picker);

        TextView username = findViewById(com.quadarix.app.R.id.user);
        username.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));
        NumberPicker kilograms = findViewById(R.id.weight_kg);
        kilograms.setMinValue(0);
        kilograms.setMaxValue(999);
        NumberPicker tenths = findViewById(R.id.weight_tenths);
        tenths.setMinValue(0);
        tenths.setMaxValue(9);

        findViewById(R.id.save_weight).setOnClickListener(v -> {
            PrefManager.getInstance().setString("WeightSelected", kilograms.getValue() + "." + tenths.getValue() + " kg");
            finish();
        });
    }
}
