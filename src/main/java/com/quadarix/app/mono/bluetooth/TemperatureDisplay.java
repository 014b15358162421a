package com.quadarix.app.mono.bluetooth;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.quadarix.app.mono.main.utility.PrefManager;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Shows the probe's latest temperature in degrees Celsius (with the time of the reading when one
 * is given), or "--.- °C" before the first one. The probe's calibration offset (pref
 * "handprobe_offset", in degrees) is added to every reading it is given.
 */
public class TemperatureDisplay extends AppCompatTextView {
    private double temperature = Double.NaN;

    public TemperatureDisplay(Context context) {
        this(context, null);
    }

    public TemperatureDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        initialize();
    }

    /** Clears the shown reading. */
    public void initialize() {
        temperature = Double.NaN;
        setText("--.- °C");
    }

    /** Clears the reading when the screen goes away. */
    public void release() {
        initialize();
    }

    /** The shown temperature with the offset applied, NaN while none has come. */
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(TemperatureReading reading) {
        setTemperatureWithDate(reading.getTemperature(), null);
    }

    public void setTemperatureWithDate(double celsius, String date) {
        if (Double.isNaN(celsius)) {
            initialize();
            return;
        }
        float offset = PrefManager.getInstance().getFloat("handprobe_offset", 0f);
        // In decimal, so that 23.4 + 0.3 shows and reports as 23.7
        temperature = BigDecimal.valueOf(celsius).add(new BigDecimal(Float.toString(offset))).doubleValue();
        String text = String.format(Locale.getDefault(), "%.1f °C", temperature);
        setText(date == null ? text : text + "\n" + date);
    }
}
