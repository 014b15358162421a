/*
 * Tests two paths of the connection factory. The first opens a connection only from what sign-in
 * left in the preferences and the encrypted store, then checks the database user and a view row.
 * The second points the factory at a local socket that accepts the connection but never replies,
 * and requires an SQLException well within the test timeout.
 */
package com.quadarix.app.mono.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The connection every background sync opens: the prefs the setup left, the password from the encrypted store. */
@RunWith(RobolectricTestRunner.class)
public class DbConnectionFactoryTest {

    @Test
    public void backgroundConnectionUsesTheStoredLoginAndTenant() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        PrefManager.getInstance().init(RuntimeEnvironment.getApplication());   // the stores as the next start opens them
        assertEquals("anna1234", PrefManager.getInstance().getEncryptedString("password-demo.anna"));
        try (Connection c = DbConnectionFactory.openConnectionFromPreferences()) {
            // This query checks the login role that the stored preferences produced and that the
            // tenant's user_v view answers for it.
            ResultSet r = c.createStatement().executeQuery("SELECT current_user, full_name FROM user_v WHERE user_id = 2");
            // The result of next() is not checked; if no row came back, the getString call throws
            // and the test still fails.
            r.next();
            assertEquals("demo.anna", r.getString(1));
            assertEquals("Anna Berg", r.getString(2));
        }
    }

    @Test(timeout = 20000)
    public void aServerThatDoesNotAnswerFailsInSeconds() throws Exception {
        // Port 0 lets the system pick a free port, and the handler then holds the accepted
        // connection silent for a minute, so the TCP connect succeeds while every later reply is
        // withheld.
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread accept = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    Thread.sleep(60000);
                } catch (Exception ignored) {
                }
            });
            // As a daemon thread, the sleeping acceptor cannot keep the JVM running after the test
            // ends, because closing the server socket does not interrupt its sleep.
            accept.setDaemon(true);
            accept.start();
            long start = System.currentTimeMillis();
            try {
                DbConnectionFactory.openConnectionToDatabase("127.0.0.1", String.valueOf(silent.getLocalPort()), "demo.anna", "anna1234", "demo");
                fail("connected to a server that does not answer");
            } catch (SQLException expected) {
                // The call has to give up in under 15 seconds, far below the 60-second silence;
                // the 20-second test timeout catches a call that hangs instead of failing.
                assertTrue(System.currentTimeMillis() - start < 15000);
            }
        }
    }
}
