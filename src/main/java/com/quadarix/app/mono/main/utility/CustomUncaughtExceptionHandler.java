package com.quadarix.app.mono.main.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quadarix.app.mono.main.MainActivity;

/**
 * An {@link Thread.UncaughtExceptionHandler} implementation that flags the
 * crash, restarts {@link MainActivity} and finishes the current
 * {@link Activity} if the stored <code>Context</code> is one.
 */

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    public CustomUncaughtExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Set before the restart. It stays true until something else clears it.
        PrefManager.getInstance().setBoolean("crash_flag", true);

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the start work when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Only activity contexts are finished. Other contexts are left as they are.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

        // The crashed process cannot continue; end it so the restarted activity runs in a fresh one.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
