package com.quadarix.app.mono.todays_checks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.DbSetTenant;
import com.quadarix.app.mono.db.dbstore.ObjectResultSet;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

/** A site of its own on the stub server (tenant demo) with a user of its own with the areas, tasks and schedules a test needs. */
final class Today {
    static int next = (int) (System.nanoTime() % 100000) * 10;
    final String site = "T" + Integer.toString(next++, 36).toUpperCase();
    final String user = "u" + site.toLowerCase();
    final int userId = next++;
    final Connection db;

    /** The site, and a user of its own who may view it and verify its tasks. */
    Today() throws SQLException {
        db = TestHost.owner("demo");
        sql("INSERT INTO site VALUES (?, ?, 'UTC', '')", site, "Test " + site);
        sql("INSERT INTO users (user_id, user_name, full_name) VALUES (?, ?, ?)", userId, user, "Tester " + site);
        db.createStatement().execute("CREATE ROLE \"demo." + user + "\" LOGIN PASSWORD 'test1234' IN ROLE demo_users");
        sql("INSERT INTO site_permission VALUES (?, ?, 'V')", userId, site);
        sql("INSERT INTO user_role VALUES (?, ?, 'task_verifier')", userId, site);
    }

    Today area(String code, String name) throws SQLException {
        sql("INSERT INTO area (site_code, area_code, name) VALUES (?, ?, ?)", site, code, name);
        return this;
    }

    /** A task of the given type in the procedure (created once), scheduled in the area from minutesAgo, open for window minutes. */
    int task(String area, String procedure, String description, String type, int minutesAgo, int window) throws SQLException {
        int id = next++;
        sql("INSERT INTO procedure VALUES (?, ?, NULL) ON CONFLICT DO NOTHING", procedure, procedure);
        sql("INSERT INTO task (task_id, procedure_code, task_description, task_type_code, instructions, outcome_positive_label, outcome_negative_label, inspection_type_code)"
                + " VALUES (?, ?, ?, ?, 'Do it', 'Yes', 'No', 'V')", id, procedure, description, type);
        sql("INSERT INTO task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes) VALUES (?, ?, ?, 1, now() - make_interval(mins => ?), ?)",
                site, area, id, minutesAgo, window);
        return id;
    }

    /** The task's first occurrence performed at the site, as task_submit_work stores it. */
    void performed(int taskId) throws SQLException {
        sql("INSERT INTO task_work (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, success, user_id)"
                + " SELECT task_id, site_code, area_code, task_schedule_no, start_dtm, now(), true, 3 FROM task_schedule WHERE task_id = ?", taskId);
    }

    /** The task's occurrence in today's cache: the one open now, if any. */
    static TaskAndInstructionObject cached(int taskId) {
        TaskAndInstructionObject found = null;
        for (TaskAndInstructionObject o : BaseTaskService.taskOccurrencePrimeRS.list())
            if (o.getTaskId() == taskId && (found == null || o.isWithinTaskWindow())) found = o;
        return found;
    }

    /** Runs the statements the screens handed to OutgoingService, as the system starts the service. */
    static int sendOutgoing() {
        int n = 0;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!OutgoingService.class.getName().equals(i.getComponent().getClassName())) continue;
            Robolectric.buildIntentService(OutgoingService.class, i).create().startCommand(0, ++n);
        }
        return n;
    }

    void sql(String sql, Object... args) throws SQLException {
        PreparedStatement s = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
        s.execute();
    }

    String value(String sql, Object... args) throws SQLException {
        PreparedStatement s = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
        ResultSet r = s.executeQuery();
        return r.next() ? r.getString(1) : null;
    }

    /** Signs the site's user in and fills the caches the home screen's sync leaves. */
    Today signIn() throws SQLException {
        TestHost.signedIn("demo", user, "test1234", site);
        try (Connection c = DbConnectionFactory.openConnectionFromPreferences()) {
            DbSetTenant.setTenant(c);
            for (ObjectResultSet<?> rs : new ObjectResultSet<?>[]{BaseTaskService.procedureRS, BaseTaskService.taskActionRS, BaseTaskService.rangeRS, BaseTaskService.productAll}) {
                rs.invalidate();
                rs.load(c);
            }
            BaseTaskService.taskOccurrencePrimeRS.loadByUserCode(c, site);
            BaseTaskService.areaPrimeRS.loadByUserCode(c, site);
            BaseTaskService.areaTagRS.loadByUserCode(c, site);
            BaseTaskService.handprobeReadingRS.loadByUserCode(c, site);
            BaseTaskService.purchaseOrderProductRS.loadByUserCode(c, site);
            BaseTaskService.handprobeRS.loadByUserCode(c, site);
            BaseTaskService.handprobeNonContactRS.loadByUserCode(c, site);
        }
        return this;
    }

    /** Waits until the query gives the expected value, as the work the app started in the background stores it, and checks it. */
    void await(String expected, String sql, Object... args) throws InterruptedException, SQLException {
        until(() -> {
            try {
                return expected.equals(value(sql, args));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
        org.junit.Assert.assertEquals(expected, value(sql, args));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        TestHost.waitFor(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out as the screen would and taps the row. */
    static void tapRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
