/*
 * Checks InputFilterMinMax and CustomInputFilter as a user meets them: each key is appended to an
 * EditText's text one at a time, the filter sees every insert, and a key it rejects leaves the
 * text as it was.
 */
package com.quadarix.app.mono.utils;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Value entry as the screens set it up: a filter on an EditText, text typed into it. */
@RunWith(RobolectricTestRunner.class)

public class ValueEntryFilterTest {

    private EditText field(InputFilter filter) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setFilters(new InputFilter[]{filter});
        return editText;
    }

    /**
     * Appends each key at the end as a separate edit, so keys 2, 4, 7 under 0 to 24 give 2, then
     * 24; 247 is refused and 24 remains.
     */
    private String type(EditText editText, String... keys) {
        for (String key : keys) {
            editText.getText().insert(editText.getText().length(), key);
        }
        return editText.getText().toString();
    }

    @Test
    public void logoutTimerHoursAcceptOnlyZeroToTwentyFour() {
        // BuildSetting: timerHr takes InputFilterMinMax(0, 24)
        assertEquals("24", type(field(new InputFilterMinMax(0L, 24L)), "2", "4", "7"));
        assertEquals("", type(field(new InputFilterMinMax(0L, 24L)), "x", "-"));
    }

    @Test
    public void minMaxBoundsMayComeInEitherOrder() {
        // Bounds given as 30 and 1 still act as 1 to 30: 1 and 10 pass, 100 is refused.
        assertEquals("10", type(field(new InputFilterMinMax("30", "1")), "1", "0", "0"));
    }

    @Test
    public void aLowerBoundAboveNineTakesTheFirstDigitOfANumberInRange() {
        assertEquals("42", type(field(new InputFilterMinMax(10L, 99L)), "4", "2"));
        // 3 can begin no number from 15 to 20, so it is refused at once, while 4 under 10 to 99 is
        // kept.
        assertEquals("", type(field(new InputFilterMinMax(15L, 20L)), "3"));
    }

    @Test
    public void taskValueTakesNegativeAndDecimalReadings() {
        // TaskValueActivity: CustomInputFilter("-100", "999")
        assertEquals("-12.5", type(field(new CustomInputFilter("-100", "999")), "-", "1", "2", ".", "5"));
        assertEquals("999", type(field(new CustomInputFilter("-100", "999")), "9", "9", "9", "9"));
    }

    @Test
    public void taskValueRejectsOutOfRangeEditInTheMiddle() {
        EditText editText = field(new CustomInputFilter("-100", "999"));
        type(editText, "-", "5", "0");
        editText.getText().insert(1, "9");   // would read -950
        assertEquals("-50", editText.getText().toString());
    }
}
