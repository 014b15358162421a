/*
 * Static helpers that build notifications on the channel whose ID is read from the
 * default_notification_channel_id string resource, then post them. sendNotification creates that
 * channel before every notify call, so callers need no setup step first. On API 26 and later,
 * creating a channel that already exists with the same ID changes nothing beyond its name and
 * description.
 */
package com.quadarix.app.mono.firebase_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quadarix.app.mono.R;

public class NotificationHelper {

    /**
     * Private constructor: the class only has static methods and is never instantiated.
     */
    private NotificationHelper() {}

    public static NotificationCompat.Builder buildNotification(Context context, String title, String message) {

        final String channel = context.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);

        builder.setContentTitle(title);
        builder.setContentText(message);
        // With auto-cancel, tapping the notification also removes it.
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.iconsync);
        return builder;
    }

    public static void createNotificationChannel(NotificationManager notificationManager, Context context) {
        final String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Chanel name",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Send given Notification
     */
    public static void sendNotification(Context context, Notification notification, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channel is created first.
        createNotificationChannel(manager, context);
        // Posting again with the same ID replaces the notification already shown under that ID.
        manager.notify(notificationId, notification);
    }

}
