/*
 * Drives a batch probe task through the product list and manual reading screens, once with a batch
 * number typed into the dialog and once with an automatic batch. Each path then queries the server
 * database to check that the first reading opened the batch. batchTask sets the preference flags
 * and the selected task that both paths start from. logRoastChicken does the pick, report and
 * upload steps they share.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.sql.ResultSet;

/** A batch task's new batch, typed or named automatically, opened on the server by its first reading. */
@RunWith(RobolectricTestRunner.class)
public class NewBatchTest {

    /** A batch probe task with the manual probe picked, as the probe list leaves it. */
    static PrefManager batchTask() throws Exception {
        PrefManager prefs = CategoryProductTest.manualProbe();
        prefs.putBoolean("ProbingOnly", false);
        prefs.putBoolean("TaskProbe", true);
        prefs.putString("BatchOrNotBatch", "Batch");
        prefs.putString("ProcessName", "Cooking");
        // Assigned through the class, so the selected task is static state, set before any screen
        // of the test is built.
        ListaTaskAdapter.object = TaskBatchTest.task(1291, "2026-01-01 09:00:00+00");
        return prefs;
    }

    /** Roast Chicken (one sample) tapped in the products of the task's category, then its reading logged. */
    static void logRoastChicken(ProductTab products, boolean typed, String batch) throws Exception {
        // The pager's first page holds the category's products, and laidOut gives that list a
        // layout pass so row 1 has a view holder to click.
        RecyclerView rv = CategoryProductTest.laidOut(((ViewPager) products.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.lista_product));
        assertEquals("Roast Chicken", CategoryProductTest.title(rv, 1));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        if (typed) {
            // Only the typed path reads the most recent dialog, which the row click is expected to
            // have opened; with typed false no dialog is touched.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.batch_toadd)).setText(batch);
            dialog.findViewById(R.id.button_add).performClick();
        }
        NoContactProbe reading = Probing.next(products, NoContactProbe.class);
        reading.findViewById(com.quadarix.app.R.id.report).performClick();
        Probing.next(reading, SummaryProbe.class);
        // Sends the queued reading to the server, so the database queries made after this call can
        // find it.
        Probing.runOutgoing();
    }

    @Test
    public void aTypedBatchIsOpenedByItsFirstReading() throws Exception {
        // Clears rows left by an earlier run, so the expected count of one reading below still
        // holds when the test is rerun.
        Probing.exec("DELETE FROM handprobe_reading WHERE batch_no = 'B-ROAST-12'; DELETE FROM site_product_batch WHERE batch_no = 'B-ROAST-12'");
        PrefManager prefs = batchTask();
        prefs.putBoolean("SwitchBatchSetting", true);
        prefs.putInt("CategoryId", 1201);
        logRoastChicken(Robolectric.buildActivity(ProductTab.class).setup().get(), true, "B-ROAST-12");
        ResultSet r = Probing.query("SELECT b.is_open, (SELECT count(*) FROM handprobe_reading h WHERE h.batch_no = b.batch_no) FROM site_product_batch b WHERE b.batch_no = 'B-ROAST-12' AND b.product_id = 1201");
        assertTrue(r.next());
        assertTrue(r.getBoolean(1));
        assertEquals(1, r.getInt(2));
    }

    @Test
    public void anAutomaticBatchIsNamedFromTheTime() throws Exception {
        PrefManager prefs = batchTask();
        String before = TimeUtil.getCurrentTimeString();
        BatchSelectionTab batches = Robolectric.buildActivity(BatchSelectionTab.class).setup().get();
        batches.findViewById(R.id.automatically_batch).performClick();
        assertTrue(prefs.getBoolean("AutomaticBatch", false));
        logRoastChicken(Probing.next(batches, ProductTab.class), false, null);
        String batch = prefs.getString("getBatch_no", "");
        // The bounds are compared as strings, which orders times correctly only if
        // getCurrentTimeString returns a fixed-width format with the largest unit first.
        assertTrue(batch + " is named from the time", batch.compareTo(before) >= 0 && batch.compareTo(TimeUtil.getCurrentTimeString()) <= 0);
        ResultSet r = Probing.query("SELECT count(*) FROM site_product_batch WHERE product_id = 1201 AND batch_no = '" + batch + "'");
        r.next();
        assertEquals(1, r.getInt(1));
        // This cleanup runs only when every assertion above has passed.
        Probing.exec("DELETE FROM handprobe_reading WHERE batch_no = '" + batch + "'; DELETE FROM site_product_batch WHERE batch_no = '" + batch + "'");
    }
}
