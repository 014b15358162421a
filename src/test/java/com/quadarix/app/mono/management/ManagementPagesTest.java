/*
 * Tests several management screens by what they load or store. Web-view pages are checked through
 * the last URL their Robolectric shadow recorded, and that URL follows the values in PrefManager.
 * Log settings are checked by enabling file logging and then reading the task-service log file
 * from external storage. The home-tile set-up is driven through its drag callback and its
 * checkboxes, and is then read back from the stored "MainList" as the home screen would read it.
 */
package com.quadarix.app.mono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.help_and_support.HelpPage;
import com.quadarix.app.mono.management.log_settings.LogSettingsActivity;
import com.quadarix.app.mono.management.main_screen_management.MainScreenManagementActivity;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.management.my_monika.MyMonikaActivity;
import com.quadarix.app.mono.management.weekly_review.WeeklyReview;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.ExtensionsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Help pages, logging, home-tile set-up, portal and 4-weekly review. */
@RunWith(RobolectricTestRunner.class)
public class ManagementPagesTest {

    /**
     * Returns the URL the web view was last asked to load. The shadow records the URL without
     * fetching it.
     */
    private static String loaded(android.app.Activity screen, int webView) {
        return shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void helpPageShowsTheTaskDocumentOrTheLiveMonitorOnce() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String document = server.url("/task-document.pdf").toString();
            PrefManager.getInstance().putString("TaskUrl", document);
            // With a task URL stored, the help page loads that document directly.
            HelpPage page = Robolectric.buildActivity(HelpPage.class, ManagementTagsTest.menuEntry(11)).setup().get();
            assertEquals(document, loaded(page, R.id.reportTest));

            // The live-monitor flag outweighs the task URL that is still stored.
            PrefManager.getInstance().putBoolean("LaunchLiveMonitor", true);
            ActivityController<HelpPage> live = Robolectric.buildActivity(HelpPage.class).setup();
            assertTrue(loaded(live.get(), R.id.reportTest).endsWith("/live_monitoring"));
            // Pausing and stopping the page clears the flag, so the live monitor is shown only
            // once. The read below defaults to true, so the assertion passes only if false was
            // stored.
            live.pause().stop();
            assertFalse(PrefManager.getInstance().getBoolean("LaunchLiveMonitor", true));

            // An empty task URL makes the page fall back to the help-centre page.
            PrefManager.getInstance().putString("TaskUrl", "");
            HelpPage help = Robolectric.buildActivity(HelpPage.class).setup().get();
            assertTrue(loaded(help, R.id.reportTest).contains("help-centre"));
            // The subtitle id comes from a second R class, com.quadarix.app.R, not from this
            // package's R.
            assertEquals("Help and Support", ((TextView) help.findViewById(com.quadarix.app.R.id.subtitle2)).getText().toString());
        }
    }

    @Test
    public void portalAndWeeklyReviewLoadTheAddressesTheSettingsGive() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("<html>portal</html>"));
            server.enqueue(new MockResponse().setBody("<html>survey</html>"));
            // a fixed-server build's setup stores no client link: the fixed portal
            MyMonikaActivity fixed = Robolectric.buildActivity(MyMonikaActivity.class, ManagementTagsTest.menuEntry(9)).setup().get();
            // When no portal link is stored, the page loads this fixed address.
            assertEquals("https://web-portal.example/prime/", loaded(fixed, R.id.mymonikawebview));

            // Both addresses point at the local server, so the values loaded below can be matched
            // exactly.
            String portal = server.url("/prime/").toString(), survey = server.url("/survey").toString();
            PrefManager.getInstance().putString("mymonikaweblink", portal);
            PrefManager.getInstance().putString("weeklysurvey", survey);
            MyMonikaActivity page = Robolectric.buildActivity(MyMonikaActivity.class, ManagementTagsTest.menuEntry(9)).setup().get();
            assertEquals(portal, loaded(page, R.id.mymonikawebview));
            WeeklyReview review = Robolectric.buildActivity(WeeklyReview.class, ManagementTagsTest.menuEntry(10)).setup().get();
            WebView web = review.findViewById(R.id.reportTest);
            assertEquals(survey, shadowOf(web).getLastLoadedUrl());
            // links stay inside the review's page
            String next = server.url("/next").toString();
            // Calls the page's web-view client as a tapped link would. The expected result is that
            // the next URL is loaded in the same web view.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
            assertEquals(next, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void fileLoggingIsSwitchedOnAndTheTaskServiceLogWritten() throws Exception {
        // The menu entry with index 8 opens the log settings.
        LogSettingsActivity settings = Robolectric.buildActivity(LogSettingsActivity.class, ManagementTagsTest.menuEntry(8)).setup().get();
        ((CheckBox) settings.findViewById(R.id.checkBoxLogging)).setChecked(true);
        // Ticking the box stores the setting at once, without a separate save.
        assertTrue(PrefManager.getInstance().getBoolean("checkBoxLogging", false));

        // Two different writers, the tile-click log and the task-service log, append to the same
        // file, one line each and in call order.
        AdapterClick.writeTaskLog("Click : Daily Diary");
        ExtensionsKt.writeToTaskServiceLog("-----------App starting-----------");
        File log = new File(Environment.getExternalStorageDirectory(), "UniversalVersion/ver-476/taskservice.txt");
        assertEquals(List.of("Click : Daily Diary", "-----------App starting-----------"), Files.readAllLines(log.toPath()));

        // A fresh screen restores the checkbox from the setting. It shows a file size other than
        // "Filesize: 0KB" because the file now holds two lines.
        LogSettingsActivity again = Robolectric.buildActivity(LogSettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxLogging)).isChecked());
        assertFalse(((TextView) again.findViewById(R.id.txt2)).getText().toString().equals("Filesize: 0KB"));

        ((CheckBox) again.findViewById(R.id.checkBoxLogging)).setChecked(false);
        // With logging off, this write adds nothing, so the file still has two lines.
        AdapterClick.writeTaskLog("not written");
        assertEquals(2, Files.readAllLines(log.toPath()).size());
    }

    @Test
    public void homeTilesAreReorderedTickedSavedAndShownSoByTheHomeScreen() throws Exception {
        MainScreenManagementActivity setup = Robolectric.buildActivity(MainScreenManagementActivity.class, ManagementTagsTest.menuEntry(2)).setup().get();
        RecyclerView list = setup.findViewById(R.id.recyclerView);
        // Measuring and laying out the list makes it bind view holders. Without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // drag Daily Diary (third) to the top, one place at a time as the touch helper moves it
        androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback drag = ReflectionHelpers.getField(setup, "simpleCallback");
        // Moves the tile at position 2 to position 1, then from position 1 to position 0. The list
        // is laid out again after each move so that the holders match the new positions.
        for (int at = 2; at > 0; at--) {
            drag.onMove(list, list.findViewHolderForAdapterPosition(at), list.findViewHolderForAdapterPosition(at - 1));
            list.layout(0, 0, 1080, 4000);
        }
        // untick Allergens, tick Help
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.check_box).performClick();
        list.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.check_box).performClick();
        setup.findViewById(R.id.save_config).performClick();
        Intent restart = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Saving restarts the home screen as a new task and clears the old one, so the home screen
        // rebuilds its tiles from the saved list.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // what the home screen reads (MainActivity.populateNewList: the ticked tiles in saved order)
        List<String> shown = new ArrayList<>();
        // Keeps the names of ticked tiles in their stored order.
        for (ScreenManagementModel tile : PrefManager.getInstance().getScreenManagementModels("MainList", setup)) if (tile.isChecked()) shown.add(tile.getScreenName());
        // Daily Diary is now first, Allergens is gone and Help is added at the end.
        assertEquals(List.of("Daily Diary", "Today's Checks", "Equipment Monitoring", "Probing", "Deliveries", "Management", "Help"), shown);
    }
}
