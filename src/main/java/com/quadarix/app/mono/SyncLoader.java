/*
 * Shows a non-cancellable, transparent-backed dialog with a sync status message and closes it on
 * request. showDialog first closes any dialog already held, then inflates the sync layout and sets
 * the message. dismissDialog closes the dialog and clears every pending callback on the shared
 * handler. The nested runnable also posts on that handler to step through stringArrayList, so
 * closing the dialog stops any message cycling.
 */
package com.quadarix.app.mono;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.widget.TextView;

import java.util.ArrayList;

public class SyncLoader {

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so SyncLoader must be
     * created on a thread that has one.
     */
    final Handler handler = new Handler();
    private Dialog dialog;
    private Activity activity;

    TextView messageTextView;
    ArrayList<String> stringArrayList;

    public SyncLoader(Activity activity) {
        this.activity = activity;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            // removeCallbacksAndMessages(null) drops every pending post on this handler, not just
            // one runnable.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        }
    }

    public void showDialog() {
        ////dismiss dialog
        dismissDialog();
        dialog = new Dialog(activity);
        // Back presses and outside touches cannot close it, so dismissDialog is the only way it
        // closes.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.setContentView(R.layout.sync_loader);

        // The lookup has to follow setContentView, or the view would not be found.
        messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);

        dialog.show();

        messageTextView.setText("Syncing with Vendor Cloud, please wait");
    }

    static class MessageCycler implements Runnable {
        int index = 0;

        SyncLoader syncLoader;

        @Override
        public void run() {
            if(index == syncLoader.stringArrayList.size()) {
                index = 0;
                syncLoader.dismissDialog();
                return;
            }
            syncLoader.messageTextView.setText(syncLoader.stringArrayList.get(index));
            // With 3 entries, index goes 1, 2, then 3. So the last entry is shown for 1500 ms and the
            // next run closes the dialog.
            index++;
            syncLoader.handler.postDelayed(this, 1500);
        }
    }
}
