/*
 * Static helpers that log analytics events through the shared MonikaApplication.mFirebaseAnalytics
 * instance. Each builds a Bundle holding one string parameter and logs it under a fixed event
 * name, except logDashboardScreen, which uses the screen name itself as the event name.
 * Exceptions, including one from an unset analytics field, are caught and written to LogUtils
 * rather than thrown to callers.
 */
package com.quadarix.app.mono.todays_checks;

import android.os.Bundle;

import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.utils.LogUtils;

public class FirebaseUtil {
    public static final String SCREEN_NAME = "screen_name";
    public static final String BUTTON_NAME = "button_name";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private FirebaseUtil(){}

    public static void logScreenSelect(String screenName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString(SCREEN_NAME, screenName);
            MonikaApplication.mFirebaseAnalytics.logEvent("select_content", bundle);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null instead of passing
            // null on.
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    public static void logButtonClick(String buttonName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString(BUTTON_NAME, buttonName);
            MonikaApplication.mFirebaseAnalytics.logEvent("button_clicked", bundle);

        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    public static void logDashboardMainScreen(String screenName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString(SCREEN_NAME, screenName);
            MonikaApplication.mFirebaseAnalytics.logEvent("Dashboard_MainActivity", bundle);

        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    public static void logDashboardScreen(String screenName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("DashboardScreen", screenName);
            // The event name varies with the argument, so each screen becomes its own event type
            // and the name must meet Firebase's event-name rules.
            MonikaApplication.mFirebaseAnalytics.logEvent(screenName, bundle);
        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    public static void logDockScreenEvent(String screenName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("DockScreen_Events", screenName);
            MonikaApplication.mFirebaseAnalytics.logEvent("DockScreenEvents", bundle);
        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
    }
}
