/*
 * Drives the deliveries screens under Robolectric against the stub server, each test starting
 * signed in at site D01 with the lookup caches loaded. Helpers start each screen from the intent
 * the previous one recorded, click and then idle the main looper, pick RecyclerView rows after a
 * forced layout, and read back the query text of each saved delivery line from preferences. Tests
 * check the SQL each line carries; the submit tests also run the outgoing services by reflection
 * and read receipt_item through an owner connection. The PrefManager singleton and static fields
 * such as ReceivingActivity.supplierProducts carry state between screens, so the order of steps
 * inside a test matters.
 */
package com.quadarix.app.mono.deliveries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.occurrences.AddDeliveryPictureActivity;
import com.quadarix.app.mono.upgrade_ble_work.Ble;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.multiselectspinner.MultiSpinnerSearch;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Deliveries against the stub server: the list, receiving, accept / reject, delete and submit. */
@RunWith(RobolectricTestRunner.class)
public class DeliveriesTest {
    /**
     * Each test appends System.nanoTime() to this prefix, so rows written by earlier runs on the
     * shared server never match the WHERE reference filters.
     */
    private static final String REF = "T14-";
    private PrefManager prefs;

    /**
     * This runs before every test, so each one finds the user signed in at D01 and the static
     * caches of BaseTaskService freshly loaded.
     */
    @Before
    public void signIn() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        prefs = PrefManager.getInstance();
        loadCaches();
    }

    /** The caches the task service fills after a login (BaseTaskService.loadSupplierData), and the ranges the sync loads. */
    public static void loadCaches() throws Exception {
        // One connection serves every load and is closed by try-with-resources afterwards; the
        // site-scoped caches are loaded for D01, the same site used at sign-in.
        try (Connection c = DbConnectionFactory.openConnectionForCredentialsAndTenant("demo.anna", "anna1234", "demo")) {
            BaseTaskService.supplierRS.load(c);
            BaseTaskService.supplierProductRS.loadForSite(c, "D01");
            BaseTaskService.acceptConditionRS.load(c);
            BaseTaskService.rejectReasonRS.load(c);
            BaseTaskService.handprobeRS.loadForSite(c, "D01");
            BaseTaskService.handprobeNonContactRS.loadForSite(c, "D01");
            BaseTaskService.rangeRS.load(c);
        }
    }

    /**
     * After TestHost reports the condition true, the main looper is drained, so callbacks posted
     * meanwhile (finishing, starting the next screen) have run before the caller asserts.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        TestHost.waitFor(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intent must target the expected class, and its text is the failure message otherwise;
     * setup() then takes the new activity through create, start and resume to the visible state.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertNotNull(intent);
        assertEquals(String.valueOf(intent), type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each call pops one entry from Robolectric's record of started activities, so a second call
     * returns the next intent, or null once none is left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Idling the main looper after the click runs the work the click posted, so any activity
     * start, dialog or toast is recorded before the caller looks.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The route goes through the home tile's click handler on a plain Activity, so the tile's
     * routing to MainDeliveriesActivity is exercised too.
     */
    private static MainDeliveriesActivity openFromHomeTile() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterClick.handleItemClick(new ScreenManagementModel(home.getString(R.string.home_adapter_deliveries), true, 0, 0), home);
        return start(MainDeliveriesActivity.class, next(home));
    }

    /** "Add new", then supplier, reference, category and the products named, chosen as a user does: the receiving screen, as the system keeps it. */
    private static ActivityController<ReceivingActivity> receive(String ref, String... products) {
        MainDeliveriesActivity list = openFromHomeTile();
        click(list, R.id.addNew);
        // The activity is built through its controller rather than start(), so the caller keeps
        // the controller and can later drive pause, stop, newIntent and restart, as
        // probedAndAccepted does.
        ActivityController<ReceivingActivity> receiving = Robolectric.buildActivity(ReceivingActivity.class, next(list)).setup();
        ReceivingActivity r = receiving.get();
        BaseSearchSpinner supplier = r.findViewById(R.id.spinnerSupplier);
        supplier.setSelection(0);   // sorted by name: Fresh Dairy Ltd
        assertEquals("Fresh Dairy Ltd", supplier.getSelectedData().get(0).getName());
        ((EditText) r.findViewById(R.id.placeholderref)).setText(ref);
        ((BaseSearchSpinner) r.findViewById(R.id.spinnerCategory)).setSelection(0);
        // The product spinner's id comes from the com.quadarix.app R class, as do the weight row
        // ids used further down, not from the mono R class.
        MultiSpinnerSearch productSpinner = r.findViewById(com.quadarix.app.R.id.spinnerProduct);
        for (int round = 0; round < 2; round++) {   // chosen twice: the list holds each product once
            productSpinner.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's list is sought first under the platform list id and, failing that, by a
            // depth-first search of the dialog window's view tree.
            ListView rows = dialog.findViewById(android.R.id.list) != null ? dialog.findViewById(android.R.id.list) : findList(dialog.getWindow().getDecorView());
            for (int i = 0; i < rows.getCount(); i++) {
                // Only round 0 ticks the rows whose text matches a named product; round 1 opens
                // and confirms the dialog without ticking anything.
                if (round == 0 && List.of(products).contains(rows.getItemAtPosition(i).toString())) {
                    rows.performItemClick(rows.getChildAt(i), i, i);
                }
            }
            // Pressing the positive button applies the ticked rows, and idling lets the receiving
            // screen react before the next round or the size check.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The static ReceivingActivity.supplierProducts must end up with one entry per product
        // named, for example two for Cheddar and Whole milk.
        assertEquals(products.length, ReceivingActivity.supplierProducts.size());
        return receiving;
    }

    /**
     * Returns the first ListView found depth-first under v, or null when the tree holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so it gets a 1000
     * by 2000 pixel box first; a position outside the laid-out rows would give a null holder here.
     */
    private static void chooseRow(Activity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Returns each saved line's query text, in stored order, from the deliveriesList preference;
     * when nothing is saved the result is an empty list, not null.
     */
    private List<String> savedQueries() {
        List<String> queries = new ArrayList<>();
        ArrayList<MainDeliveriesModel> saved = prefs.getMainDeliveriesModels("deliveriesList", RuntimeEnvironment.getApplication());
        if (saved != null) for (MainDeliveriesModel m : saved) queries.add(m.getQueryDetail());
        return queries;
    }

    @Test
    public void homeTileOpensTheSavedDeliveriesOrTheEmptyText() {
        // With nothing saved under deliveriesList, the list screen shows its empty-state text.
        MainDeliveriesActivity empty = openFromHomeTile();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noDataFoundTxt).getVisibility());

        // A single saved model with a placeholder query is enough to hide the empty text and give
        // the adapter exactly one row.
        List<MainDeliveriesModel> one = List.of(new MainDeliveriesModel("R1", 1, "Fresh Dairy Ltd", 1, "Dairy", 101, "Whole milk", "infinity", 0.0, 0,
                "None", "None", "None", "", "SELECT 1;", "", false));
        prefs.saveMainDeliveriesModels(one, "deliveriesList", RuntimeEnvironment.getApplication());
        MainDeliveriesActivity list = openFromHomeTile();
        assertEquals(View.GONE, list.findViewById(R.id.noDataFoundTxt).getVisibility());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.deliveriesRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void recordAndAcceptSavesOneLinePerProduct() throws Exception {
        String ref = REF + System.nanoTime();
        ReceivingActivity r = receive(ref, "Cheddar", "Whole milk").get();

        // Use-by date through the date picker.
        click(r, com.quadarix.app.R.id.weight_part);
        // The use-by row opens a date picker, and confirming it must write a value to the
        // UsebyDate preference; only the year is checked.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the month argument 0 picks the first month of the
        // year.
        picker.updateDate(2027, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getString("UsebyDate", "").contains("2027"));
        ((EditText) r.findViewById(R.id.comment)).setText("cold and dry");

        // Photo: the camera's result is the host's part.
        installCamera();
        click(r, R.id.picture_part);
        AddDeliveryPictureActivity photo = start(AddDeliveryPictureActivity.class, next(r));
        File folder = photo.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (int shotNo = 0; shotNo < 2; shotNo++) {   // the first is cancelled in the preview, the second sent
            click(photo, R.id.button7);
            Intent capture = next(photo);
            while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) capture = next(photo);   // after the permission request
            // The app names its output file through EXTRA_OUTPUT, and the test writes a 300 by 200
            // JPEG into the pictures folder under that URI's last path segment, as a camera app
            // would.
            Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream f = new FileOutputStream(new File(folder, out.getLastPathSegment()))) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
            }
            // Returning RESULT_OK for the capture request opens the preview dialog; round 0
            // presses its cancel button and round 1 its send button.
            shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
            ShadowDialog.getLatestDialog().findViewById(shotNo == 0 ? R.id.cancel_image : R.id.send_image).performClick();
            while (next(photo) != null) ;
            // The started intents are drained first, so the next round's capture intent is found
            // fresh. The folder then holds 0 files after the cancelled shot and 1 after the sent
            // one, so cancelling removes the file that was written.
            assertEquals(shotNo, folder.listFiles().length);
        }
        File[] pictures = photo.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().startsWith("Deliveries"));

        // Temperature: the probe screens open in deliveries mode; the reading they return is shown.
        click(r, R.id.temperature_part);
        // Tapping the temperature row opens the probe list, sets DeliveriesProbe and leaves a
        // current product in the static ReceivingActivity.supplierProduct.
        assertEquals(ProbeListActivity.class.getName(), next(r).getComponent().getClassName());
        assertTrue(prefs.getBoolean("DeliveriesProbe", false));
        assertNotNull(ReceivingActivity.supplierProduct);
        // The probe screens are not run here: the test writes the preferences a reading leaves
        // (detected, 3.5, Range false) and calls onResume so the receiving screen reads them
        // again.
        prefs.putBoolean("TempDetected", true);
        prefs.putString("TemperatureDetected", "3.5");
        prefs.putBoolean("Range", false);
        shadowOf(Looper.getMainLooper()).idle();
        r.onResume();
        assertEquals("Picture Taken", ((TextView) r.findViewById(R.id.picture_select)).getText().toString());
        assertTrue(((TextView) r.findViewById(R.id.temp)).getText().toString().startsWith("3.5"));

        // The accept screen, once finished, starts the deliveries list, and that list is opened
        // from the intent it recorded.
        MainDeliveriesActivity list = start(MainDeliveriesActivity.class, next(accepted(r)));

        List<String> queries = savedQueries();
        // Two products were chosen, so two lines are saved; each must be an accepted line for site
        // D01 and supplier 1 that carries the reading 3.5, the reference and the comment.
        assertEquals(2, queries.size());
        for (String q : queries) {
            assertTrue(q, q.startsWith("SELECT receipt_item_accepted('D01',1,"));
            assertTrue(q, q.contains(", 3.5,") && q.contains("'" + ref + "'") && q.contains("'cold and dry'"));
        }

        // Submitted, the photo and its thumbnail reach the server as JPEG bytes.
        click(list, R.id.btn_submit);
        waitFor(list::isFinishing);
        // Every service intent that submit started is drained, and only those with a query extra
        // are run through runOutgoing.
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (sent.hasExtra("query")) runOutgoing(sent);
        }
        try (Connection c = TestHost.owner("demo")) {
            // The query returns the first two bytes of image and thumbnail in hex; ffd8 is the
            // JPEG start-of-image marker.
            ResultSet rs = c.createStatement().executeQuery("SELECT encode(substr(image, 1, 2), 'hex'), encode(substr(thumbnail, 1, 2), 'hex') FROM receipt_item WHERE reference = '" + ref + "'");
            // Both lines of this reference must carry the photo, which is why exactly two rows are
            // read.
            for (int row = 0; row < 2; row++) {
                assertTrue(rs.next());
                assertEquals("ffd8", rs.getString(1));
                assertEquals("ffd8", rs.getString(2));
            }
        }
    }

    /** A delivery of Cheddar: its temperature row leads to the Manual Probe's reading (4.2), logged; then Accept, a condition and Proceed. */
    public static void probedAndAccepted(String ref) throws Exception {
        ActivityController<ReceivingActivity> receiving = receive(ref, "Cheddar");
        ReceivingActivity r = receiving.get();
        // the temperature row, the Manual Probe from the probe list, its reading logged
        click(r, R.id.temperature_part);
        // Ble.next takes the probe list activity that the temperature row started.
        ProbeListActivity probes = Ble.next(r, ProbeListActivity.class);
        // Pausing and stopping the receiving screen matches what the system does when the probe
        // screens cover it, so the reading later returns to a stopped activity.
        receiving.pause().stop();
        // Row 2 of the probe list is the Manual Probe named in the method comment.
        Ble.tapRow(probes.getWindow().getDecorView(), R.id.probe_list, 2);
        BleGattControlActivity probe = Ble.open(shadowOf(probes).getNextStartedActivity(), null);
        View reading = Ble.current(probe).requireView();
        ((com.shawnlin.numberpicker.NumberPicker) reading.findViewById(R.id.number_picker)).setValue(4);
        ((com.shawnlin.numberpicker.NumberPicker) reading.findViewById(R.id.number_picker2)).setValue(2);
        // With the whole picker at 4 and the decimal picker at 2, the reading reported is 4.2, and
        // reporting starts ReceivingActivity with it.
        reading.findViewById(R.id.report).performClick();
        Intent back = shadowOf(probe).getNextStartedActivity();
        assertEquals(ReceivingActivity.class.getName(), back.getComponent().getClassName());

        // the system's part for the launch mode that the manifest declares
        if (r.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // Under singleTask, the existing instance receives the intent as a new intent and is
            // restarted and resumed. Otherwise a new instance is created from the intent and r is
            // switched to it, so the check below reads the screen that is actually shown.
            receiving.newIntent(back).restart().resume();
        } else {
            r = start(ReceivingActivity.class, back);
        }
        assertTrue(((TextView) r.findViewById(R.id.temp)).getText().toString().startsWith("4.2"));
        accepted(r);
    }

    /** Accept, the first condition, then Proceed: the accept screen, once it has saved the lines. */
    private static AcceptActivity accepted(ReceivingActivity r) throws InterruptedException {
        click(r, R.id.reportbtn);
        // The Accept button on the receiving screen is expected to start AcceptActivity.
        AcceptActivity accept = start(AcceptActivity.class, next(r));
        chooseRow(accept, R.id.list_reason, 0);
        click(accept, R.id.proceedexit);
        waitFor(accept::isFinishing);   // once the lines are saved
        return accept;
    }

    @Test
    public void theProbesReadingComesBackToTheReceivingScreenThatIsOpen() throws Exception {
        String ref = REF + System.nanoTime();
        probedAndAccepted(ref);
        List<String> queries = savedQueries();
        // One product gives one line, and its query must name site D01, supplier 1, product 102
        // and temperature 4.2, so the probe's reading reached the saved line.
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).startsWith("SELECT receipt_item_accepted('D01',1,102, 4.2,") && queries.get(0).contains("'" + ref + "'"));
    }

    /**
     * The host's camera app. FileProvider keeps the folders it resolved in a static cache, and each
     * test here has its own files folder, so the cache is emptied as a fresh process would have it.
     */
    public static void installCamera() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "camera.host";
        info.activityInfo.name = "camera.host.Capture";
        // Registering a resolver entry for ACTION_IMAGE_CAPTURE lets the app find a camera
        // activity when it queries the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
        // sCache is a private static field of androidx FileProvider, reached by reflection.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void rejectWithAReasonThenDoAnother() throws Exception {
        String ref = REF + System.nanoTime();
        ReceivingActivity r = receive(ref, "Butter").get();
        // exitbtn is the reject button and opens RejectActivity.
        click(r, R.id.exitbtn);
        RejectActivity reject = start(RejectActivity.class, next(r));
        chooseRow(reject, R.id.list_reason, 0);
        // proceedbtn saves the rejection, finishes the screen and starts ReceivingActivity again
        // for the next delivery.
        click(reject, R.id.proceedbtn);
        waitFor(reject::isFinishing);
        assertEquals(ReceivingActivity.class.getName(), next(reject).getComponent().getClassName());
        List<String> queries = savedQueries();
        assertEquals(1, queries.size());
        // The rejected line names product 103 and null as the temperature, because no reading was
        // taken.
        assertTrue(queries.get(0), queries.get(0).startsWith("SELECT receipt_item_rejected('D01',1,103, null,"));
        // After the rejection, ReferenceNumber is gone from preferences, so the next delivery
        // starts without a reference.
        assertNull(prefs.getString("ReferenceNumber", null));
    }

    @Test
    public void rejectOpensOnASupplierAndAReferenceAlone() throws Exception {
        MainDeliveriesActivity list = openFromHomeTile();
        click(list, R.id.addNew);
        ReceivingActivity r = start(ReceivingActivity.class, next(list));
        ((BaseSearchSpinner) r.findViewById(R.id.spinnerSupplier)).setSelection(0);
        ((EditText) r.findViewById(R.id.placeholderref)).setText(REF + System.nanoTime());
        // A real tap is used, not performClick, so the test checks that the reject button is
        // clickable with only a supplier and a reference filled in; start then requires that
        // RejectActivity was started.
        tap(r.findViewById(R.id.exitbtn));
        start(RejectActivity.class, next(r));
    }

    /** A finger's tap: down and up on the view, which clicks only while the view is clickable. */
    private static void tap(View v) {
        // A view that is not shown would not handle the touch, so the test fails here rather than
        // at a later, less clear step.
        assertTrue(v.isShown());
        // Both events share one time and the point (1,1) inside the view, so the pair reads as a
        // tap, not a long press or a drag.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteASavedDelivery() {
        List<MainDeliveriesModel> two = new ArrayList<>();
        // Two saved lines are created, for products 101 and 102, each with its own placeholder
        // query.
        for (int p : new int[]{101, 102}) {
            two.add(new MainDeliveriesModel("R" + p, 1, "Fresh Dairy Ltd", 1, "Dairy", p, "P" + p, "infinity", 0.0, 0, "None", "None", "None", "", "SELECT " + p + ";", "", false));
        }
        prefs.saveMainDeliveriesModels(two, "deliveriesList", RuntimeEnvironment.getApplication());
        MainDeliveriesActivity list = openFromHomeTile();
        // Each round deletes the top row and confirms the dialog; left is the count expected
        // afterwards, 1 and then 0.
        for (int left = 1; left >= 0; left--) {
            RecyclerView rows = list.findViewById(R.id.deliveriesRecycler);
            rows.measure(1000, 2000);
            rows.layout(0, 0, 1000, 2000);
            // The list is laid out again each round because the adapter changed, otherwise no view
            // holder would exist at position 0.
            rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_deliveries).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, savedQueries().size());
        }
        assertEquals(List.of(), savedQueries());
        // Once the last row is gone, the empty-state text shows again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDataFoundTxt).getVisibility());
    }

    @Test
    public void submitStoresEachLineOnTheServerOrQueuesItOffline() throws Exception {
        String ref = REF + System.nanoTime();
        // These are complete server calls saved as each line's query. The Java source \\x is the
        // literal \x, PostgreSQL's hex text for an empty bytea, used for image and thumbnail.
        String accepted = "SELECT receipt_item_accepted('D01',1,101, null,0,'2026-12-17 10:00:00+00','None','None','None','\\x','\\x','2026-12-17 10:00:00.123+0000','" + ref + "','Good condition','infinity','');";
        String rejected = "SELECT receipt_item_rejected('D01',1,102, 6.5,0,'2026-12-17 10:00:00+00','None','None','None','\\x','\\x','2026-12-17 10:00:00.123+0000','" + ref + "','Wrong product','infinity','');";
        List<MainDeliveriesModel> two = new ArrayList<>();
        for (String q : new String[]{accepted, rejected}) {
            two.add(new MainDeliveriesModel(ref, 1, "Fresh Dairy Ltd", 1, "Dairy", 101, "Whole milk", "infinity", 0.0, 0, "None", "None", "None", "", q, "", false));
        }
        prefs.saveMainDeliveriesModels(two, "deliveriesList", RuntimeEnvironment.getApplication());
        MainDeliveriesActivity list = openFromHomeTile();
        click(list, R.id.btn_submit);
        // Submitting finishes the list, opens MainActivity and removes the saved list, so the read
        // below returns null.
        waitFor(list::isFinishing);
        assertEquals(MainActivity.class.getName(), next(list).getComponent().getClassName());
        assertNull(prefs.getMainDeliveriesModels("deliveriesList", list));

        // The first line goes while the server is reachable, the second while it is not.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Services start in line order, so the first intent carries the accepted query.
        assertEquals(accepted, first.getStringExtra("query"));
        runOutgoing(first);
        // Port 1 makes the second service's connection fail, so its query must land in the offline
        // queue file taskCompleted.txt instead of the server.
        prefs.putString("Port", "1");
        runOutgoing(second);
        try (Connection c = TestHost.owner("demo")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT product_id, accept_condition, reject_reason, temperature FROM receipt_item WHERE reference = '" + ref + "'");
            assertTrue(rs.next());
            assertEquals(101, rs.getInt(1));
            assertEquals("Good condition", rs.getString(2));
            // Only the accepted line reached the server, so the reference has exactly one row.
            assertTrue(!rs.next());
        }
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "taskCompleted.txt");
        assertTrue(new String(java.nio.file.Files.readAllBytes(queue.toPath())).contains(rejected));

        // Back online, the queue service replays it.
        prefs.putString("Port", TestHost.PORT);
        // ExecuteQueryService gets an empty intent, so the query it replays must come from the
        // queue file; its protected onHandleIntent is called by reflection so it runs on the test
        // thread.
        com.quadarix.app.mono.main.services.ExecuteQueryService replay = Robolectric.buildIntentService(com.quadarix.app.mono.main.services.ExecuteQueryService.class).create().get();
        java.lang.reflect.Method handle = com.quadarix.app.mono.main.services.ExecuteQueryService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(replay, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        try (Connection c = TestHost.owner("demo")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT reject_reason, temperature FROM receipt_item WHERE product_id = 102 AND reference = '" + ref + "'");
            assertTrue(rs.next());
            assertEquals("Wrong product", rs.getString(1));
            // A delta of 0.0 demands an exact match, which holds because 6.5 is exactly
            // representable in binary floating point.
            assertEquals(6.5, rs.getDouble(2), 0.0);
        }
    }

    /**
     * onHandleIntent is protected in IntentService, so it is called by reflection; it runs on the
     * test thread, so the query has been sent or queued when this returns.
     */
    private static void runOutgoing(Intent intent) throws Exception {
        OutgoingService service = Robolectric.buildIntentService(OutgoingService.class, intent).create().get();
        java.lang.reflect.Method handle = OutgoingService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    @Test
    public void errorPathsTheScreensCheck() throws Exception {
        // No supplier, no reference number.
        MainDeliveriesActivity list = openFromHomeTile();
        click(list, R.id.addNew);
        ReceivingActivity r = start(ReceivingActivity.class, next(list));
        // With neither a supplier nor a reference, the reject button shows a toast and starts
        // nothing.
        click(r, R.id.exitbtn);
        assertEquals("You need to provide more information to proceed", ShadowToast.getTextOfLatestToast());
        ((BaseSearchSpinner) r.findViewById(R.id.spinnerSupplier)).setSelection(0);
        // With a supplier but still no reference, nothing is started either.
        click(r, R.id.exitbtn);
        assertNull(next(r));

        // No condition / no reason chosen.
        prefs.putString("ReferenceNumber", "R");
        // With a reference in preferences, the accept and reject screens open directly; pressing
        // proceed or sameagain with no row chosen only shows a toast.
        AcceptActivity accept = Robolectric.buildActivity(AcceptActivity.class).setup().get();
        click(accept, R.id.proceedexit);
        assertEquals("Select an Option and try again later!", ShadowToast.getTextOfLatestToast());
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class).setup().get();
        click(reject, R.id.sameagain);
        assertEquals("Select an Option and try again later!", ShadowToast.getTextOfLatestToast());
        assertNull(next(accept));
        assertNull(next(reject));

        // Submit with nothing saved.
        click(openFromHomeTile(), R.id.btn_submit);
        // Submitting an empty list only shows a toast.
        assertEquals("Please add deliveries first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivingAndSupplyingTabsTakeTheirInputs() throws Exception {
        prefs.remove("userChoiceSpinner");
        MainDeliveriesActivity list = openFromHomeTile();
        click(list, R.id.btn_supplying);
        DeliveriesTab tab = start(DeliveriesTab.class, next(list));
        View decor = tab.getWindow().getDecorView();
        // The window is measured and laid out at exactly 1000 by 2000 and the looper is idled, so
        // both tab fragments have views when they are collected below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        View receiving = null, supplying = null;
        // Fragments are matched by type; if one is absent its view stays null and the lookups
        // below throw.
        for (androidx.fragment.app.Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReceivingFragment) receiving = f.getView();
            if (f instanceof SupplyingFragment) supplying = f.getView();
        }

        // Receiving: the first supplier counts as chosen, and Accept saves the product chosen here.
        String ref = REF + System.nanoTime();
        ((BaseSearchSpinner) receiving.findViewById(R.id.spinnerSupplier)).setSelection(0);
        ((EditText) receiving.findViewById(R.id.placeholderref)).setText(ref);
        ((BaseSearchSpinner) receiving.findViewById(R.id.spinnerCategory)).setSelection(0);
        ((BaseSearchSpinner) receiving.findViewById(com.quadarix.app.R.id.spinnerProduct)).setSelection(0);
        // The accept button sits in the fragment, but the start is recorded on the tab activity,
        // so the intent is read from tab.
        receiving.findViewById(R.id.reportbtn).performClick();
        AcceptActivity accept = start(AcceptActivity.class, next(tab));
        chooseRow(accept, R.id.list_reason, 0);
        click(accept, R.id.proceedexit);
        waitFor(accept::isFinishing);
        List<String> queries = savedQueries();
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).startsWith("SELECT receipt_item_accepted('D01',") && queries.get(0).contains("'" + ref + "'"));

        // Supplying: a customer added to its list, weight from WeightPicker, product from its category and product lists.
        android.widget.Spinner customers = supplying.findViewById(R.id.spinner);
        customers.setSelection(customers.getCount() - 1);   // "Add Customer"
        // The layout and idle run again so the dialog that this selection opens is showing before
        // it is read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog add = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edittext)).setText("Harbour Cafe");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The added customer is stored in preferences under LISTA_CUSTOMER.
        assertTrue(prefs.getString(SupplyingFragment.LISTA_CUSTOMER, "").contains("Harbour Cafe"));
        supplying.findViewById(com.quadarix.app.R.id.weight_part).performClick();
        com.quadarix.app.mono.occurrences.WeightPicker weight = start(com.quadarix.app.mono.occurrences.WeightPicker.class, next(tab));
        ((android.widget.NumberPicker) weight.findViewById(R.id.weight_kg)).setValue(12);
        ((android.widget.NumberPicker) weight.findViewById(R.id.weight_tenths)).setValue(5);
        // Whole kilograms 12 and tenths 5 give 12.5 kg, which the weight row must show below.
        click(weight, R.id.save_weight);
        supplying.findViewById(R.id.product_select).performClick();
        CategorySupplier categories = start(CategorySupplier.class, next(tab));
        chooseRow(categories, R.id.category_list, 0);
        // Choosing a category starts the product list, and choosing a product finishes that list.
        ProductSupplier products = start(ProductSupplier.class, next(categories));
        chooseRow(products, R.id.lista_product, 0);
        assertTrue(products.isFinishing());
        // The test calls onResume on the supplying fragment directly, so it reads the weight and
        // the product that the picker screens stored.
        for (androidx.fragment.app.Fragment f : tab.getSupportFragmentManager().getFragments()) if (f instanceof SupplyingFragment) f.onResume();
        assertEquals("12.5 kg", ((TextView) supplying.findViewById(R.id.weight_select)).getText().toString());
        assertEquals(prefs.getString("ProductSupplierName", ""), ((TextView) supplying.findViewById(R.id.product_select)).getText().toString());
        // Once a product is chosen, the temperature row must be enabled.
        assertTrue(supplying.findViewById(R.id.temp).isEnabled());
    }
}
