/*
 * Opens the manual reading screen for a hand-probe product with a process chosen, sets the whole
 * and tenths number pickers, and reports. It then reads the logged row back from the server
 * database by its trace number. roastChicken prepares the prefs, product and process, and reading
 * fetches one stored row or null. The tests cover an in-range reading, the picker start for a
 * range with tenths, and an out-of-range reading taken through the corrective action page.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;

/** A manual reading logged in range, and one out of range logged with its corrective action. */
@RunWith(RobolectricTestRunner.class)
public class NoContactProbeTest {

    /** The manual probe and Roast Chicken picked (ProductAdapter), the Cooking process chosen. */
    static NoContactProbe roastChicken(int traceNumber) throws Exception {
        PrefManager prefs = CategoryProductTest.manualProbe();
        prefs.putBoolean("PageAdapterFavourite", false);
        prefs.putInt("TraceNumber", traceNumber);
        for (ProductObject p : BaseTaskService.handprobeProductRS.getList()) {
            // Picks the product with id 1201 on hand probe 3 from the cached list; if no entry
            // matches, productObject keeps whatever value it had before.
            if (p.getProductId() == 1201 && p.getHandprobeNo() == 3) ProductAdapter.productObject = p;
        }
        NoContactProbe activity = Robolectric.buildActivity(NoContactProbe.class).setup().get();
        Spinner process = activity.findViewById(com.quadarix.app.R.id.spinnerProduct);
        assertEquals("Chilling", ((ProcessObject) process.getItemAtPosition(0)).getProcess());
        // Position 0 is Chilling, so position 1 selects Cooking, the process the first test
        // expects to be stored.
        process.setSelection(1);
        TestHost.waitFor(() -> true);
        return activity;
    }

    static ResultSet reading(int traceNumber) throws Exception {
        ResultSet r = Probing.query("SELECT value, product_id, process, out_of_range, action_code, batch_no, user_id, handprobe_no FROM handprobe_reading WHERE trace_no = " + traceNumber);
        // Returns the result set already moved to its first row, or null when no reading carries
        // that trace number.
        return r.next() ? r : null;
    }

    @Test
    public void thePickersReadingIsLoggedAndSummarised() throws Exception {
        // The tests store TraceNumber 300 but delete and query trace 301, so the logged reading is
        // looked up one past the stored number.
        Probing.exec("DELETE FROM handprobe_reading WHERE trace_no = 301");
        NoContactProbe activity = roastChicken(300);
        NumberPicker whole = activity.findViewById(R.id.number_picker);
        NumberPicker tenths = activity.findViewById(R.id.number_picker2);
        // the pickers start at the middle of the Cooking range, 75 to 100
        assertEquals(87, whole.getValue());
        // 87.5 splits into 87 on the whole picker and 5 on the tenths picker.
        assertEquals(5, tenths.getValue());
        activity.findViewById(com.quadarix.app.R.id.report).performClick();
        Probing.next(activity, SummaryProbe.class);
        Probing.runOutgoing();
        ResultSet r = reading(301);
        assertEquals(87.5, r.getDouble(1), 1e-9);
        assertEquals(1201, r.getInt(2));
        assertEquals("Cooking", r.getString(3));
        assertFalse(r.getBoolean(4));
        // no batch: SQL NULL, not the text 'null'
        assertNull(r.getString(6));
        assertEquals(2, r.getInt(7));
        assertEquals(3, r.getInt(8));
    }

    @Test
    public void aRangeWithTenthsCentresThePickersToTheTenth() throws Exception {
        // ON CONFLICT DO NOTHING keeps the insert from failing when a conflicting range row is
        // already there from an earlier run.
        Probing.exec("INSERT INTO range (process, metric_code, range, min, max) VALUES ('Reheating', 'T', '75.5 - 90', 75.5, 90) ON CONFLICT DO NOTHING");
        NoContactProbe activity = roastChicken(320);
        Spinner process = activity.findViewById(com.quadarix.app.R.id.spinnerProduct);
        for (int i = 0; i < process.getCount(); i++) {
            // Selects Reheating by name, wherever the spinner lists it, rather than by a fixed
            // position.
            if (((ProcessObject) process.getItemAtPosition(i)).getProcess().equals("Reheating")) process.setSelection(i);
        }
        // the middle of 75.5 to 90 is 82.75, shown as 82.8
        assertEquals(82, ((NumberPicker) activity.findViewById(R.id.number_picker)).getValue());
        assertEquals(8, ((NumberPicker) activity.findViewById(R.id.number_picker2)).getValue());
    }

    @Test
    public void anOutOfRangeReadingAsksForACorrectiveActionAndLogsIt() throws Exception {
        Probing.exec("DELETE FROM handprobe_reading WHERE trace_no = 311");
        NoContactProbe activity = roastChicken(310);
        NumberPicker whole = activity.findViewById(R.id.number_picker);
        // the user turns the wheel down by 20 degrees
        int step = whole.getHeight() / 3;
        for (int i = 0; i < 20; i++) whole.scrollBy(0, step);
        TestHost.waitFor(() -> true);
        assertEquals(67, whole.getValue());
        activity.findViewById(com.quadarix.app.R.id.report).performClick();
        // 67 is below the Cooking range's lower bound of 75, so reporting sets the Range
        // preference and leads to the corrective action page.
        assertTrue(PrefManager.getInstance().getBoolean("Range", false));
        ProbingActionPage actions = Probing.next(activity, ProbingActionPage.class);
        // nothing chosen yet
        actions.findViewById(R.id.proceedbtn).performClick();
        // With nothing ticked, Proceed only shows this toast, and the page stays open for the tick
        // below.
        assertEquals(actions.getString(R.string.must_select_at_least_one_corrective_action), ShadowToast.getTextOfLatestToast());
        RecyclerView rv = CategoryProductTest.laidOut(actions.findViewById(com.quadarix.app.R.id.recyclerview));
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_check).performClick();
        actions.findViewById(R.id.proceedbtn).performClick();
        Probing.next(actions, SummaryProbe.class);
        Probing.runOutgoing();
        ResultSet r = reading(311);
        // The tenths picker stayed at 5, so the stored value is 67.5, flagged out of range with
        // the ticked action's code.
        assertEquals(67.5, r.getDouble(1), 1e-9);
        assertTrue(r.getBoolean(4));
        assertEquals("CC", r.getString(5));
    }
}
