/*
 * Opens a web address in a browser, trying Chrome first, then any app that handles the link, and
 * finally Chrome's store page, with toasts when nothing can open it. One shared instance is
 * reached through getInstance.
 */
package com.quadarix.app.mono.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class OpenBrowser {

    private static final OpenBrowser instance = new OpenBrowser();

    public static OpenBrowser getInstance() {
        return instance;
    }

    public void openInChrome(Context context, String url){
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrlWithFallback(context, url);
        }
    }

    public void openUrlWithFallback(Context context, String url){
        Uri webpage = Uri.parse(url);
        // An address with no http or https scheme gets the http prefix, so the intent targets a
        // web handler.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webpage = Uri.parse("http://" + url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            try {
                // The page is started only when some app resolves the intent; when none does,
                // control falls through to the store offer.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    return;
                }
            } catch (ActivityNotFoundException e) {
                intent.setPackage(null);
                context.startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException e1) {
            // No app could open the page; offer to install a browser below
        }
        // Opening the store also throws when no app handles market links; the user then sees only
        // the second toast.
        try {
            showToast(context, "Please install browser app");
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.android.chrome")));
        } catch (ActivityNotFoundException e2) {
            showToast(context, "You don't have any browser to open web page");
            LogUtils.error("Exception is ", String.valueOf(e2.getMessage()));
        }
    }

    public void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
