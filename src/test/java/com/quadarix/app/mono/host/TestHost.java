package com.quadarix.app.mono.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.main.models.SavedUserList;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.CustomDialog;
import com.quadarix.app.mono.utils.CustomThread;

import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStoreStandIn;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The host's part for the tests: the app's server settings pointing at the stub server (stubs/db), the
 * prefs that the setup screen (AppSetupPageActivity.saveCredentialsAndOpenMain) leaves after a login,
 * and a connection for a test to insert what it needs and to read what the app stored.
 */
public final class TestHost {
    public static final String IP = System.getProperty("monika.ip", "127.0.0.1");
    public static final String PORT = System.getProperty("monika.port", "55432");

    private TestHost() {
    }

    /** Lets the main looper run, as a device would, until done holds (background work the screens start); fails when it has not held in thirty seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); ) {
            if (System.nanoTime() > end) throw new AssertionError("waited thirty seconds for what the screen loads");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits as a user does once a screen has opened, resumed, taken a scan or a tap: until the background load that the
     * screens start through CustomThread (InvokeActUtil's reloads and syncs) has ended, and the main looper
     * has run what that load posted.
     */
    public static void settled() throws InterruptedException {
        waitFor(() -> {
            boolean ended = workerEnded();
            shadowOf(Looper.getMainLooper()).idle();
            return ended && workerEnded();
        });
    }

    private static boolean workerEnded() {
        try {
            Field worker = CustomThread.class.getDeclaredField("thread");
            worker.setAccessible(true);
            Thread thread = (Thread) worker.get(CustomThread.getInstance());
            return thread == null || !thread.isAlive();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The IP address and port that the server setup screens store; installs the key store stand-in and reopens the encrypted prefs with it. */
    public static Context serverSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // No background load of an earlier test is left running, as in a fresh process.
        try {
            waitFor(TestHost::workerEnded);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        AndroidKeyStoreStandIn.install();
        PrefManager.getInstance().init(app);
        // Robolectric gives each test its own storage folders, while FileProvider keeps the roots it read first.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app's popup is a singleton: no popup of an earlier test is left showing, as in a fresh process.
        CustomDialog.getInstance().releaseDialog();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IPAddress", IP).putString("Port", PORT).commit();
        return app;
    }

    /** The prefs the setup screen writes once tenant, user, password and site are chosen, read from the stub server as it reads them. */
    public static void signedIn(String tenant, String user, String password, String siteCode) throws SQLException {
        serverSettings();
        PrefManager prefs = PrefManager.getInstance();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + IP + ":" + PORT + "/monika2x", tenant + "." + user, password)) {
            c.createStatement().execute("SELECT tenant_go('" + tenant + "')");
            PreparedStatement u = c.prepareStatement("SELECT full_name, user_id, user_name, is_admin FROM user_v WHERE user_name_ex = ?");
            u.setString(1, user);
            ResultSet ur = u.executeQuery();
            ur.next();
            PreparedStatement s = c.prepareStatement("SELECT name, time_zone_name, logo FROM site_v WHERE site_code = ?");
            s.setString(1, siteCode);
            ResultSet sr = s.executeQuery();
            sr.next();
            int userId = ur.getInt(2);
            String[][] roles = {{"task_verifier", "VerifyPermission"}, {"activity_signer", "SignOffPermission"}, {"site_admin", "SiteAdminPermission"},
                    {"alarm_actioner", "AlarmActionPermission"}, {"alarm_acker", "AlarmAcknowledgePermission"}};
            for (String[] role : roles) {
                PreparedStatement r = c.prepareStatement("SELECT user_has_role(?, ?, ?)");
                r.setInt(1, userId);
                r.setString(2, role[0]);
                r.setString(3, siteCode);
                ResultSet rr = r.executeQuery();
                rr.next();
                prefs.putBoolean(role[1], rr.getBoolean(1));
            }
            // The site list (Q1) and the site's user list (Q4) as the setup screen stores them, with the chosen entries.
            PreparedStatement q1 = c.prepareStatement("SELECT u.site_code, u.name, u.time_zone_name, u.logo FROM site_v u, site_permission_v v WHERE v.user_name = ? AND v.permission_code = 'V' AND u.site_code = v.site_code");
            q1.setString(1, tenant + "." + user);
            ArrayList<SiteObject> sites = new ArrayList<>();
            for (ResultSet r = q1.executeQuery(); r.next(); ) {
                if (r.getString(1).equals(siteCode)) prefs.putInt("IndexSite", sites.size());
                sites.add(new SiteObject(r.getString(1), r.getString(2), r.getString(3), r.getString(4)));
            }
            PreparedStatement q4 = c.prepareStatement("SELECT DISTINCT ON (u.full_name) u.full_name, u.user_id, u.user_name, u.rfid, u.pin, u.updated_dtm FROM user_v u, site_permission_v p WHERE p.site_code = ? AND p.user_id = u.user_id AND u.full_name <> 'Administrator' AND u.full_name <> 'Sys / Administrator' ORDER BY u.full_name");
            q4.setString(1, siteCode);
            ArrayList<UserObject> users = new ArrayList<>();
            for (ResultSet r = q4.executeQuery(); r.next(); ) {
                if (r.getInt(2) == userId) prefs.putInt("IndexUser", users.size());
                users.add(new UserObject(r.getString(1), r.getInt(2), false, "", r.getString(3), r.getString(4), r.getInt(5), r.getString(6)));
            }
            prefs.putString("ListaSiti", new Gson().toJson(sites));
            prefs.putString("ListaUtenti", new Gson().toJson(users));
            SavedUserList saved = new SavedUserList(user, password, ur.getString(1), ur.getString(3),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), userId, prefs.getInt("IndexUser"), ur.getBoolean(4), sites);
            prefs.setEncryptedString("savedUsers", new Gson().toJson(List.of(saved)));
            DBAdmin.username = ur.getString(3);
            DBAdmin.password = password;
            prefs.setEncryptedString("passwordusername", password);
            prefs.setEncryptedString("password-" + ur.getString(3), password);
            prefs.putString("username", ur.getString(3));
            prefs.putString("SingleUserName", user);
            prefs.putString("TenantName", tenant);
            prefs.putString("Tenants", tenant);
            prefs.putString("UserSet", ur.getString(1));
            prefs.putBoolean("UserAdmin", ur.getBoolean(4));
            prefs.putInt("userId", userId);
            prefs.putString("initialUserCode", siteCode);
            prefs.putString("SiteSet", sr.getString(1));
            prefs.putString("userCode", siteCode);
            prefs.putString("SchemaExtend", tenant);
            prefs.putString("SchemaName", tenant);
            prefs.putString("LogoSite", sr.getString(3));
            prefs.putString("TimeZoneName", sr.getString(2));
            prefs.putString("FirstTimeLogin", "true");
            prefs.putLong("TimerLogout", 1000L * 3600L);
        }
    }

    /** The stub server as its owner, with the tenant's schema on the search path: for a test's own rows and for reading what the app stored. */
    public static Connection owner(String tenant) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:postgresql://" + IP + ":" + PORT + "/monika2x", "postgres", "postgres");
        c.createStatement().execute("SET search_path = " + tenant + ", public");
        return c;
    }
}
