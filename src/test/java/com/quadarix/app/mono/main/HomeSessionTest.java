/*
 * Robolectric tests of the home screen's session handling: the site spinner and what choosing a
 * site stores and triggers, the site list taken from the saved user when offline, the change-user
 * confirmation that leads to ReLoginActivity, and the logout after inactivity. Each test signs in
 * through TestHost or HomeScreenTest and then drives the activity. The outcome is read from
 * started activities and services, toasts and stored preferences. Sync results and timers arrive
 * asynchronously, so the waits are polling loops that idle the main looper between sleeps.
 */
package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.login.ReLoginActivity;
import com.quadarix.app.mono.main.models.SavedUserList;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Site switching, the permitted sites, change of user and the inactivity logout on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeSessionTest {

    @Before
    public void freshProcess() {
        // These are static and survive between tests in one JVM; clearing them starts each test
        // before any sync, with none running and no cached sites.
        BaseMainActivity.isFirstTime = true;
        BaseTaskService.inProgress.set(false);
        TaskService.resetSiteObjects();
    }

    /**
     * A null active network makes the app see no connection.
     */
    private static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static List<String> sites(Spinner spinner) {
        List<String> out = new ArrayList<>();
        // Sorted so the assertion does not depend on the order in which the spinner lists the
        // sites.
        for (int i = 0; i < spinner.getCount(); i++) out.add(((SiteObject) spinner.getItemAtPosition(i)).getSiteCode());
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * The spinner fills only after the screen reads the permitted sites, so this waits until it
     * holds the expected count.
     */
    private static Spinner loadedSites(MainActivity home, int count) throws InterruptedException {
        Spinner spinner = home.findViewById(R.id.sitespinner);
        TestHost.waitFor(() -> spinner.getCount() == count);
        return spinner;
    }

    @Test
    public void switchSiteOnlineSavesTheSiteAndForcesAFullSync() throws Exception {
        MainActivity home = HomeScreenTest.home();
        PrefManager.getInstance().putBoolean("SwitchSiteSetting", true);
        // The permitted sites (site_permission_v 'V') are read when the screen shows.
        Spinner spinner = loadedSites(home, 3);
        assertEquals(List.of("D01", "D02", "D03"), sites(spinner));
        // Marking the first sync as done and a sync as just succeeded means any sync seen after
        // the selection is one the site switch forced.
        BaseMainActivity.isFirstTime = false;
        BaseTaskService.lastSuccessfulUpdate = System.currentTimeMillis();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        // Scans for D03's position, since the spinner's own order may differ from the sorted list
        // checked above.
        int d03 = 0;
        while (!((SiteObject) spinner.getItemAtPosition(d03)).getSiteCode().equals("D03")) d03++;
        spinner.setSelection(d03);
        HomeScreenTest.idle();
        // Selecting a site stores its code, name and index and sets isFirstTime back to true,
        // which is what requests the full sync.
        assertEquals("D03", PrefManager.getInstance().getString("userCode", ""));
        assertEquals("Demo Airport Kiosk", PrefManager.getInstance().getString("SiteSet", ""));
        assertEquals(d03, PrefManager.getInstance().getInt("IndexSite", -1));
        assertTrue(BaseMainActivity.isFirstTime);
        // The forced sync starts at the next tick of the sync schedule.
        Intent sync = null;
        // Waits up to 300 polls of 50 ms, about 15 s, for the schedule to start TaskService.
        for (int n = 0; n < 300 && sync == null; n++) {
            Thread.sleep(50);
            HomeScreenTest.idle();
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(TaskService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void offlineTheSitesComeFromTheSavedUser() throws Exception {
        // The saved user holds only D01 and D03, so the offline spinner shows these two, not the
        // three the server permits in the online test.
        ArrayList<SiteObject> saved = new ArrayList<>(List.of(new SiteObject("D01", "Demo Central Kitchen", "Europe/London", ""), new SiteObject("D03", "Demo Airport Kiosk", "Europe/Dublin", "")));
        List<SavedUserList> users = List.of(new SavedUserList("carla", "", "Carla Diaz", "demo.carla", "", 4, 0, true, saved));
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        // Saved users are kept as encrypted JSON of SavedUserList.
        PrefManager.getInstance().setEncryptedString("savedUsers", new Gson().toJson(users));
        // Index 0 points at D01, the first saved site, which the test expects to become the stored
        // site code.
        PrefManager.getInstance().putInt("IndexSite", 0);
        offline();
        // Created offline (the list the screen binds before it listens to the spinner).
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).create().get();
        Spinner spinner = home.findViewById(R.id.sitespinner);
        assertEquals(List.of("D01", "D03"), sites(spinner));
        assertEquals("D01", PrefManager.getInstance().getString("userCode", ""));
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void changeUserAsksThenOpensTheLoginAgain() throws Exception {
        MainActivity home = HomeScreenTest.home();
        // Sign-out first asks for confirmation, and the negative button leaves the session
        // untouched.
        home.findViewById(R.id.signOut).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeScreenTest.idle();
        assertFalse(PrefManager.getInstance().getBoolean("Relogin", false));
        home.findViewById(R.id.signOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreenTest.idle();
        // Confirming sets Relogin, starts ReLoginActivity and finishes the home screen.
        assertTrue(PrefManager.getInstance().getBoolean("Relogin", false));
        assertEquals(ReLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // While that login is pending, the screen only asks to wait.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).create().get();
        // A new home screen created while Relogin is set goes straight to ReLoginActivity and
        // finishes.
        assertEquals(ReLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void inactivityLogsOutOnceUsersAreCached() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        // The full sync runs first, so the users are cached when the inactivity timer fires.
        SyncTest.fullSync();
        // A short TimerLogout lets the logout happen within the 200 polls of 50 ms below, about 10
        // s.
        PrefManager.getInstance().putLong("TimerLogout", 3000L);
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        // Keeps polling past any started activity that is not ReLoginActivity, since the sync and
        // the screen can start others first.
        for (int n = 0; n < 200 && (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(ReLoginActivity.class.getName())); n++) {
            Thread.sleep(50);
            HomeScreenTest.idle();
            next = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(ReLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefManager.getInstance().getBoolean("Relogin", false));
        assertEquals("You have been logged out due to inactivity!", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }
}
