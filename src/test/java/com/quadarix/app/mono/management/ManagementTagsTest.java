/*
 * Exercises the management menu's tag screens end to end against the stub server's database. Most
 * tests first create their own site, user and areas through an owner connection, so their rows
 * never touch seeded data. Each test then drives the Robolectric screens by choosing an area,
 * delivering a fake NFC discovery intent and clicking a button. Whatever the screen hands to
 * OutgoingService is run through runOutgoing, and the resulting rows are read back with one. The
 * area list shown in the spinner is the static BaseTaskService.areaPrimeRS, which every screen and
 * test in the process shares.
 */
package com.quadarix.app.mono.management;

import static com.quadarix.app.mono.host.TestHost.settled;
import static com.quadarix.app.mono.host.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.add_tag.ui.AddAreaTagActivity;
import com.quadarix.app.mono.management.add_tag.ui.AddTagEntranceActivity;
import com.quadarix.app.mono.management.add_tag.ui.AddUserTagActivity;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

/** Management menu and the tag screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ManagementTagsTest {


    /** Chooses the area in the screen's spinner once the screen shows the reloaded areas (the load runs in the background). */
    static void chooseArea(BaseSearchSpinner spinner, String area) throws InterruptedException {
        // The condition does the selecting itself and is evaluated again while waiting, so areas
        // that arrive later from the background reload are still picked up. It only holds once the
        // spinner's first selected entry is named with a trailing " " plus the area code, which
        // matches the "name code" form that newArea stores.
        waitFor(() -> {
            for (int i = 0; i < BaseTaskService.areaPrimeRS.getList().size(); i++) {
                if (BaseTaskService.areaPrimeRS.getList().get(i).getAreaCode().equals(area)) spinner.setSelection(i);
            }
            // The isEmpty check comes first because get(0) on an empty selection would throw
            // instead of letting the wait go on.
            return !spinner.getSelectedData().isEmpty() && spinner.getSelectedData().get(0).getName().endsWith(" " + area);
        });
        assertTrue(spinner.getSelectedData().get(0).getName().endsWith(" " + area));
    }

    /** Runs the statement that a screen handed to OutgoingService, as the system would start it. */
    static void runOutgoing(Activity from) {
        // This takes the next service start recorded by the activity's shadow and removes it from
        // the queue. It is null when the screen started no service, and the assert turns that into
        // a clear failure instead of a NullPointerException.
        Intent sent = shadowOf(from).getNextStartedService();
        assertNotNull(sent);
        assertEquals(OutgoingService.class.getName(), sent.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the IntentService is built with
        // the exact intent the screen sent and handled synchronously. The database write has
        // therefore finished when this returns.
        Robolectric.buildIntentService(OutgoingService.class, sent).create().handleIntent();
    }

    /** The screen that the management menu's entry at that position starts. */
    static Intent menuEntry(int position) {
        // A new menu activity is built for each call, so nothing is carried over between lookups.
        // Position 0 leads to AddTagEntranceActivity in the menu test, and the sound settings
        // tests use position 3.
        TrainingAssistance menu = Robolectric.buildActivity(TrainingAssistance.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.management_list)).performItemClick(position);
        // Returns null if the click started no activity.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Builds the intent that an NFC tag discovery delivers, with the id as its raw bytes. The
     * tests pass a leading 0x04 followed by the bytes whose big-endian value they expect to see,
     * so 04 01 02 03 is expected as 66051.
     */
    static Intent tag(byte... id) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    static String unique(String prefix) {
        // The remainder is below 10^9 and is written in base 36, so a non-negative value adds at
        // most six characters: 999999999 becomes "GJDGXR". This keeps site and area codes short
        // while separating runs.
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36).toUpperCase();
    }

    /**
     * Signs in, as the setup screen leaves it, a fresh user of demo (login role demo.&lt;name&gt;,
     * password "pw") at a fresh site that only this user may view, with the roles given there:
     * a test's rows touch no seed site or user. Returns the site code.
     */
    static String signedInAtNewSite(String fullName, String... roles) throws Exception {
        // The user name is lowercased because it appears both in the quoted role name
        // "demo.<name>" and in users.user_name, and the two must stay identical.
        String site = unique("S"), user = unique("u").toLowerCase();
        try (Connection c = TestHost.owner("demo")) {
            c.createStatement().execute("CREATE ROLE \"demo." + user + "\" LOGIN PASSWORD 'pw' IN ROLE demo_users");
            c.createStatement().execute("INSERT INTO site VALUES ('" + site + "', 'Site " + site + "', 'Europe/London', '')");
            // The new user_id is max + 1, so at least one row must already exist in users; over an
            // empty table max returns NULL.
            c.createStatement().execute("INSERT INTO users (user_id, user_name, full_name) VALUES ((SELECT max(user_id) + 1 FROM users), '" + user + "', '" + fullName + "')");
            // 'V' permission at the new site only, as the javadoc describes. One user_role row is
            // added per role passed in, and none when roles is empty.
            c.createStatement().execute("INSERT INTO site_permission SELECT user_id, '" + site + "', 'V' FROM users WHERE user_name = '" + user + "'");
            for (String role : roles) {
                c.createStatement().execute("INSERT INTO user_role SELECT user_id, '" + site + "', '" + role + "' FROM users WHERE user_name = '" + user + "'");
            }
        }
        // The sign-in happens after the connection has closed, so the role, site and permissions
        // are committed before the app logs in.
        TestHost.signedIn("demo", user, "pw", site);
        return site;
    }

    /** A fresh area of the site for one test. */
    static String newArea(Connection c, String site, String name) throws Exception {
        String code = unique("T");
        // Only the site code is concatenated into the SQL; the generated code and the name are
        // bound as parameters.
        PreparedStatement p = c.prepareStatement("INSERT INTO area (site_code, area_code, name) VALUES ('" + site + "', ?, ?)");
        p.setString(1, code);
        // The stored name ends with " " plus the code, which is the suffix chooseArea waits for.
        p.setString(2, name + " " + code);
        p.execute();
        return code;
    }

    /**
     * Binds every argument as a string, in order, to parameters 1..n. It returns column 1 of the
     * first row, or null when the query finds no rows.
     */
    static String one(Connection c, String sql, String... args) throws Exception {
        PreparedStatement p = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) p.setString(i + 1, args[i]);
        ResultSet r = p.executeQuery();
        return r.next() ? r.getString(1) : null;
    }

    @Test
    public void managementMenuOpensAddTagsAndTheAreaTagScreen() throws Exception {
        // Uses the seeded site D01 and the user carla instead of a fresh site, because this test
        // only checks navigation.
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        // the home screen's Management tile (carla is a site admin at D01)
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity stands in for the home screen, so the started intent can be read from
        // its shadow.
        AdapterClick.handleItemClick(new ScreenManagementModel("Management", true, 0, 0), home);
        org.robolectric.shadows.ShadowActivity.IntentForResult menu = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TrainingAssistance.class.getName(), menu.intent.getComponent().getClassName());
        // The menu is started for a result with request code 31.
        assertEquals(31, menu.requestCode);
        Intent next = menuEntry(0);
        assertEquals(AddTagEntranceActivity.class.getName(), next.getComponent().getClassName());

        try (Connection c = TestHost.owner("demo")) {
            // Fills the shared static area list for D01 before the entrance screen is built, so
            // the list is populated when onClickAreaTags runs.
            BaseTaskService.areaPrimeRS.loadByUserCode(c, "D01");
        }
        AddTagEntranceActivity entrance = Robolectric.buildActivity(AddTagEntranceActivity.class, next).setup().get();
        entrance.onClickAreaTags(null);
        assertEquals(AddAreaTagActivity.class.getName(), shadowOf(entrance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedTagIsAddedToTheChosenAreaThenModifiedAndItsRfidSet() throws Exception {
        String site = signedInAtNewSite("Tag Keeper", "site_admin");
        String area;
        try (Connection c = TestHost.owner("demo")) {
            // A second area at the same site ensures the spinner holds more than one entry, so
            // chooseArea has to pick the right one.
            newArea(c, site, "Bar");
            area = newArea(c, site, "Cold room");
        }
        ActivityController<AddAreaTagActivity> controller = Robolectric.buildActivity(AddAreaTagActivity.class).setup();
        AddAreaTagActivity screen = controller.get();
        // Lets the screen's background area load finish before the spinner is searched.
        settled();
        BaseSearchSpinner spinner = screen.findViewById(R.id.spinner);
        chooseArea(spinner, area);

        controller.newIntent(tag((byte) 0x04, (byte) 0x01, (byte) 0x02, (byte) 0x03));
        settled();
        // The id field shows the bytes after 0x04 read as one number: 0x010203 = 65536 + 512 + 3 =
        // 66051.
        assertEquals("66051", ((EditText) screen.findViewById(R.id.nfc_add)).getText().toString());
        ((EditText) screen.findViewById(R.id.tag_name_add)).setText("Freezer door");
        ((EditText) screen.findViewById(R.id.tag_code_add)).setText("F1");
        screen.findViewById(R.id.add_rfid_btn).performClick();
        // The add button hands its statement to OutgoingService, and the row exists only after
        // runOutgoing executes it.
        runOutgoing(screen);
        assertTrue(screen.isFinishing());
        try (Connection c = TestHost.owner("demo")) {
            assertEquals("Freezer door|66051", one(c, "SELECT name || '|' || rfid FROM area_tag WHERE area_code = ? AND area_tag_code = 'F1'", area));
        }

        // the tag now stands in the area: the same code modifies it
        controller = Robolectric.buildActivity(AddAreaTagActivity.class).setup();
        screen = controller.get();
        settled();
        chooseArea(screen.findViewById(R.id.spinner), area);
        // A tag code that already exists in the area updates the same area_tag row. The new id 04
        // 00 01 00 gives 0x000100 = 256.
        controller.newIntent(tag((byte) 0x04, (byte) 0x00, (byte) 0x01, (byte) 0x00));
        settled();
        ((EditText) screen.findViewById(R.id.tag_name_add)).setText("Freezer door left");
        ((EditText) screen.findViewById(R.id.tag_code_add)).setText("F1");
        screen.findViewById(R.id.add_rfid_btn).performClick();
        runOutgoing(screen);
        try (Connection c = TestHost.owner("demo")) {
            assertEquals("Freezer door left|256", one(c, "SELECT name || '|' || rfid FROM area_tag WHERE area_code = ? AND area_tag_code = 'F1'", area));
        }

        // Set Tag RFID writes the scanned id straight to the server
        controller = Robolectric.buildActivity(AddAreaTagActivity.class).setup();
        AddAreaTagActivity third = controller.get();
        settled();
        chooseArea(third.findViewById(R.id.spinner), area);
        // Bytes 00 00 07 give an rfid of 7.
        controller.newIntent(tag((byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x07));
        settled();
        ((EditText) third.findViewById(R.id.tag_code_add)).setText("F1");
        third.findViewById(R.id.set_rfid_btn).performClick();
        // This button writes without going through OutgoingService, so the test waits for the
        // screen to finish instead of running a queued service.
        waitFor(third::isFinishing);
        assertEquals("Tag Added", ShadowToast.getTextOfLatestToast());
        try (Connection c = TestHost.owner("demo")) {
            assertEquals("7", one(c, "SELECT rfid FROM area_tag WHERE area_code = ? AND area_tag_code = 'F1'", area));
        }
    }

    @Test
    public void areaTagRules() throws Exception {
        String site = signedInAtNewSite("Tag Keeper", "site_admin");
        String area;
        try (Connection c = TestHost.owner("demo")) {
            area = newArea(c, site, "Full room");
            // Ten tags, X0 to X9, with rfids 9000 to 9009, bring the area to its limit before the
            // screen opens.
            for (int i = 0; i < 10; i++) {
                c.createStatement().execute("INSERT INTO area_tag (site_code, area_code, area_tag_code, name, rfid) VALUES ('" + site + "', '" + area + "', 'X" + i + "', 'x', " + (9000 + i) + ")");
            }
        }
        ActivityController<AddAreaTagActivity> controller = Robolectric.buildActivity(AddAreaTagActivity.class).setup();
        AddAreaTagActivity screen = controller.get();
        settled();
        chooseArea(screen.findViewById(R.id.spinner), area);

        screen.findViewById(R.id.add_rfid_btn).performClick();
        assertEquals("You need to fill all the fields", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.nfc_add)).setText("9003");
        ((EditText) screen.findViewById(R.id.tag_name_add)).setText("n");
        ((EditText) screen.findViewById(R.id.tag_code_add)).setText("NEW");
        screen.findViewById(R.id.add_rfid_btn).performClick();
        // With every field filled and the existing rfid 9003, the duplicate message appears and
        // not the limit message, so the duplicate check runs first.
        assertEquals("Tag already exist", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.nfc_add)).setText("123");
        screen.findViewById(R.id.add_rfid_btn).performClick();
        // A new rfid, 123, then reaches the ten-tag limit.
        assertEquals("You reach the limit of 10 tags for this area", ShadowToast.getTextOfLatestToast());
        // Every attempt was refused, so no statement was queued for OutgoingService.
        assertEquals(null, shadowOf(screen).getNextStartedService());
    }

    @Test
    public void scannedTagIsGivenToAUserWithoutOne() throws Exception {
        String site = signedInAtNewSite("Tag Keeper", "site_admin");
        // This second user gets a site_permission row but no rfid, so it should appear among the
        // users without a tag.
        String user = unique("n").toLowerCase();
        try (Connection c = TestHost.owner("demo")) {
            PreparedStatement p = c.prepareStatement("INSERT INTO users (user_id, user_name, full_name) VALUES ((SELECT max(user_id) + 1 FROM users), ?, ?)");
            p.setString(1, user);
            p.setString(2, "Aaa " + user);
            p.execute();
            c.createStatement().execute("INSERT INTO site_permission SELECT user_id, '" + site + "', 'V' FROM users WHERE user_name = '" + user + "'");
        }
        AddTagEntranceActivity entrance = Robolectric.buildActivity(AddTagEntranceActivity.class).setup().get();
        entrance.onClickUserTags(null);
        // The next screen starts only after a background step, so the test waits until a started
        // activity shows up before taking it.
        waitFor(() -> shadowOf(entrance).peekNextStartedActivity() != null);
        Intent next = shadowOf(entrance).getNextStartedActivity();
        assertEquals(AddUserTagActivity.class.getName(), next.getComponent().getClassName());
        // The entrance screen puts the users without a tag into the UsersNotRfid preference, and
        // the new user's full name must be among them.
        assertTrue(PrefManager.getInstance().getString("UsersNotRfid", "").contains("Aaa " + user));

        ActivityController<AddUserTagActivity> controller = Robolectric.buildActivity(AddUserTagActivity.class, next).setup();
        AddUserTagActivity screen = controller.get();
        BaseSearchSpinner spinner = screen.findViewById(R.id.spinner);
        // Steps the selection forward from 0 until the first selected entry carries the new user's
        // full name. There is no upper bound, so the name must be present in the list.
        for (int i = 0; !spinner.getSelectedData().get(0).getName().equals("Aaa " + user); i++) spinner.setSelection(i);
        controller.newIntent(tag((byte) 0x04, (byte) 0x0A, (byte) 0x0B));
        screen.onClickAddTag(screen.findViewById(R.id.nfc_add));
        // The "Tag Added" toast is already shown before the queued statement has run.
        assertEquals("Tag Added", ShadowToast.getTextOfLatestToast());
        runOutgoing(screen);
        try (Connection c = TestHost.owner("demo")) {
            // The id 04 0A 0B is expected as 0x0A0B = 2571.
            assertEquals(String.valueOf(0x0A0B), one(c, "SELECT rfid FROM users WHERE user_name = ?", user));
        }
    }
}
