/*
 * Runs the probing screens in batch mode with no task picked, against the signed-in test site and
 * its database. The test walks ProbeSelection to BatchNumberSelection, where it checks each
 * offered batch and clicks B-STEW-01. It then logs one reading on NoContactProbe and opens
 * SummaryProbe. After the queued OutgoingService starts are run, it reads back the stored reading.
 * State passes between screens through the PrefManager singleton, the static
 * ListaTaskAdapter.object and the database.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.ResultSet;

/** Probing in batch mode without a task: one of the site's open batches is picked, and its product probed. */
@RunWith(RobolectricTestRunner.class)
public class OpenBatchTest {

    @Test
    public void anOpenBatchOfTheSiteIsPickedAndItsProductProbed() throws Exception {
        // The stored reading is fetched under trace 501, so a row left by an earlier run would
        // otherwise be read instead.
        Probing.exec("DELETE FROM handprobe_reading WHERE trace_no = 501");
        PrefManager prefs = Probing.signedInWithCaches();
        // signedInWithCaches leaves ProbingOnly true and NotBatch; both are overridden here to
        // reach the batch list.
        prefs.putBoolean("ProbingOnly", false);
        prefs.putString("BatchOrNotBatch", "Batch");
        prefs.putInt("TraceNumber", 500);
        ListaTaskAdapter.object = null;
        ProbeSelection probes = Robolectric.buildActivity(ProbeSelection.class).setup().get();
        RecyclerView list = CategoryProductTest.laidOut(probes.findViewById(R.id.probe_list));
        // Position 2 is the manual probe (TaskBatchTest checks that title), whose flow ends on
        // NoContactProbe.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        BatchNumberSelection batches = Probing.next(probes, BatchNumberSelection.class);
        RecyclerView open = CategoryProductTest.laidOut(batches.findViewById(R.id.list_batch));
        View picked = null;
        for (int i = 0; i < open.getAdapter().getItemCount(); i++) {
            String title = CategoryProductTest.title(open, i);
            // only open batches are offered
            assertTrue(title, !title.contains("B-STEW-00"));
            if (title.contains("B-STEW-01")) picked = open.findViewHolderForAdapterPosition(i).itemView;
        }
        // If no row contained B-STEW-01, picked is still null and this click throws.
        picked.performClick();
        assertEquals("B-STEW-01", prefs.getString("Batch", ""));

        NoContactProbe reading = Probing.next(batches, NoContactProbe.class);
        reading.findViewById(com.quadarix.app.R.id.report).performClick();
        Probing.next(reading, SummaryProbe.class);
        Probing.runOutgoing();
        ResultSet r = NoContactProbeTest.reading(501);
        // Column 2 of the reading is the product id, here the open batch's product.
        assertEquals(1202, r.getInt(2));
    }
}
