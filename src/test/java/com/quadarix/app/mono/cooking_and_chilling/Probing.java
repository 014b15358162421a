package com.quadarix.app.mono.cooking_and_chilling;

import static com.quadarix.app.mono.host.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

/** Test helpers for the probing screens: anna signed in at D01 with the probe caches that the home screen's sync (InvokeActUtil) loads. */
final class Probing {
    private Probing() {
    }

    static PrefManager signedInWithCaches() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + TestHost.IP + ":" + TestHost.PORT + "/monika2x", "demo.anna", "anna1234")) {
            c.createStatement().execute("SELECT tenant_go('demo')");
            BaseTaskService.handprobeRS.clear();
            BaseTaskService.handprobeRS.loadByUserCode(c, "D01");
            BaseTaskService.handprobeNonContactRS.clear();
            BaseTaskService.handprobeNonContactRS.loadByUserCode(c, "D01");
            BaseTaskService.handprobeProductRS.clear();
            BaseTaskService.handprobeProductRS.loadByUserCode(c, "D01");
            BaseTaskService.handprobeCategoryRS.clear();
            BaseTaskService.handprobeCategoryRS.loadByUserCode(c, "D01");
            BaseTaskService.productFridgeRS.clear();
            BaseTaskService.productFridgeRS.load(c);
            BaseTaskService.productAll.clear();
            BaseTaskService.productAll.load(c);
            BaseTaskService.rangeRS.clear();
            BaseTaskService.rangeRS.load(c);
            BaseTaskService.handprobeActionRS.clear();
            BaseTaskService.handprobeActionRS.loadByUserCode(c, "D01");
            BaseTaskService.productBatchRS.clear();
            BaseTaskService.productBatchRS.loadByUserCode(c, "D01");
        }
        PrefManager prefs = PrefManager.getInstance();
        // As the home screen's "Probing" start leaves them (AdapterClick.startProbing)
        prefs.putBoolean("ProbingOnly", true);
        prefs.putString("BatchOrNotBatch", "NotBatch");
        return prefs;
    }


    /** The intent of the activity that the given one started, checked to be of that type. */
    static Intent nextIntent(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return intent;
    }

    /** Starts the activity that the given one started, as the system does. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    /** Runs each OutgoingService start (the queries it sends) as the system would, in order. */
    static void runOutgoing() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("OutgoingService")) {
                // the IntentService's worker thread, run here in order
                Service service = Robolectric.buildService(com.quadarix.app.mono.main.services.OutgoingService.class, intent).create().get();
                java.lang.reflect.Method work = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            }
        }
    }

    static void exec(String sql) throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            c.createStatement().execute(sql);
        }
    }

    static ResultSet query(String sql) throws Exception {
        return TestHost.owner("demo").createStatement().executeQuery(sql);
    }
}
