/*
 * Drives the occurrence screens under Robolectric against the test host's database: tests insert
 * incident rows over JDBC, walk the UI from the home tile through the tab screen to the report or
 * update activity, then query the same tables to check what the app stored. The helpers chain:
 * open() reaches IncidentSelectTab, page() picks one of its fragments, incidents() and summaries()
 * lay out and read its list, and select() and nameNewOccurrence() start the next activity from the
 * intent the previous screen queued. getNextStartedActivity pops that queue, so each started
 * intent must be consumed in order. Summaries carry System.nanoTime so rows from different tests
 * and runs stay apart, since every check finds its row by summary.
 */
package com.quadarix.app.mono.occurrences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Occurrences against the stub server: browse, report, update and close. */
@RunWith(RobolectricTestRunner.class)
public class OccurrencesTest {

    @Before
    public void signIn() throws Exception {
        // Every test starts signed in at site D01, and each later TestHost.owner call passes the
        // same "demo" argument, so the UI and the JDBC checks see one data set.
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
    }

    /**
     * Four rounds of a 20 ms sleep followed by a main-looper drain, about 80 ms in all, so
     * callbacks that background work posts after the first drain still run before the caller goes
     * on.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fails with the intent's text if it targets another class, then builds the activity from that
     * same intent so its extras reach it, and idles before returning it.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        assertNotNull(intent);
        assertEquals(String.valueOf(intent), type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** The home tile "Occurrences": the caches are loaded from the server, then the tabs open. */
    static IncidentSelectTab open() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;   // screens started before
        // The tile is matched by its label string; the remaining constructor arguments are passed
        // as shown.
        AdapterClick.handleItemClick(new ScreenManagementModel(home.getString(R.string.home_adapter_occurrences), true, 0, 0), home);
        // peek rather than get leaves the intent in the queue for start() on the next line.
        TestHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        IncidentSelectTab tabs = start(IncidentSelectTab.class, shadowOf(home).getNextStartedActivity());
        View decor = tabs.getWindow().getDecorView();
        // Measuring and laying out the decor at 1000 by 4000 px makes the tab lists create their
        // row views; without it getChildCount stays zero and summaries() returns an empty list.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1000, 4000);
        idle();
        return tabs;
    }

    static <F extends Fragment> F page(IncidentSelectTab tabs, Class<F> type) {
        // Returns the first attached fragment of the requested type, otherwise fails with the
        // type's name.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static RecyclerView incidents(Fragment f) {
        RecyclerView list = f.getView().findViewById(R.id.incident);
        // Each call re-measures and re-lays out the list, so rows bound since the last layout are
        // counted; only rows that fit in the 20000 px height become children and can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    static List<String> summaries(Fragment f) {
        RecyclerView list = incidents(f);
        List<String> names = new ArrayList<>();
        // Reads each row's summary in child order, so an index into this list is also the child
        // index that select() clicks.
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.incident_summary)).getText().toString());
        return names;
    }

    /** Taps the row of that summary on the open tab, as a user does to update or close it. */
    static IncidentActivity select(String summary) throws Exception {
        // A fresh tab screen is built on each call, so rows inserted just before are loaded.
        IncidentSelectTab tabs = open();
        OpenFragment open = page(tabs, OpenFragment.class);
        int at = summaries(open).indexOf(summary);
        assertTrue(summary + " in " + summaries(open), at >= 0);
        incidents(open).getChildAt(at).performClick();
        // The row click starts IncidentActivity from the tab activity, so the intent is taken from
        // its shadow.
        return start(IncidentActivity.class, shadowOf(tabs).getNextStartedActivity());
    }

    static String insertIncident(String summary) throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            // The timestamp is one hour ago minus 0 to 999999 seconds taken from the nanosecond
            // clock, e.g. nanoTime 123456789000 gives 123456789 % 1000000 = 456789 seconds, which
            // keeps two inserts apart in the incident key.
            c.createStatement().execute("INSERT INTO incident (site_code, area_code, incident_type_code, incident_dtm, severity, summary) VALUES ('D01', 'BAR', 'CO', now() - interval '1 hour' - " + (System.nanoTime() / 1000 % 1000000) + " * interval '1 second', 'Medium', '" + summary + "')");
            // The comment row copies the new incident's four key columns by selecting it back
            // through its summary, with comment number 1.
            c.createStatement().execute("INSERT INTO incident_comment (site_code, area_code, incident_type_code, incident_dtm, comment_no, comment) SELECT site_code, area_code, incident_type_code, incident_dtm, 1, 'first note' FROM incident WHERE summary = '" + summary + "'");
        }
        return summary;
    }

    static void writeNote(Activity from, String text) throws InterruptedException {
        // Tapping the notes area starts WriteNote; saving there is what attaches the typed text.
        from.findViewById(R.id.layout_notes).performClick();
        WriteNote note = start(WriteNote.class, shadowOf(from).getNextStartedActivity());
        ((EditText) note.findViewById(R.id.note_text)).setText(text);
        note.findViewById(R.id.save_note).performClick();
        from.findViewById(R.id.notetext);
    }

    static ResultSet query(Connection c, String sql) throws Exception {
        // Asserts at least one row and leaves the cursor on the first, so callers read columns
        // straight away; the SQL is the failure message.
        ResultSet rs = c.createStatement().executeQuery(sql);
        assertTrue(sql, rs.next());
        return rs;
    }

    @Test
    public void homeTileAndDiaryRowShowOpenAndClosedOccurrences() throws Exception {
        // The inserted row must show on the open tab, while a row already on the server, "Mouse
        // droppings in store", shows only on the closed tab.
        String summary = insertIncident("Open one " + System.nanoTime());
        IncidentSelectTab tabs = open();
        assertTrue(summaries(page(tabs, OpenFragment.class)).contains(summary));
        assertTrue(summaries(page(tabs, CloseFragment.class)).contains("Mouse droppings in store"));
        assertTrue(!summaries(page(tabs, OpenFragment.class)).contains("Mouse droppings in store"));
    }

    @Test
    public void reportANewOccurrenceStoresItsPartsOnTheServer() throws Exception {
        String name = "Broken glass " + System.nanoTime();
        // Confirming the name in the dialog starts the report screen from IncidentSelect, which is
        // why its intent is read from select's shadow.
        IncidentSelect select = nameNewOccurrence(name);
        IncidentActivity report = start(IncidentActivity.class, shadowOf(select).getNextStartedActivity());

        ((BaseSearchSpinner) report.findViewById(R.id.spinnerincident)).setSelection(0);   // sorted: Customer complaint
        ((BaseSearchSpinner) report.findViewById(R.id.spinner_severity)).setSelection(0);  // High
        ((BaseSearchSpinner) report.findViewById(R.id.area_spinner)).setSelection(0);
        ((BaseSearchSpinner) report.findViewById(R.id.action_spinner)).setSelection(0);     // Deep clean area
        writeNote(report, "Swept and bagged");
        // WriteNote is not finished through the lifecycle here, so onResume is called directly, as
        // returning to the report would.
        report.onResume();
        // Photo: the camera's result is the host's part.
        com.quadarix.app.mono.deliveries.DeliveriesTest.installCamera();
        // The photo flow: camera_layout starts the picture screen, button7 queues the capture
        // intent, and the test writes the image where that intent's output URI points.
        report.findViewById(R.id.camera_layout).performClick();
        AddDeliveryPictureActivity photo = start(AddDeliveryPictureActivity.class, shadowOf(report).getNextStartedActivity());
        photo.findViewById(R.id.button7).performClick();
        Intent capture = shadowOf(photo).getNextStartedActivity();
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is named by the last segment of EXTRA_OUTPUT and placed in the app's Pictures
        // directory, where the picture screen reads it back.
        try (FileOutputStream f = new FileOutputStream(new File(photo.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()))) {
            // A 300 by 200 JPEG at quality 90; a JPEG begins with the bytes ff d8, which the last
            // assertion reads back from the server.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        // The dialog shown after the capture result needs send_image tapped to attach the photo to
        // the report.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_image).performClick();

        report.findViewById(R.id.button).performClick();
        TestHost.settled();
        Intent next = shadowOf(report).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(report).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        try (Connection c = TestHost.owner("demo")) {
            // Columns by index: 1 type, 2 severity, 3 area, 5 site, 6 timestamp.
            ResultSet i = query(c, "SELECT incident_type_code, severity, area_code, closed_by, site_code, incident_dtm FROM incident WHERE summary = '" + name + "'");
            assertEquals("CO", i.getString(1));
            assertEquals("High", i.getString(2));
            assertEquals("D01", i.getString(5));
            // The child tables are joined by site, area, type and timestamp, so the key is rebuilt
            // from the area and timestamp the server stored.
            String key = "site_code = 'D01' AND area_code = '" + i.getString(3) + "' AND incident_type_code = 'CO' AND incident_dtm = '" + i.getString(6) + "'";
            assertEquals("Swept and bagged", query(c, "SELECT comment FROM incident_comment WHERE " + key).getString(1));
            // CLEAN is the code stored for the first action chosen above.
            assertEquals("CLEAN", query(c, "SELECT containment_action FROM incident_containment_action WHERE " + key).getString(1));
            // Reads the first two bytes of the stored file as hex to show the photo's content was
            // saved, not only a row.
            assertEquals("ffd8", query(c, "SELECT encode(substr(data, 1, 2), 'hex') FROM incident_file WHERE " + key).getString(1));   // the photo's JPEG bytes
        }
    }

    @Test
    public void aReportWithTheActionLeftAsShownStoresThatAction() throws Exception {
        String name = "Spilt oil " + System.nanoTime();
        IncidentActivity report = start(IncidentActivity.class, shadowOf(nameNewOccurrence(name)).getNextStartedActivity());
        ((BaseSearchSpinner) report.findViewById(R.id.spinnerincident)).setSelection(0);   // Customer complaint
        ((BaseSearchSpinner) report.findViewById(R.id.spinner_severity)).setSelection(0);  // High
        ((BaseSearchSpinner) report.findViewById(R.id.area_spinner)).setSelection(0);      // the action spinner now shows the first action
        // Choosing an area fills the action field with the first action, and submitting without
        // touching it must store that action.
        assertEquals("Deep clean area", ((TextView) report.findViewById(R.id.action_spinner)).getText().toString());
        report.findViewById(R.id.button).performClick();
        TestHost.settled();
        try (Connection c = TestHost.owner("demo")) {
            assertEquals("CLEAN", query(c, "SELECT a.containment_action FROM incident_containment_action a JOIN incident i USING (site_code, area_code, incident_type_code, incident_dtm) WHERE i.summary = '" + name + "'").getString(1));
        }
    }

    @Test
    public void theScreenStaysFreeWhileTheServerTakesItsTime() throws Exception {
        String name = "Wet floor " + System.nanoTime();
        IncidentActivity report = start(IncidentActivity.class, shadowOf(nameNewOccurrence(name)).getNextStartedActivity());
        ((BaseSearchSpinner) report.findViewById(R.id.spinnerincident)).setSelection(0);
        ((BaseSearchSpinner) report.findViewById(R.id.spinner_severity)).setSelection(0);
        ((BaseSearchSpinner) report.findViewById(R.id.area_spinner)).setSelection(0);
        try (Connection slow = TestHost.owner("demo")) {
            // A slow server: new incidents wait until this transaction ends.
            slow.setAutoCommit(false);
            // Until slow commits, the share lock makes the app's insert into incident wait, so the
            // click cannot complete.
            slow.createStatement().execute("LOCK TABLE incident IN SHARE MODE");
            report.findViewById(R.id.button).performClick();
            // While the insert waits the activity is not finishing and the progress dialog is
            // shown, so the save runs off the main thread.
            assertFalse(report.isFinishing());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());   // the progress indicator
            // Committing releases the lock; the save then completes, the screen finishes and the
            // row exists.
            slow.commit();
        }
        TestHost.settled();
        assertTrue(report.isFinishing());
        try (Connection c = TestHost.owner("demo")) {
            query(c, "SELECT 1 FROM incident WHERE summary = '" + name + "'");
        }
    }

    /** "Add" on the open tab, then the name typed into the dialog and confirmed. */
    static IncidentSelect nameNewOccurrence(String name) throws Exception {
        IncidentSelectTab tabs = open();
        // add_incident starts IncidentSelect, whose button10 opens the naming dialog.
        page(tabs, OpenFragment.class).getView().findViewById(R.id.add_incident).performClick();
        IncidentSelect select = start(IncidentSelect.class, shadowOf(tabs).getNextStartedActivity());
        select.findViewById(R.id.button10).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findInput(dialog.getWindow().getDecorView())).setText(name);
        // Idling after the positive button lets the name check finish, which either starts the
        // report screen or shows a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return select;
    }

    private static View findInput(View v) {
        // Depth-first search returning the first EditText under v, or null when there is none.
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findInput(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void updateAnOccurrence() throws Exception {
        String summary = insertIncident("To update " + System.nanoTime());
        IncidentActivity update = select(summary);
        ((BaseSearchSpinner) update.findViewById(R.id.spinner_severity)).setSelection(1);   // Low, High, Medium sorted: Low
        writeNote(update, "second look");
        update.findViewById(R.id.button).performClick();
        TestHost.settled();
        // "Updated" is the toast the screen shows once the server accepts the change.
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        try (Connection c = TestHost.owner("demo")) {
            assertEquals("Low", query(c, "SELECT severity FROM incident WHERE summary = '" + summary + "'").getString(1));
            assertEquals("second look", query(c, "SELECT c.comment FROM incident_comment c JOIN incident i USING (site_code, area_code, incident_type_code, incident_dtm) WHERE i.summary = '" + summary + "'").getString(1));
        }
    }

    @Test
    public void closeAnOccurrenceThenItsButtonsAreHidden() throws Exception {
        String summary = insertIncident("To close " + System.nanoTime());
        IncidentActivity close = select(summary);
        // button2 closes the occurrence; the server then records the closer as the database name
        // and user joined by a dot.
        close.findViewById(R.id.button2).performClick();
        TestHost.settled();
        try (Connection c = TestHost.owner("demo")) {
            assertEquals("demo.anna", query(c, "SELECT closed_by FROM incident WHERE summary = '" + summary + "'").getString(1));
        }
        IncidentSelectTab tabs = open();
        CloseFragment closed = page(tabs, CloseFragment.class);
        int at = summaries(closed).indexOf(summary);
        assertTrue(at >= 0);
        incidents(closed).getChildAt(at).performClick();
        IncidentActivity shown = start(IncidentActivity.class, shadowOf(tabs).getNextStartedActivity());
        // Reopening the closed occurrence from the closed tab must hide the whole action bar, so a
        // closed row cannot be changed again.
        assertEquals(View.GONE, shown.findViewById(R.id.buttons_layout).getVisibility());
    }

    @Test
    public void errorPathsTheScreensCheck() throws Exception {
        String existing = insertIncident("Existing " + System.nanoTime());
        // Naming a new occurrence after an existing summary must stop at the toast instead of
        // starting the report screen.
        nameNewOccurrence(existing);
        assertEquals("Incident already exists", ShadowToast.getTextOfLatestToast());

        // With a stored name and no selected adapter row, IncidentActivity opens as a new report
        // without an intent.
        com.quadarix.app.mono.main.utility.PrefManager.getInstance().putString("IncidentName", "Nothing chosen");
        SelectIncidentAdapter.object = null;
        IncidentActivity report = Robolectric.buildActivity(IncidentActivity.class).setup().get();
        String[] expected = {"Please select a incident type", "Please select a severity", "Please select an area"};
        int[] spinners = {R.id.spinnerincident, R.id.spinner_severity, R.id.area_spinner};
        // Each pass submits, checks the toast for the first empty required field, then fills that
        // field, so the order is type, severity, area.
        for (int k = 0; k < 3; k++) {
            report.findViewById(R.id.button).performClick();
            idle();
            assertEquals(expected[k], ShadowToast.getTextOfLatestToast());
            ((BaseSearchSpinner) report.findViewById(spinners[k])).setSelection(0);
        }
        try (Connection c = TestHost.owner("demo")) {
            // No submit follows the last selection, so no incident with this name may exist.
            assertTrue(!c.createStatement().executeQuery("SELECT 1 FROM incident WHERE summary = 'Nothing chosen'").next());
        }
    }
}
