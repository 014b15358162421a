/*
 * Runs one batch probe task end to end against the test database. It seeds task 1290, its schedule
 * and the open batch B-STEW-12, then sets the prefs and the picked task as the today's-checks
 * screen does. From there it walks ProbeSelection, BatchSelectionTab, NoContactProbe and
 * SummaryProbe. After each step that queues server work, runOutgoing plays the queued
 * OutgoingService starts, so the readings, the closed batch and the task_work row can be queried.
 * TemperatureActivityTest reuses the static task helper with another task id.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.ResultSet;

/** A batch probe task: an open batch picked, its samples logged, the batch completed and the task submitted. */
@RunWith(RobolectricTestRunner.class)
public class TaskBatchTest {

    /** A batch probe task of Beef Stew (Cooking), as the today's-checks list leaves it. */
    static TaskAndInstructionObject task(int taskId, String scheduled) {
        // Positional constructor. The values the flow relies on are type "B", process "Cooking",
        // product 1202 Beef Stew in category 1201 Hot Food, range "75 - 100" and 3, the sample
        // count met below. An empty batch number makes the batch come from the list.
        return new TaskAndInstructionObject(taskId, 1, "TMP", "Temperatures", "Cook the stew batch", "B", scheduled, "240", "N", "",
                null, null, false, null, "KIT", null, false, "", "V", null, null, null, null, null, null, "D01",
                "Cooking", 1202, 1201, "Hot Food", "Beef Stew", null, null, "T", "Temperature", "75 - 100", 3, null, 0, false);
    }

    @Test
    public void anOpenBatchIsSampledCompletedAndTheTaskSubmitted() throws Exception {
        // Child rows are deleted before their parents (task_work and task_schedule before task,
        // readings before the batch), so reruns start from the same rows. The schedule starts at
        // now() with a 240-minute window.
        Probing.exec("DELETE FROM task_work WHERE task_id = 1290; DELETE FROM task_schedule WHERE task_id = 1290; DELETE FROM task WHERE task_id = 1290;"
                + "DELETE FROM handprobe_reading WHERE batch_no = 'B-STEW-12'; DELETE FROM site_product_batch WHERE batch_no = 'B-STEW-12';"
                + "INSERT INTO task (task_id, procedure_code, task_description, task_type_code, instructions, inspection_type_code) VALUES (1290, 'TMP', 'Cook the stew batch', 'B', '', 'V');"
                + "INSERT INTO task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes, inspect_minutes) VALUES ('D01', 'KIT', 1290, 1, now(), 240, 240);"
                + "INSERT INTO site_product_batch (site_code, product_id, batch_no, created_by, updated_by) VALUES ('D01', 1202, 'B-STEW-12', 2, 2)");
        PrefManager prefs = Probing.signedInWithCaches();
        // as the today's-checks screen leaves a probe task (TodayTaskActionActivity)
        prefs.putBoolean("ProbingOnly", false);
        // TaskProbe, ProbingOnly false and Batch together are the task-driven batch mode, unlike
        // the probing-only defaults from signedInWithCaches.
        prefs.putBoolean("TaskProbe", true);
        prefs.putString("BatchOrNotBatch", "Batch");
        ListaTaskAdapter.object = task(1290, "2026-01-01 09:00:00+00");

        // the manual probe picked from the list
        ProbeSelection probes = Robolectric.buildActivity(ProbeSelection.class).setup().get();
        RecyclerView list = CategoryProductTest.laidOut(probes.findViewById(R.id.probe_list));
        // Row 2 must be the manual probe, because the flow below expects NoContactProbe rather
        // than the Bluetooth screen.
        assertTrue(CategoryProductTest.title(list, 2).startsWith("Manual Probe"));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // ProcessName already comes from the task's process once the probe is picked, before any
        // batch is chosen.
        assertEquals("Cooking", prefs.getString("ProcessName", ""));

        // the open batch picked
        BatchSelectionTab batches = Probing.next(probes, BatchSelectionTab.class);
        ViewPager pager = batches.findViewById(R.id.pager);
        View picked = null;
        // Batches are spread over the pager's pages, so each page's list is laid out and searched.
        // If none holds B-STEW-12, picked stays null and the click below throws.
        for (int page = 0; page < pager.getChildCount(); page++) {
            RecyclerView rows = CategoryProductTest.laidOut(pager.getChildAt(page).findViewById(R.id.list_batch));
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                if (CategoryProductTest.title(rows, i).contains("B-STEW-12")) picked = rows.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        picked.performClick();
        // FromExistingBatch records that an existing batch was picked rather than a new one
        // started.
        assertTrue(prefs.getBoolean("FromExistingBatch", false));
        assertEquals("B-STEW-12", prefs.getString("Batch", ""));

        // three samples: two logged, the last one completes the batch
        NoContactProbe reading = Probing.next(batches, NoContactProbe.class);
        // Two report clicks log samples one and two. The quit button then offers to complete the
        // batch, and its click logs the third sample, matching the task's count of 3.
        reading.findViewById(com.quadarix.app.R.id.report).performClick();
        reading.findViewById(com.quadarix.app.R.id.report).performClick();
        Button complete = reading.findViewById(com.quadarix.app.R.id.quit);
        assertEquals(View.VISIBLE, complete.getVisibility());
        assertEquals("Log and Complete Batch", complete.getText().toString());
        complete.performClick();
        SummaryProbe summary = Probing.next(reading, SummaryProbe.class);
        Probing.runOutgoing();
        // All three rows must exist, and bool_and over NOT out_of_range being true means none of
        // them fell outside 75 - 100.
        ResultSet r = Probing.query("SELECT count(*), min(value), bool_and(NOT out_of_range) FROM handprobe_reading WHERE batch_no = 'B-STEW-12' AND product_id = 1202");
        r.next();
        assertEquals(3, r.getInt(1));
        assertEquals(87.5, r.getDouble(2), 1e-9);
        r = Probing.query("SELECT is_open FROM site_product_batch WHERE batch_no = 'B-STEW-12'");
        r.next();
        // The completing sample also closes the batch on the server.
        assertFalse(r.getBoolean(1));
        // completed: no "another" sample of this batch
        assertEquals(View.GONE, summary.findViewById(R.id.anotherProduct).getVisibility());

        // Finish queues the task submission, which the second runOutgoing sends. Only then does
        // task_work hold the batch, product, process and success, and MainActivity is started.
        summary.findViewById(R.id.btnFinish).performClick();
        Probing.runOutgoing();
        r = Probing.query("SELECT batch_no, product_id, process, success FROM task_work WHERE task_id = 1290");
        assertTrue(r.next());
        assertEquals("B-STEW-12", r.getString(1));
        assertEquals(1202, r.getInt(2));
        assertEquals("Cooking", r.getString(3));
        assertTrue(r.getBoolean(4));
        assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }
}
