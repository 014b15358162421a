package com.quadarix.app.mono.main.services;

import android.content.Intent;

import org.robolectric.Robolectric;

/** Runs a started IntentService's work on the test's thread, as its worker thread would. */
public final class RunService {
    private RunService() {
    }

    public static void outgoing(Intent intent) {
        Robolectric.buildService(OutgoingService.class, intent).create().get().onHandleIntent(intent);
    }

    public static void update(Intent intent) {
        Robolectric.buildService(AppUpdateService.class, intent).create().get().onHandleIntent(intent);
    }

    public static void queue() {
        Intent intent = new Intent();
        Robolectric.buildService(ExecuteQueryService.class, intent).create().get().onHandleIntent(intent);
    }
}
