/*
 * Drives today's tasks from the select screen through the action, value, summary, comment and
 * verification screens, and checks both the screens and the rows that reach the server database.
 * The current task travels in the static ListaTaskAdapter object and outcomes travel in
 * PrefManager keys. Each test therefore sets the area, procedure or object before building the
 * screen that reads them. next follows a started intent into the next activity, pick works the
 * multi-select action dialog, and awaitStored flushes queued work and waits for a matching
 * task_work row for the fixture's site.
 */
package com.quadarix.app.mono.todays_checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.multiselectspinner.MultiSpinnerSearch;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A task from the list through its outcome, actions and comment to task_submit_work on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TaskFlowTest {

    /**
     * Same pattern as following a started activity anywhere else: check the class named in the
     * intent, then build that activity from the intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Searches the screen's attached fragments for the tab class and returns that tab's
     * recyclerview. If the tab is absent, the AssertionError names the missing class.
     */
    private static RecyclerView list(FragmentActivity screen, Class<? extends Fragment> tab) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.requireView().findViewById(R.id.recyclerview);
        throw new AssertionError(tab.getSimpleName());
    }

    /**
     * The keys are written before the build because the screen reads them while it is being
     * created.
     */
    private static TodayTaskSelectTaskActivity tasks(String area, String procedure) {
        PrefManager.getInstance().setString("AreaCodePrime", area);
        PrefManager.getInstance().setString("Procedure", procedure);
        return Robolectric.buildActivity(TodayTaskSelectTaskActivity.class).setup().get();
    }

    /** Opens the action picker, ticks the rows and confirms; returns the names it offered. */
    private static String pick(MultiSpinnerSearch picker, int... rows) {
        // The click opens the picker dialog, and the latest shown dialog is taken to be that one.
        picker.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's ListView is found by searching its decor view.
        ListView choices = find(dialog.getWindow().getDecorView(), ListView.class);
        StringBuilder offered = new StringBuilder();
        // Every offered item is joined with commas, e.g. "Restocked,Reported to manager".
        for (int i = 0; i < choices.getAdapter().getCount(); i++) offered.append(i == 0 ? "" : ",").append(choices.getAdapter().getItem(i));
        // Each listed row is clicked once, which toggles it. A row ticked in an earlier pick is
        // therefore unticked when passed again.
        for (int row : rows) choices.performItemClick(null, row, row);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, so preferences are up to date when
        // the caller reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return offered.toString();
    }

    /**
     * Depth-first search in child order that tests the view itself first. It returns the first
     * view of the type, or null when none matches.
     */
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sends the queued work first, then waits for the row.
     */
    private static void awaitStored(Today t, String where, Object... args) throws Exception {
        Today.sendOutgoing();
        // The site is put in front of the caller's arguments because site_code is the first
        // placeholder in the query. For example, where "task_id = ?" with arguments (id) becomes
        // the arguments (site, id).
        Object[] all = new Object[args.length + 1];
        all[0] = t.site;
        System.arraycopy(args, 0, all, 1, args.length);
        // "1" is the text of SELECT 1, so the wait ends once at least one matching row exists.
        t.await("1", "SELECT 1 FROM task_work WHERE site_code = ? AND " + where, all);
    }

    @Test
    public void taskListShowsPerformAndVerifyTabsAndOpensTheTask() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        t.task("KIT", "Opening", "Seals clean", "J", 10, 60);
        int done = t.task("KIT", "Opening", "Bins emptied", "C", 20, 60);
        // The performed task leaves the perform tab and appears on the verify tab, which gives the
        // 2 and 1 counts.
        t.performed(done);
        t.signIn();
        TodayTaskSelectTaskActivity screen = tasks("KIT", "Opening");
        assertEquals(2, list(screen, PerformFragment.class).getAdapter().getItemCount());
        assertEquals(1, list(screen, VerifyFragment.class).getAdapter().getItemCount());
        // Tapping a row starts the action screen and stores the tapped task in the static slot;
        // here that is the first row, "Handwash stocked".
        Today.tapRow(list(screen, PerformFragment.class), 0);
        assertEquals(TodayTaskActionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Handwash stocked", ListaTaskAdapter.getObject().getTaskName());
    }

    @Test
    public void yesCheckIsStoredAndShowsDoneAfterTheNextLoad() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        int id = t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        // LG is the one positive action and RS the one negative action.
        t.sql("INSERT INTO task_action_allowed VALUES (?, 'LG', true, false), (?, 'RS', false, true)", id, id);
        t.signIn();
        PrefManager.getInstance().setString("AreaCodePrime", "KIT");
        ListaTaskAdapter.setObject(Today.cached(id));
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        assertEquals("Yes", ((Button) action.findViewById(R.id.button3)).getText().toString());
        action.findViewById(R.id.button3).performClick();
        SummaryTask summary = next(action, SummaryTask.class);
        // Only "Logged" is offered after Yes, so the negative RS is hidden; no row is ticked.
        assertEquals("Logged", pick(summary.findViewById(R.id.actionlist)));   // positive actions only
        summary.findViewById(R.id.finish).performClick();
        // The stored row must be a success for this task, recorded under the signed-in user.
        awaitStored(t, "task_id = ? AND success AND user_id = ?", id, t.userId);
        // Waiting for the shared load request to stop keeps the next screen from reading a list
        // that is still loading.
        Today.until(() -> !Today.cached(id).isPending() && !BaseTaskService_loading());
        // The status code of the occurrence that is due by now must read "I".
        assertEquals("I", t.value("SELECT task_status_code FROM task_occurrence_v WHERE task_id = ? AND scheduled_dtm <= now()", id));
        TodayTaskSelectTaskActivity again = tasks("KIT", "Opening");
        // With its only task done, reopening the Opening list shows the notasksavailable view.
        assertEquals(View.VISIBLE, again.findViewById(R.id.notasksavailable).getVisibility());
    }

    private static boolean BaseTaskService_loading() {
        // Reads whether the static task-occurrence request in BaseTaskService is still running.
        return com.quadarix.app.mono.main.BaseTaskService.taskOccurrencePrimeRS.isInProgress();
    }

    @Test
    public void noAnswerNeedsANegativeActionAndKeepsTheComment() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        int id = t.task("KIT", "Opening", "Seals clean", "C", 10, 60);
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        t.sql("INSERT INTO task_action_allowed VALUES (?, 'LG', true, false), (?, 'RS', false, true), (?, 'RM', false, true)", id, id, id);
        t.signIn();
        PrefManager.getInstance().setString("AreaCodePrime", "KIT");
        PrefManager.getInstance().setString("Procedure", "Opening");
        ListaTaskAdapter.setObject(Today.cached(id));
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        // button4 answers No, so the summary insists on a negative action.
        action.findViewById(R.id.button4).performClick();
        // The controller is kept so the summary can be paused and resumed after the comment screen
        // closes.
        ActivityController<SummaryTask> shown = Robolectric.buildActivity(SummaryTask.class, shadowOf(action).getNextStartedActivity()).setup();
        SummaryTask summary = shown.get();
        summary.findViewById(R.id.finish).performClick();
        // Finishing with no action ticked only shows this toast.
        assertEquals("You need to Select an Action to proceed", ShadowToast.getTextOfLatestToast());

        MultiSpinnerSearch picker = summary.findViewById(R.id.actionlist);
        // Only the two negative actions are offered; row 0, Restocked, is ticked.
        assertEquals("Restocked,Reported to manager", pick(picker, 0));
        pick(picker, 0, 1);   // untick Restocked, tick Reported
        // After the two toggles only Reported stays ticked, so the stored code list is just "RM".
        assertEquals("RM", PrefManager.getInstance().getString("CorrectiveActionsCode", ""));

        summary.findViewById(R.id.commetplaceholder).performClick();
        TaskOutcome outcome = next(summary, TaskOutcome.class);
        ((EditText) outcome.findViewById(R.id.editText)).setText("Seal torn\nreported");
        // Saving the comment closes the comment screen.
        outcome.findViewById(R.id.button3).performClick();
        assertTrue(outcome.isFinishing());
        shown.pause().resume();   // back on the summary
        // The summary shows the comment with its line break intact.
        assertEquals("Seal torn\nreported", ((TextView) summary.findViewById(R.id.comments)).getText().toString());

        summary.findViewById(R.id.another).performClick();
        // On the server the line break is stored as '|': "Seal torn\nreported" becomes 'Seal
        // torn|reported'. The row is not a success and carries RM.
        awaitStored(t, "task_id = ? AND NOT success AND action_code_csv = 'RM' AND comment = 'Seal torn|reported'", id);
    }

    @Test
    public void severalTickedChecksAreStoredTogether() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        int a = t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        int b = t.task("KIT", "Opening", "Seals clean", "J", 10, 60);
        t.signIn();
        TodayTaskSelectTaskActivity screen = tasks("KIT", "Opening");
        // Select all, then perform selected, sets TasksChecked and opens one action screen for
        // every ticked task.
        screen.findViewById(R.id.selectall).performClick();
        screen.findViewById(R.id.performselected).performClick();
        assertTrue(PrefManager.getInstance().getBoolean("TasksChecked", false));
        TodayTaskActionActivity action = next(screen, TodayTaskActionActivity.class);
        action.findViewById(R.id.button3).performClick();
        SummaryTask summary = next(action, SummaryTask.class);
        summary.findViewById(R.id.finish).performClick();
        // sendOutgoing is expected to return 2, one for each ticked task.
        assertEquals(2, Today.sendOutgoing());
        t.await("2", "SELECT count(*) FROM task_work WHERE site_code = ? AND success", t.site);
        // Both task ids are stored, not just two rows of any kind.
        assertEquals("2", t.value("SELECT count(*) FROM task_work WHERE site_code = ? AND task_id IN (?, ?)", t.site, a, b));
    }

    @Test
    public void valueReadingsAreCheckedAgainstTheRangeAndStored() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        // Adding the site to the process name gives this run its own range row.
        String process = "Chill " + t.site;
        t.sql("INSERT INTO range (process, metric_code, range, min, max) VALUES (?, 'T', '0 - 5', 0, 5)", process);
        int id = t.task("KIT", "Temperatures", "Fridge reading", "V", 10, 60);
        // Two readings are needed for the range 0 to 5.
        t.sql("UPDATE task SET process = ?, metric_code = 'T', metric_name = 'Temperature', range = '0 - 5', num_readings = 2 WHERE task_id = ?", process, id);
        t.signIn();
        PrefManager.getInstance().setString("AreaCodePrime", "KIT");
        // With this key set, the value screen takes typed text in editTextOne. The test without it
        // uses number pickers instead.
        PrefManager.getInstance().putBoolean("SwitchValueSetting", true);
        ListaTaskAdapter.setObject(Today.cached(id));
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        action.findViewById(R.id.button3).performClick();
        TaskValueActivity value = next(action, TaskValueActivity.class);
        EditText typed = value.findViewById(R.id.editTextOne);
        typed.setText("3.5");
        // The first of two readings starts no activity.
        value.findViewById(com.quadarix.app.R.id.report).performClick();
        assertNull(shadowOf(value).getNextStartedActivity());
        typed.setText("4");
        // The second in-range reading completes the series: TaskSuccess is true and the summary
        // opens.
        value.findViewById(com.quadarix.app.R.id.report).performClick();
        assertTrue(PrefManager.getInstance().getBoolean("TaskSuccess", false));
        SummaryTask summary = next(value, SummaryTask.class);
        summary.findViewById(R.id.finish).performClick();
        // task_work holds the first reading, 3.5, while the task_value wait below looks for the
        // second, 4.
        awaitStored(t, "task_id = ? AND success AND value = 3.5 AND process = ? AND range = '0 - 5'", id, process);
        t.await("4", "SELECT value FROM task_value WHERE site_code = ? AND task_id = ?", t.site, id);

        // Out of range: the series ends at once as a failure.
        ListaTaskAdapter.setObject(Today.cached(id));
        TaskValueActivity again = Robolectric.buildActivity(TaskValueActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.editTextOne)).setText("9");
        // 9 is outside 0 to 5, so after one of the two readings TaskSuccess is false and the
        // summary opens.
        again.findViewById(com.quadarix.app.R.id.report).performClick();
        assertFalse(PrefManager.getInstance().getBoolean("TaskSuccess", true));
        assertEquals(SummaryTask.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void valueTaskWithoutARangeTakesHundredthsAndCanFail() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        // No range or reading count is set on this task.
        int id = t.task("KIT", "Temperatures", "Probe check", "V", 10, 60);
        t.signIn();
        PrefManager.getInstance().setString("AreaCodePrime", "KIT");
        ListaTaskAdapter.setObject(Today.cached(id));
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        action.findViewById(R.id.button3).performClick();
        TaskValueActivity value = next(action, TaskValueActivity.class);
        ((NumberPicker) value.findViewById(R.id.number_picker)).setValue(12);
        ((NumberPicker) value.findViewById(R.id.number_picker2)).setValue(5);
        value.findViewById(com.quadarix.app.R.id.report).performClick();   // PASS
        // The two pickers give the whole part and the hundredths: 12 and 5 become "12.05".
        assertEquals("12.05", PrefManager.getInstance().getString("ValueTask", ""));
        SummaryTask summary = next(value, SummaryTask.class);
        summary.onBackPressed();   // back to the reading, which is then reported as failed

        // Going back from the summary starts a new value screen.
        TaskValueActivity again = next(summary, TaskValueActivity.class);
        View fail = again.findViewById(com.quadarix.app.R.id.quit);
        // On this second visit the quit button is shown, and it reports the reading as failed.
        assertEquals(View.VISIBLE, fail.getVisibility());
        fail.performClick();
        assertFalse(PrefManager.getInstance().getBoolean("TaskSuccess", true));
        // The summary opened after quitting must show "No" as the outcome.
        assertEquals("No", ((TextView) next(again, SummaryTask.class).findViewById(R.id.outcome)).getText().toString());
    }

    @Test
    public void commentOfATaskSentWithAnotherIsKeptOnItsOccurrence() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        t.signIn();
        TodayTaskSelectTaskActivity screen = tasks("KIT", "Opening");
        Today.tapRow(list(screen, PerformFragment.class), 0);
        // The task object is held here so it can be checked after another is clicked.
        TaskAndInstructionObject task = ListaTaskAdapter.getObject();
        TodayTaskActionActivity action = next(screen, TodayTaskActionActivity.class);
        action.findViewById(R.id.button3).performClick();
        ActivityController<SummaryTask> shown = Robolectric.buildActivity(SummaryTask.class, shadowOf(action).getNextStartedActivity()).setup();
        shown.get().findViewById(R.id.commetplaceholder).performClick();
        TaskOutcome outcome = next(shown.get(), TaskOutcome.class);
        ((EditText) outcome.findViewById(R.id.editText)).setText("Soap refilled");
        outcome.findViewById(R.id.button3).performClick();
        shown.pause().resume();   // back on the summary
        // another sends this task and must leave the same object marked performed, with the saved
        // comment on it.
        shown.get().findViewById(R.id.another).performClick();
        assertTrue(task.isFlaggedAsPerformed());
        assertEquals("Soap refilled", task.workComment);
    }

    @Test
    public void documentsOpenInThePdfViewerOrTheBrowserWithTheWholeAddress() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        int pdf = t.task("KIT", "Opening", "Clean slicer", "C", 10, 60);
        int page = t.task("KIT", "Opening", "Clean oven", "C", 10, 60);
        int none = t.task("KIT", "Opening", "Clean hob", "C", 10, 60);
        // A full address ending in .pdf.
        t.sql("UPDATE task SET task_url = ? WHERE task_id = ?", "http://127.0.0.1:8080/docs/slicer.pdf", pdf);
        // An address with no scheme.
        t.sql("UPDATE task SET task_url = ? WHERE task_id = ?", "127.0.0.1:8080/docs/oven.html", page);
        t.signIn();
        ListaTaskAdapter.setObject(Today.cached(pdf));
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        action.findViewById(R.id.viewurl).performClick();
        Intent viewer = shadowOf(action).getNextStartedActivity();
        // The .pdf address opens the in-app PdfViewerActivity.
        assertEquals(com.rajat.pdfviewer.PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());

        ListaTaskAdapter.setObject(Today.cached(page));
        action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        action.findViewById(R.id.viewurl).performClick();
        assertEquals("http://127.0.0.1:8080/docs/oven.html", shadowOf(action).getNextStartedActivity().getDataString());

        ListaTaskAdapter.setObject(Today.cached(none));
        action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        // A task with no task_url hides the document button.
        assertEquals(View.GONE, action.findViewById(R.id.viewurl).getVisibility());
    }

    @Test
    public void performedTasksAreVerifiedOneOrSeveralPassOrFail() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        int one = t.task("KIT", "Opening", "Bins emptied", "C", 20, 60);
        int two = t.task("KIT", "Opening", "Floor mopped", "C", 20, 60);
        int three = t.task("KIT", "Opening", "Sinks clean", "C", 20, 60);
        // All three are marked performed so the verify tab lists all of them.
        for (int id : new int[]{one, two, three}) t.performed(id);
        t.signIn();
        TodayTaskSelectTaskActivity screen = tasks("KIT", "Opening");
        RecyclerView verify = list(screen, VerifyFragment.class);
        assertEquals(3, verify.getAdapter().getItemCount());
        Today.tapRow(verify, 0);   // Bins emptied
        VerificationTask single = next(screen, VerificationTask.class);
        // The view tagged "false" fails the check, and the cached task then no longer waits for
        // verification.
        single.findViewById(android.R.id.content).findViewWithTag("false").performClick();
        assertFalse(Today.cached(one).isPendingVerification());
        Today.sendOutgoing();
        t.await("F", "SELECT task_status_code FROM task_occurrence_v WHERE task_id = ? AND scheduled_dtm <= now()", one);
        // "f" is how the boolean false comes back as text.
        assertEquals("f", t.value("SELECT success FROM task_inspection WHERE task_id = ? AND user_id = ? AND is_inspection", one, t.userId));

        screen = tasks("KIT", "Opening");
        // In the verify tab, select all and perform selected now cover the two tasks still
        // waiting.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof VerifyFragment) {
                f.requireView().findViewById(R.id.selectall).performClick();
                f.requireView().findViewById(R.id.performselected).performClick();
            }
        VerificationTask group = next(screen, VerificationTask.class);
        // The view tagged "true" passes both tasks together.
        group.findViewById(android.R.id.content).findViewWithTag("true").performClick();
        // One send for each of the two verified tasks.
        assertEquals(2, Today.sendOutgoing());
        t.await("2", "SELECT count(*) FROM task_inspection WHERE site_code = ? AND success", t.site);
        // The last task's occurrence must now read "S".
        assertEquals("S", t.value("SELECT task_status_code FROM task_occurrence_v WHERE task_id = ? AND scheduled_dtm <= now()", three));
    }
}
