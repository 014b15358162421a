/*
 * Foreground service built on BaseTaskService. On top of the base full sync, it loads the location
 * action codes for the current site and publishes them into the application-wide lists held by
 * MonikaApplication. resetSiteObjects clears the base site data, those application lists and the
 * shared location action store. onCreate promotes the service to the foreground, using a
 * notification channel on Android O and later.
 */
package com.quadarix.app.mono.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.dbstore.LocationActionRS;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class TaskService extends BaseTaskService {

    /**
     * Static, so one store is shared by every service instance and by other classes; ResetLists,
     * for example, clears it directly.
     */
    public static final LocationActionRS locationActionRS = new LocationActionRS();

    @Override
    protected void loadFullSync(Connection conn) throws SQLException {
        super.loadFullSync(conn);

        // The base sync runs first. The application's action code list is replaced only when
        // loadForSite reports success; otherwise the previous list stays in place.
        if (locationActionRS.loadForSite(conn, sitecode)) {
            MonikaApplication.Companion.setListaActionCodes((ArrayList) locationActionRS.copyList());
        }
    }

    /**
     * Static, so this hides the base method rather than overriding it. Calling
     * BaseTaskService.resetSiteObjects directly skips the application lists and the location
     * action store cleared here.
     */
    public static void resetSiteObjects() {
        BaseTaskService.resetSiteObjects();

        MonikaApplication.Companion.setListaActionCodes(new ArrayList<>());
        MonikaApplication.Companion.setListaEquipmentMonitoring(new ArrayList<>());
        MonikaApplication.Companion.setListaCurrentAlarms(new ArrayList<>());
        MonikaApplication.Companion.setListaPastAlarms(new ArrayList<>());

        locationActionRS.clear();
    }

    public TaskService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Run the service in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Devices before O need no channel, so an empty notification is used to enter the
            // foreground state. It takes id 1, while the channel path uses id 2.
            startForeground(1, new Notification());
        }
    }

    private void startForegroundNotification() {

        String NOTIFICATION_CHANNEL_ID = "com.quadarix.app";
        String channelName = "MyBackgroundService";
        // IMPORTANCE_LOW keeps this channel from alerting the user with sound.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle("App is running in background");
        notificationBuilder.setSmallIcon(R.mipmap.iconsync);
        notificationBuilder.setPriority(1);
        notificationBuilder.setCategory("service");
        startForeground(2, notificationBuilder.build());
    }

    @Override
    protected void onHandleIntent(final Intent arg0) {
        LogUtils.log("TaskService [ onHandleIntent ] (START)");

        super.onHandleIntent(arg0);

        LogUtils.log("TaskService [ onHandleIntent ] (END)");
    }
}
