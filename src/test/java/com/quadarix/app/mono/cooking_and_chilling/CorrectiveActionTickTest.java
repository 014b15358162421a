/*
 * Builds a two-item corrective action list in a real RecyclerView and ticks the first row. It then
 * creates and binds a fresh view holder for the second row, as scrolling would, and checks that
 * the first ActionTask is still checked.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.todays_checks.ActionTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A ticked corrective action stays ticked when the list makes a new row (scrolling). */
@RunWith(RobolectricTestRunner.class)
public class CorrectiveActionTickTest {

    @Test
    public void aTickSurvivesANewRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ActionTask> actions = new ArrayList<>();
        actions.add(new ActionTask(1, "Reheat", "RH", true, false, false));
        actions.add(new ActionTask(2, "Discard", "DS", true, false, false));
        // The adapter gets the same list the test keeps, so ticks are read back from the
        // ActionTask objects rather than from any view.
        CorrectiveActionPageAdapter adapter = new CorrectiveActionPageAdapter(actions);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Without a layout pass the list has no children, so findViewHolderForAdapterPosition(0)
        // would return null.
        CategoryProductTest.laidOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_check).performClick();
        assertTrue(actions.get(0).isChecked());
        // a row scrolled into view gets a new holder
        adapter.onBindViewHolder(adapter.onCreateViewHolder(list, 0), 1);
        // Binding a new holder to position 1 must leave position 0's checked flag set.
        assertTrue(actions.get(0).isChecked());
    }
}
