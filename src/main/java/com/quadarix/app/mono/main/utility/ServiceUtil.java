package com.quadarix.app.mono.main.utility;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quadarix.app.mono.firebase_service.NotificationHelper;
import com.quadarix.app.mono.main.TaskService;
import com.quadarix.app.mono.main.services.ExecuteQueryService;
import com.quadarix.app.mono.utils.Constants;

/**
 * Starts and stops the sync service (TaskService) and the queue replay (ExecuteQueryService). Both
 * call startForeground in onCreate, so they are started as foreground services.
 */
public class ServiceUtil {
    private static final ServiceUtil instance = new ServiceUtil();
    /** Manager of the "syncing" notification (Constants.NOTIFICATION_ID); set by the first start. */
    public static NotificationManager mNotifyMgr;
    /** True while an on-resume load runs; BaseTaskService clears it when that load ends. */
    private static boolean loadResume = false;

    private ServiceUtil() {
    }

    public static ServiceUtil getInstance() {
        return instance;
    }

    public static void setLoadResume(boolean running) {
        loadResume = running;
    }

    private static void initNotifyMgr(Context context) {
        if (mNotifyMgr == null) {
            mNotifyMgr = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public void startTaskService(Context context) {
        initNotifyMgr(context);
        ContextCompat.startForegroundService(context, new Intent(context, TaskService.class));
    }

    /** A light reload of the cached data; skipped while the last one still runs. */
    public void startTaskServiceOnResume(Context context) {
        if (loadResume) return;
        loadResume = true;
        initNotifyMgr(context);
        Intent intent = new Intent(context, TaskService.class);
        intent.putExtra(Constants.ON_RESUME_LOAD, true);
        ContextCompat.startForegroundService(context, intent);
    }

    /** A full sync, with a "syncing" notification that the home screen cancels when it is done. */
    public void startTaskServiceWithNotification(Context context) {
        initNotifyMgr(context);
        NotificationHelper.createNotificationChannel(mNotifyMgr, context);
        mNotifyMgr.notify(Constants.NOTIFICATION_ID, NotificationHelper.buildNotification(context, "Syncing", "Syncing data with the server").build());
        startTaskService(context);
    }

    public void startExecuteQueryService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ExecuteQueryService.class));
    }

    /** Runs from worker threads too: startActivity is safe there. */
    public void launchActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    public void stopServices(Activity activity) {
        activity.stopService(new Intent(activity, TaskService.class));
        activity.stopService(new Intent(activity, ExecuteQueryService.class));
    }

    public void startServices(Activity activity) {
        startTaskService(activity);
        startExecuteQueryService(activity);
    }
}
