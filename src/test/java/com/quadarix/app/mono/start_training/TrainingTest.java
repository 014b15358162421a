/*
 * Drives the staff training screens under Robolectric on a tablet configuration against the test
 * host's database. Before each test it signs in at site D01, ticks Staff Training in home screen
 * setup so the tile exists, and resets two topics, TQ16 held by no one and TQ17 held by user 2;
 * after each test it deletes those rows and the extra users again. Each test reaches a screen
 * through openMenu() and open(), toggles rows by clicks with layout() after each, then checks the
 * server with runOutgoing, given the start of the expected outgoing SQL and a query that must
 * become true. Screens read shared state from BaseTaskService's static result sets and from
 * PrefManager values, which the tests both read and set.
 */
package com.quadarix.app.mono.start_training;

import static com.quadarix.app.mono.equipment_management.EquipmentMonitoringTest.layout;
import static com.quadarix.app.mono.equipment_management.EquipmentMonitoringTest.runOutgoing;
import static com.quadarix.app.mono.host.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.HomeScreenTest;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.main_screen_management.MainScreenManagementActivity;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;

/** Staff training against the stub server: test topics TQ16 (held by nobody) and TQ17 (held by Anna Berg, the first user of D01). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HomeScreenTest.TABLET)
public class TrainingTest {

    @Before
    public void ownRows() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        trainingTileOnTheHomeScreen();
        try (Connection c = TestHost.owner("demo")) {
            // Deleting first clears rows left by an interrupted run, which would otherwise make
            // the inserts below fail on duplicates.
            dropOwnRows(c);
            // Topic TQ17 is given to user 2, the site's first user, whom the by-user screens
            // select by default.
            c.createStatement().execute("INSERT INTO qual VALUES ('TQ16', 'Test topic 16'), ('TQ17', 'Test topic 17'); INSERT INTO qual_user (qual, user_id) VALUES ('TQ17', 2)");
        }
    }

    @After
    public void dropOwnRows() throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            dropOwnRows(c);
        }
    }

    private static void dropOwnRows(Connection c) throws Exception {
        // Also removes the FH2 row for user 3 and the users 9001 and 9002 that the case test adds
        // with their permissions.
        c.createStatement().execute("DELETE FROM qual_user WHERE qual IN ('TQ16', 'TQ17') OR (qual = 'FH2' AND user_id = 3); DELETE FROM qual WHERE qual IN ('TQ16', 'TQ17')");
        c.createStatement().execute("DELETE FROM site_permission WHERE user_id IN (9001, 9002); DELETE FROM users WHERE user_id IN (9001, 9002)");
    }

    private static boolean holds(String qual, int userId) throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            java.sql.ResultSet r = c.createStatement().executeQuery("SELECT count(*) FROM qual_user WHERE qual = '" + qual + "' AND user_id = " + userId);
            r.next();
            // True only when exactly one matching row exists.
            return r.getInt(1) == 1;
        }
    }

    /** Staff Training ticked in Home Screen Setup and saved, as a site admin puts it on the home screen. */
    private static void trainingTileOnTheHomeScreen() {
        MainScreenManagementActivity setup = Robolectric.buildActivity(MainScreenManagementActivity.class).setup().get();
        layout(setup);
        RecyclerView entries = setup.findViewById(R.id.recyclerView);
        // Staff Training is the last setup entry; its adapter position is used as a child index,
        // so the earlier layout must have created all rows.
        int at = entries.getAdapter().getItemCount() - 1;
        assertEquals("Staff Training", ((TextView) entries.getChildAt(at).findViewById(R.id.screen_name)).getText().toString());
        entries.getChildAt(at).findViewById(R.id.check_box).performClick();
        setup.findViewById(R.id.save_config).performClick();
        // Saving the setup returns to MainActivity, which confirms the ticked entries were stored.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    /** The home tile: the training caches are reloaded from the server, then the menu opens. */
    private static TrainingEntrancePage openMenu() throws Exception {
        MainActivity home = HomeScreenTest.home();
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // the ticked entries after the first three are in the grid: Staff Training last
        HomeScreenTest.shownTile(home, grid, grid.getAdapter().getItemCount() - 1).performClick();
        // A one-element array lets the lambda hand back the popped intent, as lambdas can only
        // capture effectively final locals; the condition pops and tests in one step.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(TrainingEntrancePage.class.getName(), next[0].getComponent().getClassName());
        // The site's users as the setup screen stores them after the login.
        PrefManager.getInstance().putString("ListaUtenti", new Gson().toJson(BaseTaskService.usersListRS.getItems()));
        return Robolectric.buildActivity(TrainingEntrancePage.class, next[0]).setup().get();
    }

    private static <A extends FragmentActivity> A open(Activity from, int button, Class<A> screen) {
        // Clicks the menu button, asserts the started screen's class, then builds and lays it out
        // from that intent.
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        A a = Robolectric.buildActivity(screen, next).setup().get();
        layout(a);
        return a;
    }

    private static View page(FragmentActivity a, Class<? extends Fragment> kind) {
        // Returns the view of the first attached fragment of the given type, otherwise fails.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (kind.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + kind.getSimpleName());
    }

    /** The row of the page's list whose title shows the text, or null. */
    private static View row(View page, int list, String title) {
        RecyclerView rv = page.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Matches a row by its exact title text; only rows laid out as children are searched.
            if (((TextView) v.findViewById(R.id.item_title)).getText().toString().equals(title)) return v;
        }
        return null;
    }

    private static void click(FragmentActivity a, View v) {
        v.performClick();
        // Re-layout after each click so lists changed by the click show their new rows before the
        // next lookup.
        layout(a);
    }

    @Test
    public void homeTileOpensTheMenuWithTopicsAndUsersLoaded() throws Exception {
        TrainingEntrancePage menu = openMenu();
        // Resets the toast record, so the count below covers only the two taps.
        ShadowToast.reset();
        assertTrue(BaseTaskService.topicsRS.getItems().stream().anyMatch(t -> t.getQual().equals("TQ16")));
        assertTrue(BaseTaskService.userQualificationRS.getItems().stream().anyMatch(q -> q.getQual().equals("TQ17") && q.getId() == 2));
        // With the topic cache emptied, the topic button must refuse to open; the same holds for
        // the users button once that cache is emptied.
        BaseTaskService.topicsRS.clear();
        menu.findViewById(R.id.recordtopic).performClick();
        BaseTaskService.usersListRS.clear();
        menu.findViewById(R.id.recorduser).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No records founds or connectivity issues", ShadowToast.getTextOfLatestToast());
        // One toast per tap and no started activity show both buttons check their cache before
        // opening.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void recordByUserAddsThenDropsATopic() throws Exception {
        TrainingDetail detail = open(openMenu(), R.id.recorduser, TrainingDetail.class);
        // The by-user screen opens on user 2, so its trained tab already lists TQ17.
        assertEquals(2, PrefManager.getInstance().getInt("UserQualId"));   // Anna Berg, the first user
        View untrained = page(detail, UntrainedFragment.class);
        assertTrue(row(page(detail, TrainedFragment.class), R.id.lista_trained, "Test topic 17") != null);
        // Toggle, row, toggle: the second view_info tap saves the ticked row, starting the reload
        // noted below.
        click(detail, untrained.findViewById(R.id.view_info));
        click(detail, row(untrained, R.id.lista_untrained, "Test topic 16"));
        click(detail, untrained.findViewById(R.id.view_info));
        TestHost.settled();   // the reload that Save starts
        runOutgoing("SELECT qual_user_add('TQ16','2');", "SELECT count(*) = 1 FROM qual_user WHERE qual = 'TQ16' AND user_id = 2");
        // The screen's reload, once the server holds the change.
        InvokeActUtil.getInstance().loadFor(detail, InvokeActUtil.DIRECTION.TRAINING_DIR);
        TestHost.settled();
        layout(detail);
        assertNull(row(untrained, R.id.lista_untrained, "Test topic 16"));

        // A fresh menu and screen show TQ16 moved to the trained tab before TQ17 is dropped.
        TrainingDetail again = open(openMenu(), R.id.recorduser, TrainingDetail.class);
        View trained = page(again, TrainedFragment.class);
        assertTrue(row(trained, R.id.lista_trained, "Test topic 16") != null);
        click(again, trained.findViewById(R.id.view_info));
        click(again, row(trained, R.id.lista_trained, "Test topic 17"));
        click(again, trained.findViewById(R.id.view_info));
        TestHost.settled();
        // The expected SQL is only a prefix because the drop call carries a third argument.
        runOutgoing("SELECT qual_user_drop('TQ17','2','", "SELECT count(*) = 0 FROM qual_user WHERE qual = 'TQ17' AND user_id = 2");
        // Dropping TQ17 must leave the earlier TQ16 grant in place.
        assertTrue(holds("TQ16", 2));
    }

    @Test
    public void recordByUserShowsTheChosenOfTwoUsersWhoseNamesDifferInCase() throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            // Two users with full names that differ only in case, with TQ16 held only by 9002.
            c.createStatement().execute("INSERT INTO users (user_id, user_name, full_name) VALUES (9001, 'zed1', 'Zed Test'), (9002, 'zed2', 'zed test');"
                    + " INSERT INTO site_permission VALUES (9001, 'D01', 'V'), (9002, 'D01', 'V'); INSERT INTO qual_user (qual, user_id) VALUES ('TQ16', 9002)");
        }
        TrainingDetail detail = open(openMenu(), R.id.recorduser, TrainingDetail.class);
        // Choosing the lower-case name must select 9002 and show its topic, not the other user's
        // empty list.
        com.quadarix.app.mono.upgrade_ble_work.Ble.choose(detail.findViewById(R.id.spinner3), "zed test");
        layout(detail);
        assertEquals(9002, PrefManager.getInstance().getInt("UserQualId"));
        assertTrue(row(page(detail, TrainedFragment.class), R.id.lista_trained, "Test topic 16") != null);
    }

    @Test
    public void recordByTopicAddsTheTickedUsers() throws Exception {
        TrainingbyTopics topics = open(openMenu(), R.id.recordtopic, TrainingbyTopics.class);
        String first = BaseTaskService.topicsRS.getItems().get(0).getQual();
        String label = BaseTaskService.topicsRS.getItems().get(0).getLabel();
        // The by-topic screen opens on the first cached topic and stores that topic's label under
        // UserTops.
        assertEquals(label, PrefManager.getInstance().getString("UserTops"));
        View trained = page(topics, TrainedTpoicFragment.class);
        View untrained = page(topics, UntrainedbyTopicsFragment.class);
        for (com.quadarix.app.mono.start_training.UserQualify q : BaseTaskService.userQualificationRS.getItems()) {
            // Every cached holder of that topic must be listed on the trained tab by full name.
            if (q.getQual().equals(first)) assertTrue(q.getUserName(), row(trained, R.id.lista_trained, q.getFullName()) != null);
        }
        View nobody = null;
        String who = null;
        RecyclerView rv = untrained.findViewById(R.id.lista_untrained);
        // The loop stops after the first child, because nobody is set on the first pass.
        for (int i = 0; i < rv.getChildCount() && nobody == null; i++) {
            nobody = rv.getChildAt(i);
            who = ((TextView) nobody.findViewById(R.id.item_title)).getText().toString();
        }
        assertTrue("someone lacks " + first, nobody != null);
        final String name = who;
        // The user's id is found by matching the row title to the cached users' names.
        int id = BaseTaskService.usersListRS.getItems().stream().filter(u -> u.getName().equals(name)).findFirst().get().getId();
        click(topics, untrained.findViewById(R.id.view_info));
        click(topics, row(untrained, R.id.lista_untrained, name));
        click(topics, untrained.findViewById(R.id.view_info));
        // Saving on this screen finishes it.
        assertTrue(topics.isFinishing());
        try {
            runOutgoing("SELECT qual_user_add('" + first + "','" + id + "');", "SELECT count(*) = 1 FROM qual_user WHERE qual = '" + first + "' AND user_id = " + id);
        } finally {
            try (Connection c = TestHost.owner("demo")) {
                c.createStatement().execute("DELETE FROM qual_user WHERE qual = '" + first + "' AND user_id = " + id);
            }
        }
    }

    @Test
    public void manageByUserAddsAndDropsFromTheAllTab() throws Exception {
        ManageByUserTab manage = open(openMenu(), R.id.manageuser, ManageByUserTab.class);
        assertEquals(2, PrefManager.getInstance().getInt("UserQualId"));
        View all = page(manage, UntrainedbyUserAllFragment.class);
        View tq16 = row(all, R.id.lista_untrained, "Test topic 16");
        View tq17 = row(all, R.id.lista_untrained, "Test topic 17");
        // The all tab ticks the topics user 2 holds: TQ17 checked, TQ16 not.
        assertFalse(((CheckBox) tq16.findViewById(R.id.item_icon)).isChecked());
        assertTrue(((CheckBox) tq17.findViewById(R.id.item_icon)).isChecked());
        assertTrue(row(page(manage, UntrainedManagebyUser.class), R.id.lista_untrained, "Test topic 16") != null);
        // Clicking both rows flips their ticks, so saving must add TQ16 and drop TQ17 in one go.
        click(manage, tq16);
        click(manage, tq17);
        click(manage, all.findViewById(R.id.view_info));
        runOutgoing("SELECT qual_user_drop('TQ17','2','", "SELECT NOT EXISTS (SELECT 1 FROM qual_user WHERE qual = 'TQ17' AND user_id = 2) AND EXISTS (SELECT 1 FROM qual_user WHERE qual = 'TQ16' AND user_id = 2)");
    }

    @Test
    public void manageByTopicAddsAndDropsFromTheAllTab() throws Exception {
        ManagebyTopicTab manage = open(openMenu(), R.id.managetopic, ManagebyTopicTab.class);
        Spinner spinner = manage.findViewById(R.id.spinner3);
        // Selects TQ17 by its code among the spinner's topic objects.
        for (int i = 0; i < spinner.getCount(); i++) if (((TopicsObject) spinner.getItemAtPosition(i)).getQual().equals("TQ17")) spinner.setSelection(i);
        layout(manage);
        // Here UserTops holds the topic code, not the label stored by the record-by-topic screen.
        assertEquals("TQ17", PrefManager.getInstance().getString("UserTops"));
        View all = page(manage, UntrainedbyTopicAllFragment.class);
        View anna = row(all, R.id.lista_untrained, "Anna Berg");
        View ben = row(all, R.id.lista_untrained, "Ben Carter");
        // The first user's row is ticked because user 2 holds TQ17; the second user's is not.
        assertTrue(((CheckBox) anna.findViewById(R.id.item_icon)).isChecked());
        assertFalse(((CheckBox) ben.findViewById(R.id.item_icon)).isChecked());
        click(manage, anna);
        click(manage, ben);
        click(manage, all.findViewById(R.id.view_info));
        // Saving after flipping both rows must drop TQ17 from user 2 and add it for user 3.
        runOutgoing("SELECT qual_user_add('TQ17','3');", "SELECT NOT EXISTS (SELECT 1 FROM qual_user WHERE qual = 'TQ17' AND user_id = 2) AND EXISTS (SELECT 1 FROM qual_user WHERE qual = 'TQ17' AND user_id = 3)");
    }
}
