/*
 * Exercises the parts of the app that the system starts rather than a user: update checks served
 * by a MockWebServer, the keep-alive service, the power, boot and package-replaced receivers, push
 * messages, the speed test at start, data-usage alerts, the device id, list reset, the crash
 * handler and the ship-app Wi-Fi screen. Each test runs in Robolectric's application, and
 * freshProcess first resets static state that would otherwise carry over from an earlier test in
 * the same JVM. Tests that need server data first call TestHost.signedIn, and they wait for
 * background work through TestHost.waitFor or the HomeScreenTest helpers.
 */
package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.quadarix.app.mono.firebase_service.FirebaseMessageService;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.login.AppSetupPageActivity;
import com.quadarix.app.mono.main.login.ReLoginActivity;
import com.quadarix.app.mono.main.models.ResetLists;
import com.quadarix.app.mono.main.services.ApplicationRemoveService;
import com.quadarix.app.mono.main.services.RunService;
import com.quadarix.app.mono.main.ui.ChargingActivity;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.ui.ReceiverBoot;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.CustomUncaughtExceptionHandler;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.app_info.RetrofitClientInstance;
import com.quadarix.app.mono.shipapp.ShipAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The parts the system starts: update download and install, keep-alive, charging, boot, push, speed test, data usage, device id, reset, crash restart, ship-app redirect. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The Robolectric application; its shadow queues the activities and services started and lists
     * the receivers registered, across the whole test.
     */
    private Application app;

    @Before
    public void freshProcess() {
        // Static fields outlive a test in the same JVM, so a first-time flag left false, a sync
        // still marked in progress or cached site objects would change what the screens do; these
        // resets start each test as a newly launched process would.
        BaseMainActivity.isFirstTime = true;
        BaseTaskService.inProgress.set(false);
        TaskService.resetSiteObjects();
        app = RuntimeEnvironment.getApplication();
    }

    /** The plug event as the system gives it to the receivers a screen registered (with the screen as their context). */
    private void powerEvent(android.app.Activity screen, String action) {
        // The receivers are called directly rather than through sendBroadcast.
        Intent event = new Intent(action);
        // Only receivers registered with this screen's base context and listing the action get the
        // event, so receivers left by other screens opened earlier in the test stay quiet.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getContext() == screen.getBaseContext() && w.getIntentFilter().hasAction(action)) w.getBroadcastReceiver().onReceive(screen, event);
        }
        HomeScreenTest.idle();
    }

    private Intent nextActivity() {
        // Each call consumes one entry from the application's queue of started activities, so
        // successive calls see successive starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String name(Intent i) {
        // Expects an explicit intent: the component is read without a null check.
        return i.getComponent().getClassName();
    }

    private int updateTo(String version, MockWebServer server) throws Exception {
        // A single response is enqueued, so each call serves exactly one update check, and its
        // download URL points back at the same server.
        server.enqueue(new MockResponse().setBody("{\"package\": {\"currentVersionNumber\": \"" + version + "\", \"downloadUrl\": \"" + server.url("/app.apk") + "\"}}"));
        // This pref sends the app's update check to the mock server instead of its usual address.
        PrefManager.getInstance().putString("jsonuploadfile", server.url("/update.json").toString());
        // The storage permission is granted first, so the outcome turns only on the version in the
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RunService.update(new Intent(app, com.quadarix.app.mono.main.services.AppUpdateService.class));
        // takeRequest gives null after five seconds with no request, and the following getPath
        // call then fails the test.
        assertEquals("/update.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // the app's HTTP client has the answer, and the main looper runs the callback it posted
        OkHttpClient http = (OkHttpClient) RetrofitClientInstance.INSTANCE.getRetrofitInstance().callFactory();
        // Polls the app's OkHttp dispatcher until no call is running, idling the main looper on
        // each pass so the response callback can finish.
        TestHost.waitFor(() -> http.dispatcher().runningCallsCount() == 0);
        HomeScreenTest.idle();
        // The count is cumulative for the test, since the DownloadManager shadow is shared by
        // every call.
        return shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount();
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalledWhenTheDownloadCompletes() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // Worked through: answers of 0.9.7 and 1.0.400 leave the count at 0, while 1.1.0
            // raises it to 1, so the test expects only 1.1.0 to count as newer than the installed
            // build.
            assertEquals(0, updateTo("0.9.7", server));
            assertEquals(0, updateTo("1.0.400", server));
            assertEquals(1, updateTo("1.1.0", server));
        }
        MainActivity home = HomeScreenTest.home();
        // An empty file is created at the path the app downloads to, so the completion handler
        // finds an APK to install.
        File apk = new File(BuildUtil.getApkDownloadPath());
        apk.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, which is also accepted.
        assertTrue(apk.createNewFile() || apk.exists());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        HomeScreenTest.idle();
        // The completion broadcast must make the home screen start an ACTION_VIEW intent whose
        // data is a content URI under the app's FileProvider authority, not a plain file path.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.quadarix.app.mono.provider/"));
    }

    @Test
    public void appInfoOffersTheNewerVersionAndDownloadsIt() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // The answer is enqueued before the screen opens, so the first request the screen
            // makes receives it.
            server.enqueue(new MockResponse().setBody("{\"package\": {\"currentVersionNumber\": \"1.0.480\", \"downloadUrl\": \"" + server.url("/app.apk") + "\"}}"));
            TestHost.signedIn("demo", "carla", "carla1234", "D01");
            PrefManager.getInstance().putString("jsonuploadfile", server.url("/update.json").toString());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            com.quadarix.app.mono.management.app_info.AppInfoActivity info = Robolectric.buildActivity(com.quadarix.app.mono.management.app_info.AppInfoActivity.class).setup().get();
            android.widget.Button update = info.findViewById(com.quadarix.app.mono.R.id.updateversion);
            android.widget.TextView serverVersion = info.findViewById(com.quadarix.app.mono.R.id.serverversioncode);
            // Waits until the screen shows the version read from the server, so the click acts on
            // a known newer version.
            TestHost.waitFor(() -> "1.0.480".contentEquals(serverVersion.getText()));
            update.performClick();
            // The tap must queue exactly one download request.
            assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        }
    }

    @Test
    public void keepAliveNotification() throws Exception {
        HomeScreenTest.home();
        Intent started = null;
        // Drains the queue of started services, keeping the last ApplicationRemoveService intent
        // that opening home produced.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (name(i).equals(ApplicationRemoveService.class.getName())) started = i;
        assertNotNull(started);
        // Creates the service with that intent and runs onStartCommand with flags 0 and start id
        // 1, which must post its foreground notification.
        ApplicationRemoveService service = Robolectric.buildService(ApplicationRemoveService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("App is running in background", shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void plugOpensTheChargingScreenAndUnplugGoesBack() throws Exception {
        MainActivity home = HomeScreenTest.home();
        powerEvent(home, Intent.ACTION_POWER_CONNECTED);
        assertEquals(ChargingActivity.class.getName(), name(shadowOf(home).getNextStartedActivity()));
        // The default passed is true, so reading false proves the plug event wrote the pref.
        assertFalse(PrefManager.getInstance().getBoolean("FullCharged", true));
        ChargingActivity charging = Robolectric.buildActivity(ChargingActivity.class).setup().get();
        // Unplugged: back to the home screen; with a login pending the charging screen just closes over the login screen.
        powerEvent(charging, Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(MainActivity.class.getName(), name(shadowOf(charging).getNextStartedActivity()));
        // With a login pending, unplugging must finish the charging screen instead of starting
        // home.
        PrefManager.getInstance().putBoolean("Relogin", true);
        powerEvent(charging, Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(charging.isFinishing());
    }

    @Test
    public void bootStartsTheSyncAndAsksForTheLoginAgain() {
        // This pref marks that a reboot should ask for the login again.
        PrefManager.getInstance().putBoolean("ReloginReboot", true);
        new ReceiverBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot must start TaskService, set Relogin and open ReLoginActivity.
        assertEquals(TaskService.class.getName(), name(shadowOf(app).getNextStartedService()));
        assertTrue(PrefManager.getInstance().getBoolean("Relogin", false));
        assertEquals(ReLoginActivity.class.getName(), name(nextActivity()));
        // The app's own update, as the system sends it to the receivers that the manifest declares.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        HomeScreenTest.idle();
        // The package-replaced broadcast must start the home screen.
        assertEquals(MainActivity.class.getName(), name(nextActivity()));
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensHome() throws Exception {
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        Bundle data = new Bundle();
        data.putString("alert", "fridge");
        service.onMessageReceived(new RemoteMessage(data));
        // The push is expected to be posted under notification id 1001, and tapping it must open
        // MainActivity.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertNotNull(n);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), name(open));
    }

    @Test
    public void theSpeedTestAtStartDownloadsTheTestFile() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Serves 64 KiB of zero bytes; the test checks only that the request arrived and what
            // path it asked for.
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[64 * 1024])));
            server.start();
            PrefManager.getInstance().putString("SpeedTestUrl", server.url("/1M.iso").toString());
            ((MonikaApplication) app).onCreate();
            // Null after ten seconds without a request, which assertNotNull then reports.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(request.getRequestLine(), request.getRequestLine().contains("/1M.iso"));
        }
    }

    @Test
    public void dataUsageOverTheHourlyThresholdIsAlertedWhenTheSyncReadsIt() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        // The hourly window began a minute ago with 20 MB fewer bytes than the counters give now.
        app.getSharedPreferences("TrafficCop_myTrafficCop", 0).edit()
                .putLong("bytes0", 0).putLong("time0", android.os.SystemClock.elapsedRealtime() / 1000)
                .putLong("bytes1", -20L * 1024 * 1024).putLong("time1", android.os.SystemClock.elapsedRealtime() / 1000 - 60).commit();
        // Clears the log first, so only entries written during this sync are counted.
        ShadowLog.clear();
        SyncTest.fullSync();
        boolean alerted = false;
        // Any ERROR entry under the DataUsageWarning tag counts as the alert.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DataUsageWarning")) alerted |= item.type == Log.ERROR;
        assertTrue(alerted);
    }

    @Test
    public void theDeviceIdIsStoredWhenPhoneStateIsGranted() throws Exception {
        // Gives the device a known ANDROID_ID so the stored value can be compared with it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity home = HomeScreenTest.home();
        // Before the permission is granted, nothing is stored.
        assertEquals("", PrefManager.getInstance().getString("deviceIMEI", ""));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Calls the permission result directly, as the system would after the user allows
        // READ_PHONE_STATE.
        home.onRequestPermissionsResult(BaseMainActivity.REQUEST_PERMISSION, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), PrefManager.getInstance().getString("deviceIMEI", ""));
        // It opens no probing screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void resetListsEmptiesTheCachedLists() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        SyncTest.fullSync();
        // The full sync must have filled the cached user list; otherwise the emptiness check below
        // would prove nothing.
        assertFalse(BaseTaskService.usersListRS.getItems().isEmpty());
        // Constructing ResetLists alone must empty both cached lists.
        new ResetLists();
        assertTrue(BaseTaskService.usersListRS.getItems().isEmpty());
        assertTrue(BaseTaskService.userRS.getItems().isEmpty());
    }

    @Test
    public void aCrashFlagsItAndRestartsHomeWhichForcesAFullSync() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The app must have installed its own handler as the default when it started.
        assertTrue(handler instanceof CustomUncaughtExceptionHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
        assertTrue(PrefManager.getInstance().getBoolean("crash_flag", false));
        // After the crash, the handler must set crash_flag and start MainActivity again.
        Intent restart = nextActivity();
        assertEquals(MainActivity.class.getName(), name(restart));
        // A recent successful update and a cleared first-time flag are set so the next check shows
        // that the crash itself moved the update time back.
        BaseMainActivity.isFirstTime = false;
        BaseTaskService.lastSuccessfulUpdate = System.currentTimeMillis();
        MainActivity home = HomeScreenTest.home();
        assertFalse(PrefManager.getInstance().getBoolean("crash_flag", true));
        // Opening home with crash_flag set must clear the flag and leave lastSuccessfulUpdate at
        // least 1,800,000 ms (thirty minutes) in the past.
        assertTrue(System.currentTimeMillis() - BaseTaskService.lastSuccessfulUpdate >= 1800000L);
    }

    @Test
    public void theShipAppListsTheScannedWifiThenGoesToSetupOnItsPort() {
        ShipAppActivity ship = Robolectric.buildActivity(ShipAppActivity.class).setup().get();
        android.widget.Button connect = ship.findViewById(com.quadarix.app.mono.R.id.connect);
        // Connect stays disabled until a scan has listed networks.
        assertFalse(connect.isEnabled());
        // The scan the screen asked for ends with two networks.
        java.util.List<android.net.wifi.ScanResult> found = new java.util.ArrayList<>();
        for (String ssid : new String[]{"ShipNet", "CrewNet"}) {
            android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
            r.SSID = ssid;
            found.add(r);
        }
        // The shadow WifiManager returns these two results, and the broadcast tells the screen the
        // scan has ended.
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(found);
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        HomeScreenTest.idle();
        android.widget.Spinner list = ship.findViewById(com.quadarix.app.mono.R.id.wifiDeviceList);
        // The spinner lists the networks in scan order, so ShipNet is at position 0.
        assertEquals(2, list.getCount());
        assertEquals("ShipNet", list.getItemAtPosition(0));
        assertTrue(connect.isEnabled());
        connect.performClick();
        // Connecting must store port 7450 for the setup screen.
        assertEquals("7450", PrefManager.getInstance().getString("Port", ""));
        Intent next = shadowOf(ship).getNextStartedActivity();
        assertEquals(AppSetupPageActivity.class.getName(), name(next));
        // The setup screen must start with FLAG_ACTIVITY_CLEAR_TASK set, and the ship screen must
        // finish.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ship.isFinishing());
    }
}
