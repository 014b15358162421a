/*
 * Drives the settings screens against the stub server: the home user icon, saving a different user
 * and site in SettingConnection, the password-gated reset in DeepSettingActivity and the first
 * server setup in FirstLoginPageActivity with a good port, a bad port and a server held up by a
 * table lock. Most tests start from TestHost.signedIn, while the setup tests set DBAdmin's login
 * directly in serverSetup and wait for the background load with TestHost.settled. The users, sites
 * and tenants asserted are rows read from the stub server's database, which StubServerReset
 * rebuilds from its seed for each test class.
 */
package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.login.AppSetupPageActivity;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.ui.DeepSettingActivity;
import com.quadarix.app.mono.main.ui.FirstLoginPageActivity;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.sql.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device settings (user, site, BLE address), the password-gated reset and the first server setup, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private static void idle() {
        // Runs only the tasks already posted to the main looper and does not wait for any
        // background thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeUserIconOpensTheDeviceSettings() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The empty loop before this line drains the started-activity queue, so the next read sees
        // only what the click starts.
        home.findViewById(R.id.imageView15).performClick();
        assertEquals(SettingConnection.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceSettingsSaveTheChosenUserAndSite() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        PrefManager prefs = PrefManager.getInstance();
        SettingConnection activity = Robolectric.buildActivity(SettingConnection.class).setup().get();
        ((Spinner) activity.findViewById(R.id.change_user)).setSelection(1);
        Spinner sites = activity.findViewById(R.id.change_site);
        // The site is chosen by its code rather than by position, so the order of the site list
        // does not matter.
        for (int i = 0; i < sites.getCount(); i++) {
            if (((SiteObject) sites.getItemAtPosition(i)).getSiteCode().equals("D02")) sites.setSelection(i);
        }
        // Lets the spinners' selection callbacks run before Save reads them.
        idle();
        activity.findViewById(R.id.save_info).performClick();
        assertEquals("Info Saved", ShadowToast.getTextOfLatestToast());
        // Position 1 of the user spinner must hold user id 3, Ben Carter, in the seed rows.
        assertEquals(3, prefs.getInt("userId"));
        assertEquals("Ben Carter", prefs.getString("UserSet"));
        assertEquals("D02", prefs.getString("userCode"));
        assertEquals("Demo Riverside Cafe", prefs.getString("SiteSet"));
        Intent next;
        // Skips started intents that have no component until it reaches an explicit one or the
        // queue is empty.
        do next = shadowOf(activity).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // After saving, the same screen's connection button must open DeepSettingActivity.
        activity.findViewById(R.id.setting_connection).performClick();
        assertEquals(DeepSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void unlock(DeepSettingActivity activity, String password) {
        activity.findViewById(R.id.resetSetting).performClick();
        // The latest dialog is the unlock dialog that the reset button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_unlock)).setText(password);
        dialog.findViewById(R.id.sign_in_unlock).performClick();
    }

    @Test
    public void resetWithTheUnlockPasswordReturnsToFirstSetup() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        DeepSettingActivity activity = Robolectric.buildActivity(DeepSettingActivity.class).setup().get();
        // The port field must show the port that TestHost stored.
        assertEquals(TestHost.PORT, ((android.widget.TextView) activity.findViewById(R.id.port_connection)).getText().toString());
        unlock(activity, "wrong");
        assertEquals("Password Wrong", ShadowToast.getTextOfLatestToast());
        // A wrong password must leave the first-time-login state off.
        assertTrue(!PrefManager.getInstance().isFirstTimeLogin());
        unlock(activity, "YOUR_UNLOCK_PASSWORD");   // DeepSettingActivity.PSW
        // The right password must turn first-time login on and open FirstLoginPageActivity.
        assertTrue(PrefManager.getInstance().isFirstTimeLogin());
        assertEquals(FirstLoginPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static FirstLoginPageActivity serverSetup(String port) {
        // The login that the entry screen loaded on this (already set up) device.
        DBAdmin.username = "demo.anna";
        DBAdmin.password = "anna1234";
        // The IP and port fields are filled and Save is tapped after the screen has been set up,
        // as a user would enter them.
        FirstLoginPageActivity activity = Robolectric.buildActivity(FirstLoginPageActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ipSet)).setText(TestHost.IP);
        ((EditText) activity.findViewById(R.id.portSet)).setText(port);
        activity.findViewById(R.id.save_info).performClick();
        return activity;
    }

    @Test
    public void firstServerSetupStoresTheServerAndReadsTheTenants() throws Exception {
        FirstLoginPageActivity activity = serverSetup(TestHost.PORT);
        TestHost.settled();
        PrefManager prefs = PrefManager.getInstance();
        assertEquals(TestHost.IP, prefs.getString("IPAddress"));
        assertEquals(TestHost.PORT, prefs.getString("Port"));
        // After the load settles, the stored tenant list must name both tenants in the seed rows.
        assertTrue(prefs.getString("ListTenants").contains("Demo Foods") && prefs.getString("ListTenants").contains("Harbour Kitchens"));
        assertEquals(AppSetupPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstServerSetupWithAWrongPortSaysSo() throws Exception {
        // Port 1 gives a connection failure, so the screen must show an error toast and start no
        // next screen.
        FirstLoginPageActivity activity = serverSetup("1");
        TestHost.settled();
        assertEquals("Connection Error, check the settings", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstServerSetupLeavesTheScreenFreeWhileTheServerTakesItsTime() throws Exception {
        FirstLoginPageActivity activity;
        try (Connection slow = TestHost.owner("demo")) {
            // A slow server: the tenant list waits until this transaction ends.
            slow.setAutoCommit(false);
            // ACCESS EXCLUSIVE blocks even reads of common.tenant by other sessions until this
            // transaction ends, so the app's tenant query stalls.
            slow.createStatement().execute("LOCK TABLE common.tenant IN ACCESS EXCLUSIVE MODE");
            activity = serverSetup(TestHost.PORT);
            // The test reaches this line while the query is blocked, so the tap has returned: no
            // next screen yet, and a progress dialog is showing.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());   // the progress indicator
            // Committing releases the lock so the blocked query can complete, and
            // try-with-resources closes the connection.
            slow.commit();
        }
        TestHost.settled();
        // Once the released query has finished, the setup screen must open.
        assertEquals(AppSetupPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
