/*
 * Shows short messages and a blocking progress spinner for activities. Toasts and the spinner are
 * posted to the UI thread, and the spinner is created only while the activity is neither finishing
 * nor destroyed. One shared instance holds the current spinner, so a new one replaces the old.
 * showCustomToast keeps the last custom toast in a static field, so each new one cancels the
 * previous.
 */
package com.quadarix.app.mono.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadarix.app.mono.R;

import java.util.Objects;

public class ToastUtil {

    private static final ToastUtil instance = new ToastUtil();
    /**
     * The spinner on screen, or null once it is dismissed; it is set only after show returns.
     */
    private KProgressHUD mProgressHUD;
    private static Toast currentToast;

    public static ToastUtil getInstance() {
        return instance;
    }

    private ToastUtil() {
    }

    private static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void showCustomToast(Context context, String message) {
        // Cancelling first makes rapid calls replace the message instead of queueing toasts.
        if (currentToast != null) {
            currentToast.cancel();
        }
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        TextView textView = layout.findViewById(R.id.text);
        textView.setText(message);
        currentToast = new Toast(context);
        currentToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 300);
        currentToast.setDuration(Toast.LENGTH_SHORT);
        currentToast.setView(layout);
        currentToast.show();
    }

    public void dismissProgressHud() {
        try {
            // Clearing the field after dismissing keeps a later call from dismissing again; any
            // exception is logged and swallowed.
            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
                mProgressHUD = null;
            }
        } catch (Exception e) {
            LogUtils.error("Exception is ", Objects.toString(e.getMessage()));
        }
    }

    public void showNoInternetToast(AppCompatActivity activity) {
        showToast(activity, "Internet Connection not available");
    }

    public void showProgressHud(Activity activity) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(() -> {
                try {
                    // Checked again inside the runnable because the activity can finish between
                    // posting and running.
                    if(!isActivityAlive(activity)) return;
                    dismissProgressHud();
                    KProgressHUD progressHUD = KProgressHUD.create(activity).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    // The spinner cannot be cancelled by the user, so it stays until
                    // dismissProgressHud runs.
                    progressHUD.setCancellable(false);
                    progressHUD.setDimAmount(0.6f);
                    progressHUD.show();
                    mProgressHUD = progressHUD;
                } catch (Exception e) {
                    LogUtils.error("Exception is ", Objects.toString(e.getMessage()));
                }
            });
        }
    }

    public void showToast(Activity activity, String strToastMessage) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Toast toast = Toast.makeText(activity, strToastMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 150);
                toast.show();
            });
        }
    }
}
