/*
 * Keeps a sticky foreground service showing a plain notification, and stops it when the user
 * removes the app's task.
 */
package com.quadarix.app.mono.main.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quadarix.app.mono.R;

public class ApplicationRemoveService extends Service {
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground as soon as it is created, with notification id 1.
        startForeground(1, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // is ignored.
        return START_STICKY;
    }

    private Notification buildNotification() {

        NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(this, "channel_id");
        mBuilder.setContentTitle("App is running in background")
                .setSmallIcon(R.mipmap.iconsync);

        return mBuilder.build();
    }
}
