/*
 * Tests the app-info screen's self-update check against a local HTTP server. Each test queues one
 * JSON release description on the server and stores its address in the "jsonuploadfile" setting.
 * The screen then fetches that description and shows the served version. The button's label and
 * enabled state show whether the served version counts as newer. The first test also checks that
 * pressing the button queues a download.
 */
package com.quadarix.app.mono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.app_info.AppInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** App version and self-update check against a local HTTP server that the setting points at. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    /**
     * Queues the release description before building the screen, because setup makes the request.
     * The description's download URL points back at the same server. Returns once the screen shows
     * the served version.
     */
    private AppInfoActivity open(MockWebServer server, String version) throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"package\":{\"currentVersionCode\":500,\"currentVersionNumber\":\"" + version + "\",\"cancelable\":0,"
                        + "\"downloadUrl\":\"" + server.url("/app.apk") + "\",\"blockuser\":0,\"changelog\":[]}}"));
        // The screen reads its release address from this setting, so the setting must be stored
        // before setup.
        PrefManager.getInstance().putString("jsonuploadfile", server.url("/release.json").toString());
        AppInfoActivity screen = Robolectric.buildActivity(AppInfoActivity.class, ManagementTagsTest.menuEntry(5)).setup().get();
        TextView server_version = screen.findViewById(R.id.serverversioncode);
        // The label is filled in only after the response arrives, so the helper polls it; the
        // button's state is checked only after this point.
        TestHost.waitFor(() -> server_version.getText().toString().equals(version));
        return screen;
    }

    @Test
    public void newerServerVersionIsDownloaded() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            AppInfoActivity screen = open(server, "1.0.480");
            // The queued response went to the address stored in the setting.
            assertEquals("/release.json", server.takeRequest().getPath());
            Button update = screen.findViewById(R.id.updateversion);
            assertTrue(update.isEnabled());
            assertEquals("Get Latest Version", update.getText().toString());

            // The permission is granted before the click so that the download is queued.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            update.performClick();
            DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager shadow = shadowOf(downloads);
            // A request counts as queued once the download manager has received it.
            assertEquals(1, shadow.getRequestCount());
        }
    }

    @Test
    public void olderMajorWithHigherMinorIsNoUpdate() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // Compared with "1.0.480" in the first test, this version has a smaller first part but
            // larger later parts, and it is expected to count as no update.
            AppInfoActivity screen = open(server, "0.9.999");
            Button update = screen.findViewById(R.id.updateversion);
            assertFalse(update.isEnabled());
            assertEquals("You have the Latest Version", update.getText().toString());
        }
    }
}
