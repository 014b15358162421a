/*
 * Turns Firebase Cloud Messaging callbacks into a local notification and a log line. Each message
 * whose data map is not null is logged, then a notification is built through NotificationHelper
 * and posted under one fixed ID, so a newer message replaces the one already shown. The path runs
 * from buildMainIntent to a PendingIntent, then to NotificationHelper, which builds and posts the
 * notification. Tapping the notification opens MainActivity in a new task, and a refreshed
 * registration token is only logged.
 */
package com.quadarix.app.mono.firebase_service;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quadarix.app.mono.main.MainActivity;

public class FirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = "devNotification";
    /**
     * One ID for every post, so each new notification replaces the previous one instead of adding
     * another.
     */
    private static final int DEFAULT_NOTIFICATIONID = 1001;

    public FirebaseMessageService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Log.i(TAG, "getData: " + remoteMessage.getData());
            // Only the payload is logged; the notification is posted with an empty title and empty
            // text.
            showMessageNotification("", "");
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    private Intent buildMainIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK lets the activity start from this service's context, and together with
        // CLEAR_TASK any existing task is cleared, so MainActivity becomes its only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    private void showMessageNotification(String title, String content) {
        Intent intent = buildMainIntent();
        // A different action on each call makes each Intent distinct when PendingIntents are
        // matched, so each one is new rather than an update of an earlier one; FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification = NotificationHelper
                .buildNotification(this, title, content == null || content.length() <= 0 ? "" : content);
        notification.setContentIntent(pendingIntent);
        NotificationHelper.sendNotification(this, notification.build(), DEFAULT_NOTIFICATIONID);
    }
}
