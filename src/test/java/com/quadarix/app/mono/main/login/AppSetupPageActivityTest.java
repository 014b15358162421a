/*
 * Robolectric tests of the first-run setup screen, driven against the database behind TestHost.
 * connect() fills the host, tenant, user and password, calls the tenant click handler, and waits
 * until either the site panel appears or a toast is shown. chooseSite() builds on connect as
 * demo.anna and selects a site by its display name; save() then picks the first client and clicks
 * save. The tests check the sites offered, the toast after a wrong password, the preferences
 * written on save, a badge scan that switches user, and saving without a region.
 */
package com.quadarix.app.mono.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** First-run setup against the stub server (stubs/db, started by the README's test command). */
@RunWith(RobolectricTestRunner.class)
public class AppSetupPageActivityTest {

    /**
     * Kept so a later newIntent, such as a badge scan, reaches the same activity.
     */
    private ActivityController<AppSetupPageActivity> controller;

    private AppSetupPageActivity connect(String tenant, String user, String password) throws InterruptedException {
        // The port comes from the settings screen (FirstLoginPageActivity) in the app.
        TestHost.serverSettings();
        controller = Robolectric.buildActivity(AppSetupPageActivity.class).setup();
        AppSetupPageActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.ipSet)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.spinner_tenants)).setText(tenant);
        ((EditText) activity.findViewById(R.id.edittext_user)).setText(user);
        ((EditText) activity.findViewById(R.id.editpassword)).setText(password);
        // The handler is called directly with a null view; either outcome ends the wait below: the
        // site panel for an accepted login, a toast for a refused one.
        activity.tenantClick(null);
        TestHost.waitFor(() -> activity.findViewById(R.id.bottom_site_layout).getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    /** Connects as demo.anna and chooses the site by its name; returns once its users and roles are loaded. */
    private AppSetupPageActivity chooseSite(String siteName) throws InterruptedException {
        AppSetupPageActivity activity = connect("demo", "anna", "anna1234");
        // Runs the UI work posted to the main looper, so listSites is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        BaseSearchSpinner sites = activity.findViewById(R.id.spinner_site);
        // Selects every index whose name matches; with no match nothing is selected and the wait
        // for the save button below never succeeds.
        for (int i = 0; i < activity.listSites.size(); i++) {
            if (activity.listSites.get(i).getSiteName().equals(siteName)) sites.setSelection(i);
        }
        Button save = activity.findViewById(R.id.savesetting);
        // Save becomes enabled only once the chosen site's users and roles have loaded.
        TestHost.waitFor(save::isEnabled);
        assertEquals("Submit", save.getText().toString());   // the app starts on the old layout (resetOldNewConfig)
        return activity;
    }

    private Intent save(AppSetupPageActivity activity) {
        ((BaseSearchSpinner) activity.findViewById(R.id.spinner_client)).setSelection(0);   // AU
        activity.findViewById(R.id.savesetting).performClick();
        // Returns null when the click started no activity, as happens when no region applies.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tenantLoginListsTheSitesItMayView() throws Exception {
        AppSetupPageActivity activity = connect("demo", "anna", "anna1234");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_site_layout).getVisibility());
        List<String> sites = new ArrayList<>();
        for (SiteObject site : activity.listSites) sites.add(site.getSiteCode());
        // Sorted because the order of listSites is not what is tested.
        java.util.Collections.sort(sites);
        assertEquals(List.of("D01", "D02"), sites);
        // The stored database user joins tenant and user with a dot.
        assertEquals("demo.anna", DBAdmin.username);
    }

    @Test
    public void wrongPasswordAsksToCheckTheInfo() throws Exception {
        AppSetupPageActivity activity = connect("demo", "anna", "wrong");
        assertEquals("Check your info", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.bottom_site_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void chosenSiteAndRegionAreSavedAndHomeOpens() throws Exception {
        AppSetupPageActivity activity = chooseSite("Demo Central Kitchen");
        Intent next = save(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PrefManager prefs = PrefManager.getInstance();
        assertEquals("demo.anna", prefs.getUsername());
        assertEquals("anna1234", prefs.getEncryptedPassword());
        assertEquals("D01", prefs.getString("userCode"));
        assertEquals("Anna Berg", prefs.getString("UserSet"));
        // anna at D01 has user id 2 and may verify and sign off, but holds neither the site-admin
        // nor the alarm-acknowledge role.
        assertEquals(2, prefs.getInt("userId"));
        assertTrue(prefs.getBoolean("VerifyPermission") && prefs.getBoolean("SignOffPermission"));
        assertTrue(!prefs.getBoolean("SiteAdminPermission") && !prefs.getBoolean("AlarmAcknowledgePermission"));
        assertEquals("https://au.portal.example/prime/", prefs.getString("mymonikaweblink"));
        assertTrue(prefs.getString("ListaUtenti").contains("Ben Carter") && !prefs.getString("ListaUtenti").contains("Administrator"));
        assertTrue(prefs.getEncryptedString("savedUsers").contains("demo.anna"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().toString().contains("anna1234"));   // the password is kept encrypted only
        assertTrue(!prefs.isFirstTimeLogin());
    }

    @Test
    public void badgePicksTheUserAndKeepsTheSite() throws Exception {
        AppSetupPageActivity activity = chooseSite("Demo Central Kitchen");
        // Ben's badge: rfid 2882400018 = 0xABCDEF12 after the first byte of the tag id.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x12}));
        // The scan fills in ben's user name while the site panel and an enabled save button stay
        // as they were.
        assertEquals("ben", ((EditText) activity.findViewById(R.id.edittext_user)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_site_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.savesetting).isEnabled());
        Intent next = save(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After saving, the identity is ben's (user id 3), and the site is still D01.
        assertEquals(3, PrefManager.getInstance().getInt("userId"));
        assertEquals("Ben Carter", PrefManager.getInstance().getString("UserSet"));
        assertEquals("D01", PrefManager.getInstance().getString("userCode"));
    }

    @Test
    public void noRegionAsksForAClientAndBackReturnsToTheForm() throws Exception {
        AppSetupPageActivity activity = chooseSite("Demo Riverside Cafe");
        // Save is clicked without save(), so no client is selected; for this site that gives the
        // client toast and starts no activity.
        activity.findViewById(R.id.savesetting).performClick();
        assertEquals("please select a client", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Back hides the site panel and the save button and shows the login form again.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_site_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.savesetting).getVisibility());
    }
}
