package com.quadarix.app.mono.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The host's part for the test run (surefire listener): each test class starts from the stub server's seed
 * rows. The first class keeps the database that stubs/db/start.sh loaded as the template monika2x_seed;
 * every later class gets monika2x made again from it, so no class sees another's rows.
 */
public class StubServerReset extends RunListener {
    private String lastClass;

    @Override
    public void testStarted(Description description) throws SQLException {
        String cls = description.getClassName();
        if (cls.equals(lastClass)) return;
        lastClass = cls;
        Properties login = new Properties();
        login.setProperty("user", "postgres");
        login.setProperty("password", "postgres");
        try (Connection c = new org.postgresql.Driver().connect("jdbc:postgresql://" + TestHost.IP + ":" + TestHost.PORT + "/postgres", login);
             Statement st = c.createStatement()) {
            boolean seeded = st.executeQuery("SELECT 1 FROM pg_database WHERE datname = 'monika2x_seed'").next();
            if (!seeded) {
                st.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = 'monika2x' AND pid <> pg_backend_pid()");
                for (int i = 0; ; i++) {
                    try {
                        st.execute("CREATE DATABASE monika2x_seed TEMPLATE monika2x");
                        break;
                    } catch (SQLException stillInUse) {
                        if (i == 50) throw stillInUse;
                        try { Thread.sleep(100); } catch (InterruptedException e) { throw stillInUse; }
                    }
                }
            } else {
                st.execute("DROP DATABASE IF EXISTS monika2x WITH (FORCE)");
                st.execute("CREATE DATABASE monika2x TEMPLATE monika2x_seed");
            }
        }
    }
}
