/*
 * Robolectric tests of the re-login screen on a device already set up, mostly signed in as
 * demo.anna at D01, covering typed logins, badge scans and the saved-users list kept encrypted
 * under "savedUsers". start() builds the activity and waits for the user list to settle, and
 * scan() sends an NFC tag intent to that same activity. submitAndWait() clicks submit and waits
 * until a given view shows, or until a new toast appears with the progress overlay hidden. next()
 * waits for the screen to finish and returns the MainActivity intent. Assertions then read the
 * login, user id, role flags and saved passwords from PrefManager.
 */
package com.quadarix.app.mono.main.login;

import static com.quadarix.app.mono.host.TestHost.settled;
import static com.quadarix.app.mono.host.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.models.Events;
import com.quadarix.app.mono.main.models.SavedUserList;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Re-login on a device already set up (demo.anna at D01 unless a test says otherwise), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReLoginActivityTest {
    /**
     * The bytes after the first are read as one number: 0x12345678 = 305419896.
     */
    private static final byte[] ANNA_BADGE = {0x04, 0x12, 0x34, 0x56, 0x78};                                   // rfid 305419896
    private static final byte[] BEN_BADGE = {0x04, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x12};                // rfid 2882400018

    /**
     * The five role preferences that a login at a site rewrites.
     */
    private static final String[] ROLE_FLAGS = {"VerifyPermission", "SignOffPermission", "SiteAdminPermission", "AlarmActionPermission", "AlarmAcknowledgePermission"};

    /**
     * Rebuilt by every start(), so scan() always reaches the latest screen.
     */
    private ActivityController<ReLoginActivity> controller;

    /** The screen once the user list that it loads on each resume is there. */
    private ReLoginActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(ReLoginActivity.class).setup();
        settled();
        return controller.get();
    }

    /** A badge scanned, and the user list that the scan may load again. */
    private void scan(byte[] badge) throws InterruptedException {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, badge));
        settled();
    }

    private static void type(ReLoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.user_reloging)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private static void submitAndWait(ReLoginActivity activity, int shows) throws InterruptedException {
        // The toast count is taken before the click, so only a toast raised by this submit can end
        // the wait.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.submit).performClick();
        // && binds tighter than ||, so the wait ends when the view shows, or when a new toast
        // appeared and the overlay is hidden.
        waitFor(() -> activity.findViewById(shows).getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > toasts
                && activity.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
    }

    private static Intent next(ReLoginActivity activity) throws InterruptedException {
        waitFor(activity::isFinishing);   // the home screen opens once the role flags are read from the server
        return started(activity);
    }

    private static Intent started(ReLoginActivity activity) {
        Intent started;
        // Consumes started activities until it reaches a MainActivity and skips any others;
        // returns null if there is none.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(MainActivity.class.getName())) return started;
        }
        return null;
    }

    /** The saved-users entry the setup screen and a re-login leave for ben (site D01). */
    private static void benSaved() {
        // Stamped with the current time as its saved time, for ben with user id 3 and D01 as his
        // only site.
        ArrayList<SiteObject> sites = new ArrayList<>(List.of(new SiteObject("D01", "Demo Central Kitchen", "Europe/London", "")));
        SavedUserList ben = new SavedUserList("ben", "ben1234", "Ben Carter", "demo.ben",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 3, 1, false, sites);
        // Replaces the whole saved list with ben's entry alone, so anna's entry from signedIn is
        // gone afterwards.
        PrefManager.getInstance().setEncryptedString("savedUsers", new Gson().toJson(List.of(ben)));
    }

    @Test
    public void changeUserOnTheHomeScreenOpensTheReLogin() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        home.findViewById(R.id.signOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrefManager.getInstance().getBoolean("Relogin"));
    }

    @Test
    public void typedUserLogsInWithTheirRolesAndIsSaved() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        ReLoginActivity activity = start();
        type(activity, "ben", "ben1234");
        submitAndWait(activity, R.id.action_policy);
        activity.findViewById(R.id.action_policy).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        PrefManager prefs = PrefManager.getInstance();
        assertEquals("demo.ben", prefs.getUsername());
        assertEquals(3, prefs.getInt("userId"));
        assertEquals("Ben Carter", prefs.getString("UserSet"));
        assertEquals("ben1234", prefs.getEncryptedPassword());
        // anna's password is still stored under her own per-user key after ben logs in.
        assertEquals("anna1234", prefs.getEncryptedString("password-demo.anna"));
        for (String flag : ROLE_FLAGS) assertFalse(flag, prefs.getBoolean(flag));   // anna's flags replaced by ben's: no role at D01
        assertTrue(prefs.getEncryptedString("savedUsers").contains("\"userName\":\"ben\""));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().toString().contains("ben1234"));   // the password is kept encrypted only

        ReLoginActivity again = start();   // back to anna, now a saved user: her roles at D01 are read again
        type(again, "anna", "anna1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Typing anna raised the saved-user offer, which was declined just above, so this submit
        // checks the typed password.
        submitAndWait(again, R.id.action_policy);
        again.findViewById(R.id.action_policy).performClick();
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
        assertTrue(prefs.getBoolean("VerifyPermission"));
        assertTrue(prefs.getBoolean("SignOffPermission"));
        assertFalse(prefs.getBoolean("SiteAdminPermission"));
    }

    @Test
    public void wrongOrMissingInputIsRefused() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        benSaved();
        ReLoginActivity activity = start();
        // With the user field empty, the check stops before the password is looked at.
        activity.findViewById(R.id.submit).performClick();
        assertEquals("User Required", ShadowToast.getTextOfLatestToast());
        type(activity, "carla", "");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("You need to provide a password", ShadowToast.getTextOfLatestToast());

        type(activity, "carla", "wrong");
        // carla is not a saved user, so the wrong password is refused by the server.
        submitAndWait(activity, R.id.action_policy);
        assertEquals("Please check user name/password", ShadowToast.getTextOfLatestToast());

        type(activity, "ben", "wrong");   // a saved user: checked on the device
        submitAndWait(activity, R.id.action_policy);
        assertEquals("Password is not correct", ShadowToast.getTextOfLatestToast());
        // A refused attempt leaves anna's stored password and the screen's state untouched.
        assertEquals("anna1234", PrefManager.getInstance().getEncryptedString("password-demo.anna"));
        assertEquals(View.GONE, activity.findViewById(R.id.action_policy).getVisibility());
        // Waits until pending loads finish before checking that no home screen was started.
        settled();
        assertNull(started(activity));
    }

    @Test
    public void badgeOfTheLastUserLogsInWithTheStoredPassword() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        // DBAdmin.password is cleared as well, so the assertion below shows the password came from
        // the stored login of the last user.
        EncryptedSharedPref.getEncryptedPrefs(RuntimeEnvironment.getApplication()).edit().remove("savedUsers").commit();   // anna's saved entry has expired (30 days)
        DBAdmin.password = null;
        ReLoginActivity activity = start();
        scan(ANNA_BADGE);
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("anna1234", DBAdmin.password);
        assertEquals("anna", PrefManager.getInstance().getString("SingleUserName"));
    }

    @Test
    public void badgeOfASavedUserLogsInWithItsSavedPassword() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");   // setup left anna among the saved users
        ReLoginActivity activity = start();
        scan(ANNA_BADGE);
        waitFor(() -> activity.findViewById(R.id.action_policy).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.action_policy).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("demo.anna", PrefManager.getInstance().getUsername());
        assertEquals("anna1234", PrefManager.getInstance().getEncryptedPassword());
    }

    @Test
    public void badgeOfAnotherUserAsksForThePasswordAndAnEmptyListWaitsForTheLoad() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        ReLoginActivity activity = start();
        scan(BEN_BADGE);
        assertEquals("ben", ((EditText) activity.findViewById(R.id.user_reloging)).getText().toString());
        assertEquals("User not logged in, please provide a password", ShadowToast.getTextOfLatestToast());

        // No user list and a server that can't be reached: the scan waits for the list, it does not loop.
        PrefManager.getInstance().putString("Port", "1");
        // With both lists empty, the scan has to wait for a load that cannot succeed; the test
        // only returns if the scan does not loop.
        activity.setListUser(new ArrayList<>());
        BaseTaskService.usersListNoSiteRS.clear();
        scan(ANNA_BADGE);
        assertNull(started(activity));
    }

    @Test
    public void typedNameOfASavedUserOffersItsLogin() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        benSaved();
        ReLoginActivity activity = start();
        ((EditText) activity.findViewById(R.id.user_reloging)).setText("ben");
        // Typing a saved user's name raises an offer to log in as that user, which is accepted
        // here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.action_policy).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.action_policy).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("demo.ben", PrefManager.getInstance().getUsername());
        assertEquals(3, PrefManager.getInstance().getInt("userId"));
        assertEquals("ben1234", PrefManager.getInstance().getEncryptedPassword());
    }

    @Test
    public void userWithoutTheDefaultSiteChoosesAnotherSite() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D03");
        // The session is at D03 while D02 is the site in the device settings; ben may see neither.
        PrefManager.getInstance().putString("userCode", "D02");   // the site later chosen in the device settings
        ReLoginActivity activity = start();
        type(activity, "ben", "ben1234");
        submitAndWait(activity, R.id.requestButton);
        assertEquals("You don't have access to the default site.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.requestButton).performClick();
        waitFor(() -> activity.findViewById(R.id.site_layout).getVisibility() == View.VISIBLE);
        Spinner sites = activity.findViewById(R.id.spinner_site);
        // Only one site is offered to ben.
        assertEquals(1, sites.getCount());
        sites.setSelection(0);
        // The listener is called by hand so the choice takes effect before save is clicked.
        sites.getOnItemSelectedListener().onItemSelected(sites, null, 0, 0);
        activity.findViewById(R.id.savesetting).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        // Saving makes the chosen site D01 the device's site, with its name in "SiteSet".
        assertEquals("D01", PrefManager.getInstance().getString("userCode"));
        assertEquals("Demo Central Kitchen", PrefManager.getInstance().getString("SiteSet"));
        assertEquals("demo.ben", PrefManager.getInstance().getUsername());
    }

    @Test
    public void sitesRequestedWhenTheServerCannotBeReachedShowConnectivityIssues() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D03");
        PrefManager.getInstance().putString("userCode", "D02");
        ReLoginActivity activity = start();
        type(activity, "ben", "ben1234");
        submitAndWait(activity, R.id.requestButton);
        // The port is changed only after the site request button has appeared, so it is the site
        // request that fails.
        PrefManager.getInstance().putString("Port", "1");   // the server is no longer reachable
        activity.findViewById(R.id.requestButton).performClick();
        waitFor(() -> "Connectivity Issues".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // After the failure the overlay is hidden and the screen stays open for another try.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void aSavedUserAfterAnotherSavedUsersAttemptLogsInUnderTheirOwnName() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");   // setup left anna among the saved users; ben is saved too
        PrefManager prefs = PrefManager.getInstance();
        // anna's entry is read before benSaved() overwrites the list, then ben's entry is
        // appended, so both are saved users.
        List<SavedUserList> saved = new Gson().fromJson(prefs.getEncryptedString("savedUsers"), new SavedUserListType().getType());
        benSaved();
        saved.addAll(new Gson().fromJson(prefs.getEncryptedString("savedUsers"), new SavedUserListType().getType()));
        prefs.setEncryptedString("savedUsers", new Gson().toJson(saved));
        ReLoginActivity activity = start();
        // A refused attempt by one saved user must not carry over into the next user's login.
        type(activity, "anna", "wrong");
        submitAndWait(activity, R.id.action_policy);
        assertEquals("Password is not correct", ShadowToast.getTextOfLatestToast());
        type(activity, "ben", "ben1234");
        submitAndWait(activity, R.id.action_policy);
        activity.findViewById(R.id.action_policy).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("Ben Carter", prefs.getString("UserSet"));
    }

    @Test
    public void alarmPopupWhileTheScreenShowsLeadsToTheAlarms() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        ReLoginActivity activity = start();
        // The device's task list, with this screen on top (the popup's sound asks for it).
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // The popup checks which activity is on top, so the task list names this screen.
        top.topActivity = new ComponentName(activity, ReLoginActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        // One unacknowledged alarm for the popup to announce.
        BaseMainActivity.alarmUnackned = 1;
        ((MonikaApplication) RuntimeEnvironment.getApplication()).getBus().post(new Events.AlertsPopupEvent());
        // Waits for the alarm popup, the dialog that has a btn_action button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_action) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).performClick();
        // Tapping the popup's action records "acknowledge" as the screen to move to.
        assertEquals("acknowledge", PrefManager.getInstance().getString("alertMoveScreen"));
        assertEquals("1", PrefManager.getInstance().getString(""));
        ((MonikaApplication) RuntimeEnvironment.getApplication()).getBus().post(new Events.WarningsSlowConnection());
        // The slow-connection event shows a toast, and the screen stays open.
        waitFor(() -> "Slow Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Slow Internet Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
