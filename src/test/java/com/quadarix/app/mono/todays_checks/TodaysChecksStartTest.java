/*
 * Each test builds a fresh site with Today, adds areas and tasks, and only then signs in, because
 * signIn loads the caches the screens read. The tests then drive the screens through Robolectric
 * and assert which activity is started next, which toast appears, and what the PrefManager keys
 * AreaCodePrime, Procedure, SingleArea and SingleTask hold. Routing from the home tile goes
 * through tileTapped. Area, tag and procedure choices are made on the real pages. Rows are tapped
 * with Today.tapRow.
 */
package com.quadarix.app.mono.todays_checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Today's checks from the home tile to the task list: routing, the area list, the NFC area tag and the procedure list. */
@RunWith(RobolectricTestRunner.class)
public class TodaysChecksStartTest {

    /**
     * Hosts AdapterClick in a bare activity and hands it the Today's checks tile model. It returns
     * the intent that was started, or null when nothing starts, as at 275.
     */
    private static Intent tileTapped() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterClick.handleItemClick(new ScreenManagementModel(home.getString(R.string.home_adapter_todays_checks), true, 0, 0), home);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tileOpensTheProceduresOfTheOnlyArea() throws Exception {
        // Both tasks began 10 minutes ago with a 60-minute window, so both are open, and the site
        // has only one area.
        Today t = new Today().area("KIT", "Kitchen");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        t.task("KIT", "Closing", "Surfaces clean", "C", 10, 60);
        t.signIn();
        Intent next = tileTapped();
        assertEquals(TodayTaskSelectProcedureActivity.class.getName(), next.getComponent().getClassName());
        // The routing stores the chosen area and marks it as the only one, skipping the area list.
        assertEquals("KIT", PrefManager.getInstance().getString("AreaCodePrime", ""));
        assertTrue(PrefManager.getInstance().getBoolean("SingleArea", false));
    }

    @Test
    public void routingFollowsTheTasksInTheirWindow() throws Exception {
        Today one = new Today().area("KIT", "Kitchen");
        one.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        one.task("KIT", "Opening", "Later today", "C", -120, 60);   // not open yet
        one.signIn();
        // Only one task is open, because the other starts in 120 minutes, so the tile goes
        // straight to the task list and records its procedure.
        assertEquals(TodayTaskSelectTaskActivity.class.getName(), tileTapped().getComponent().getClassName());
        assertTrue(PrefManager.getInstance().getBoolean("SingleTask", false));
        assertEquals("Opening", PrefManager.getInstance().getString("Procedure", ""));

        Today two = new Today().area("KIT", "Kitchen").area("BAR", "Bar");
        two.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        two.task("BAR", "Opening", "Glasses clean", "C", 10, 60);
        two.signIn();
        // With open tasks in two areas, the tile shows the area list.
        assertEquals(TodayTaskSelectAreaPage.class.getName(), tileTapped().getComponent().getClassName());
        PrefManager.getInstance().putBoolean("ScanAreaNFCActivated", true);
        assertEquals(ScanNfcPrimeTask.class.getName(), tileTapped().getComponent().getClassName());
        // Turned back off so the next site's routing is checked without the NFC scan.
        PrefManager.getInstance().putBoolean("ScanAreaNFCActivated", false);

        Today none = new Today().area("KIT", "Kitchen");
        // Started 600 minutes ago with a 60-minute window, so it closed 540 minutes ago and
        // nothing is open.
        none.task("KIT", "Opening", "Yesterday's", "C", 600, 60);   // window over
        none.signIn();
        assertEquals(null, tileTapped());
        assertEquals("No tasks are currently available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void areaListShowsAreasWithTasksTodayAndOpensTheirProcedures() throws Exception {
        Today t = new Today().area("KIT", "Kitchen").area("BAR", "Bar").area("STO", "Store");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        // Its window ended 30 minutes ago, yet the Bar row still counts; STO has no task, which
        // leaves 2 rows.
        t.task("BAR", "Opening", "Glasses clean", "C", 90, 60);   // overdue
        t.signIn();
        PrefManager.getInstance().putBoolean("SingleProcedure", false);
        TodayTaskSelectAreaPage page = Robolectric.buildActivity(TodayTaskSelectAreaPage.class).setup().get();
        RecyclerView list = page.findViewById(R.id.list_dailytask);
        assertEquals(2, list.getAdapter().getItemCount());
        Today.tapRow(list, 1);   // sorted by name: Bar, Kitchen
        // Row 1 of Bar, Kitchen is Kitchen, and its code is stored before the procedure page
        // starts.
        assertEquals("KIT", PrefManager.getInstance().getString("AreaCodePrime", ""));
        assertEquals(TodayTaskSelectProcedureActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void areaTagScannedOpensTheProceduresOfItsArea() throws Exception {
        Today t = new Today().area("KIT", "Kitchen").area("BAR", "Bar");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        // The rfid values are the scanned IDs below with their leading 4 dropped: 0x12345678 =
        // 305419896 for K1 and 0x11223344 = 287454020 for B1.
        t.sql("INSERT INTO area_tag (site_code, area_code, area_tag_code, name, rfid, is_beacon) VALUES (?, 'KIT', 'K1', 'Kitchen door', 305419896, true), (?, 'BAR', 'B1', 'Bar door', 287454020, false)", t.site, t.site);
        t.signIn();
        // Set to BAR before the scan, so the test shows that the scan replaces it with KIT.
        PrefManager.getInstance().setString("AreaCodePrime", "BAR");
        ActivityController<ScanNfcPrimeTask> scan = Robolectric.buildActivity(ScanNfcPrimeTask.class).setup();

        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, 0x12, 0x34, 0x56, 0x78}));
        assertEquals(TodayTaskSelectProcedureActivity.class.getName(), shadowOf(scan.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("KIT", PrefManager.getInstance().getString("AreaCodePrime", ""));
        // The toast shows the scanned area's name, not its code.
        assertEquals("Kitchen", ShadowToast.getTextOfLatestToast());
        Intent swipe = shadowOf(scan.get()).getNextStartedService();
        // The query carries BAR, the area code set at 300, beside the scanned tag K1, even though
        // AreaCodePrime now reads KIT.
        assertEquals("select swipe_submit('" + t.site + "','BAR','K1' ,now(),'1' );", swipe.getStringExtra("query"));

        // The bar has no task pending: no procedure screen, whatever the scan before.
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, 0x11, 0x22, 0x33, 0x44}));
        assertEquals(null, shadowOf(scan.get()).getNextStartedActivity());
        // This text differs from the home tile's message at 276, so each message is checked
        // exactly.
        assertEquals("There are no Tasks Available at the moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void procedurePickedOpensItsTasks() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        t.task("KIT", "Opening", "Handwash stocked", "C", 10, 60);
        t.task("KIT", "Closing", "Surfaces clean", "C", 10, 60);
        t.signIn();
        // Set directly because this page is opened without the tile's routing, which would
        // otherwise store the area.
        PrefManager.getInstance().setString("AreaCodePrime", "KIT");
        TodayTaskSelectProcedureActivity page = Robolectric.buildActivity(TodayTaskSelectProcedureActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.lista_procedure);
        assertEquals(2, list.getAdapter().getItemCount());
        Today.tapRow(list, 1);   // Cleaning, Opening
        // Row 1 gives Opening, so Closing sits at row 0.
        assertEquals("Opening", PrefManager.getInstance().getString("Procedure", ""));
        TestHost.settled();   // the sync that the tasks screen opens with
        // The started activity is read only after the background work has settled.
        assertEquals(TodayTaskSelectTaskActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
