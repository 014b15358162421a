package com.quadarix.app.mono.host;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStoreStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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

    /** The IP address and port that the server setup screens store; installs the key store stand-in and reopens the encrypted prefs with it. */
    public static Context serverSettings() {
        Context app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        PrefManager.getInstance().init(app);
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
            DBAdmin.username = ur.getString(3);
            DBAdmin.password = password;
            prefs.putString("passwordusername", password);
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
