package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.EnumLayoutChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home screen after a login, on a tablet: each tile reaches its section (or the gate the section has) through AdapterClick. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeScreenTest.TABLET)
public class HomeScreenTest {
    /** The screen the home screen is made for: its tiles don't scroll. */
    public static final String TABLET = "w800dp-h1280dp";

    @org.junit.Before
    public void freshProcess() {
        // The caches are static: before the first sync they are empty, and the tiles meet their sections' gates.
        BaseMainActivity.isFirstTime = true;
        TaskService.resetSiteObjects();
    }

    /** MainActivity as the login screens open it, for carla (site admin at D01). */
    public static MainActivity home() throws Exception {
        return home("D01");
    }

    static MainActivity home(String site) throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", site);
        PrefManager.getInstance().putInt("IndexSite", List.of("D01", "D02", "D03").indexOf(site));
        locationOn();
        Application app = RuntimeEnvironment.getApplication();
        // The system's task list: the home screen on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    /** Location on and fine location granted, as the Probing tile's checks ask. */
    public static void locationOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tile as the screen (laid out in its window) shows it: visible, and whole on the screen. */
    public static View shownTile(MainActivity a, RecyclerView list, int i) {
        idle();
        View tile = list.getChildAt(i);
        Rect onScreen = new Rect();
        assertTrue("tile " + i + " is not shown", tile != null && tile.isShown() && tile.getGlobalVisibleRect(onScreen)
                && onScreen.width() == tile.getWidth() && onScreen.height() == tile.getHeight());
        View card = tile.findViewById(R.id.card_layout);
        return card != null ? card : tile;
    }

    /** What a tap on the shown tile leads to: the screen started, the page opened, or the gate's toast. */
    static String tap(MainActivity a, RecyclerView list, int i) throws InterruptedException {
        View tile = shownTile(a, list, i);
        ShadowToast.reset();
        tile.performClick();
        for (int n = 0; n < 100; n++) {
            idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) return next.getComponent() != null ? next.getComponent().getShortClassName().replaceAll(".*\\.", "") : next.getDataString();
            if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
            Thread.sleep(50);
        }
        return null;
    }

    static List<String> tapAll(MainActivity a, int listId) throws InterruptedException {
        RecyclerView list = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(tap(a, list, i));
        return out;
    }

    @Test
    public void oldLayoutDefaultTilesAreShownAndOpenTheirSections() throws Exception {
        // As setup and an app start leave it: the old layout (OldNewConfig -2), no saved MainList.
        assertEquals(EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType(), PrefManager.getInstance().getInt("OldNewConfig", 0));
        home();
        // The first sync that the home screen asks for; then the home screen starts again with the data.
        SyncTest.fullSync();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        assertEquals(List.of("TodayTaskSelectAreaPage", "PreEquipmentMonitoring", "WebPage"), tapAll(a, R.id.recycler_view2));
        assertEquals(List.of("ProbeListActivity", "AllergenEntrancePage", "MainDeliveriesActivity", "TrainingAssistance"), tapAll(a, R.id.recycler_view));
    }

    @Test
    public void beforeTheFirstSyncTheTilesMeetTheirSectionsGates() throws Exception {
        MainActivity a = home();
        assertEquals(List.of("No tasks are currently available.", "There are no sensors at the moment, please try again later.", "WebPage"),
                tapAll(a, R.id.recycler_view2));
        assertEquals(List.of("No probe associated or connectivity issues", "AllergenEntrancePage", "There are no suppliers set.", "TrainingAssistance"),
                tapAll(a, R.id.recycler_view));
    }

    @Test
    public void newLayoutDefaultTilesOpenTheirSections() throws Exception {
        TestHost.serverSettings();
        PrefManager.getInstance().putInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        MainActivity a = home();
        assertEquals(List.of("No tasks are currently available.", "There are no sensors at the moment, please try again later.", "WebPage",
                        "No probe associated or connectivity issues", "AllergenEntrancePage", "There are no suppliers set.", "TrainingAssistance",
                        "IncidentSelectTab", "https://www.company.example/help-centre/", "ProbeManagement", "ScanNfcProbe"),
                tapAll(a, R.id.recycler_view_new));
    }

    @Test
    public void savedMainListShowsItsCheckedTilesFirstThreeInTheList() throws Exception {
        List<ScreenManagementModel> saved = new ArrayList<>();
        String[] names = {"Daily Diary", "Occurrences", "Management", "Allergens", "Help", "Deliveries"};
        for (int i = 0; i < names.length; i++) saved.add(new ScreenManagementModel(names[i], i != 3, R.drawable.live_view, R.drawable.live_view));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("MainList", new Gson().toJson(saved)).commit();
        MainActivity a = home();
        assertEquals(List.of("WebPage", "IncidentSelectTab", "TrainingAssistance"), tapAll(a, R.id.recycler_view2));
        assertEquals(List.of("https://www.company.example/help-centre/", "There are no suppliers set."), tapAll(a, R.id.recycler_view));
        assertEquals(View.VISIBLE, a.findViewById(R.id.customeView).getVisibility());
    }

    @Test
    public void aStoredSiteIndexBeyondTheUsersSitesStillOpensTheHomeScreen() throws Exception {
        // ben has one site; the index is the one carla's third site left, and no first site code is stored yet.
        TestHost.signedIn("demo", "ben", "ben1234", "D01");
        PrefManager.getInstance().putInt("IndexSite", 2);
        PrefManager.getInstance().putString("initialUserCode", "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_sites).getVisibility());
    }

    @Test
    public void managementTileNeedsSiteAdmin() throws Exception {
        MainActivity a = home();
        PrefManager.getInstance().putBoolean("SiteAdminPermission", false);
        assertEquals("You don't have the permission for this", tap(a, a.findViewById(R.id.recycler_view), 3));
    }
}
