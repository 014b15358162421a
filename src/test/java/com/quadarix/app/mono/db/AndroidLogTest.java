/*
 * Signs a user in on the test host and sends one usage-log record whose device id is unique to the
 * run. It then reads the stored row back through the tenant owner's connection and compares the
 * user, tenant, threshold, threshold text and free-text field.
 */
package com.quadarix.app.mono.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadarix.app.mono.host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** The usage log as MonikaApplication.logUsage sends it at a data-usage warning, stored by appdata.android_log_add. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLogTest {

    @Test
    public void usageWarningIsStoredOnTheServer() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        // The nanosecond suffix makes the device id differ on every run, so the WHERE device = ?
        // query below finds only the row this run wrote, even if earlier runs left rows behind.
        String device = "device-" + System.nanoTime();
        AndroidLog log = new AndroidLog(new AndroidLog.Builder(device, 3600, "", "demo.anna", "demo", "UniversalVersion", "1.0.476", "",
                10485760, "20971520 bytes in 3600 seconds", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "it's"));
        assertTrue(log.send());
        try (Connection c = TestHost.owner("demo")) {
            PreparedStatement s = c.prepareStatement("SELECT db_user, tenant, warning_threshold, warning_threshold_desc, other FROM appdata.android_log WHERE device = ?");
            s.setString(1, device);
            ResultSet r = s.executeQuery();
            assertTrue(r.next());
            assertEquals("demo.anna", r.getString(1));
            assertEquals("demo", r.getString(2));
            // The threshold is read with getLong and compared to a long literal, so the column
            // must hold the exact number that was sent.
            assertEquals(10485760L, r.getLong(3));
            assertEquals("20971520 bytes in 3600 seconds", r.getString(4));
            // The apostrophe in the builder's last argument must come back unchanged, which also
            // checks how text with quotes travels to the server.
            assertEquals("it's", r.getString(5));
        }
    }
}
