/*
 * Follows a probe task from its action screen into the temperature screen and then the
 * corrective-action page, and checks that the task list reloads on its own. The screens get the
 * current task from the static ListaTaskAdapter object, not from an intent. They report back
 * through PrefManager keys and the static TodayTaskActionActivity.productObject, so state set for
 * the first task is still present when the second runs. The polling test adds a task after the
 * list has loaded and moves the main looper clock forward.
 */
package com.quadarix.app.mono.todays_checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.SummaryProbe;
import com.quadarix.app.mono.cooking_and_chilling.TemperatureActivity;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Probe-reading tasks up to the probe screens, the corrective actions after a reading, and the polling reload of today's tasks. */
@RunWith(RobolectricTestRunner.class)
public class ProbeTaskTest {

    @Test
    public void probeTaskOpensTheProbeScreenThenTakesItsCorrectiveActions() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        // One fresh id is both category and product; the product's limits are 75 to 100.
        int product = Today.next++;
        t.sql("INSERT INTO category (category_id, name) VALUES (?, 'Hot Food')", product);
        t.sql("INSERT INTO product (product_id, category_id, name, lower_limit, upper_limit) VALUES (?, ?, 'Roast', 75, 100)", product, product);
        // Probe number 7 for this site; the Yes click must copy it into the "handprobe_no"
        // preference.
        t.sql("INSERT INTO handprobe (site_code, handprobe_no, rfid, bt_addr, name) VALUES (?, 7, '1', 'A4C138000999', 'Probe 7')", t.site);
        int cook = t.task("KIT", "Cooking", "Roast core temperature", "H", 10, 60);
        int hold = t.task("KIT", "Cooking", "Hot hold", "H", 10, 60);
        // Both tasks get the same product and the Cooking process.
        for (int id : new int[]{cook, hold})
            t.sql("UPDATE task SET category_id = ?, category_name = 'Hot Food', product_id = ?, product_name = 'Roast', process = 'Cooking' WHERE task_id = ?", product, product, id);
        // The third column marks a positive action and the fourth a negative one, as the counts
        // below bear out. cook gets LG positive and RM negative; hold gets only RC, which is
        // negative.
        t.sql("INSERT INTO task_action_allowed VALUES (?, 'LG', true, false), (?, 'RM', false, true), (?, 'RC', false, true)", cook, cook, hold);
        t.signIn();
        PrefManager.getInstance().putBoolean("StillConnected", false);
        // The action screen is built without an intent and reads its task from this static slot.
        ListaTaskAdapter.setObject(Today.cached(cook));
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        // Yes on a probe task starts TemperatureActivity. Before that it stores the probe number,
        // the TaskProbe flag and the process name, and sets productObject to the task's product.
        action.findViewById(R.id.button3).performClick();
        Intent probe = shadowOf(action).getNextStartedActivity();
        assertEquals(TemperatureActivity.class.getName(), probe.getComponent().getClassName());
        assertEquals(7, PrefManager.getInstance().getInt("handprobe_no", 0));
        assertTrue(PrefManager.getInstance().getBoolean("TaskProbe", false));
        assertEquals("Cooking", PrefManager.getInstance().getString("ProcessName", ""));
        assertEquals(product, TodayTaskActionActivity.productObject.getProductId());

        // After the reading the probe screens open the corrective actions: this task's positive ones.
        CorrectiveActionPage page = Robolectric.buildActivity(CorrectiveActionPage.class).setup().get();
        RecyclerView actions = page.findViewById(com.quadarix.app.R.id.recyclerview);
        // Only LG is shown: the reading path offers cook's positive actions and leaves out RM.
        assertEquals(1, actions.getAdapter().getItemCount());
        // Tapping the only row ticks it. Proceed then stores its code and starts SummaryProbe.
        Today.tapRow(actions, 0);
        page.findViewById(R.id.proceedbtn).performClick();
        assertEquals("LG", PrefManager.getInstance().getString("CorrectiveActionsCode", ""));
        assertEquals(SummaryProbe.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A task with no positive action offers its negative ones, whatever the task before.
        ListaTaskAdapter.setObject(Today.cached(hold));
        action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        action.findViewById(R.id.button3).performClick();
        // The default of true makes a missing key fail too. Yes on hold must write false because
        // hold has no positive action.
        assertFalse(PrefManager.getInstance().getBoolean("Positive", true));
        page = Robolectric.buildActivity(CorrectiveActionPage.class).setup().get();
        // The one row is RC. Neither LG nor the true Positive flag from cook's run carries over.
        assertEquals(1, ((RecyclerView) page.findViewById(com.quadarix.app.R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void pollingReloadsTheTaskList() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        t.signIn();
        // The list screen reads area and procedure from these keys when it is created.
        PrefManager.getInstance().setString("AreaCodePrime", "KIT");
        PrefManager.getInstance().setString("Procedure", "Opening");
        TodayTaskSelectTaskActivity screen = Robolectric.buildActivity(TodayTaskSelectTaskActivity.class).setup().get();
        RecyclerView perform = screen.findViewById(R.id.recyclerview);
        assertEquals(1, perform.getAdapter().getItemCount());
        // This task is inserted after the list has loaded, so only a reload can show it.
        int added = t.task("KIT", "Opening", "Seals clean", "J", 5, 60);
        // Moving the clock 90 seconds runs any delayed reload posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // The wait ends only when the new task is in the cache and the adapter holds both rows.
        Today.until(() -> Today.cached(added) != null && perform.getAdapter().getItemCount() == 2);
        // The list is looked up again so the assertion reads the screen's current adapter.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }
}
