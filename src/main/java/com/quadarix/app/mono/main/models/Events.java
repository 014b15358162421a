/*
 * Marker event types that carry no data; only the class tells one event from another. The outer
 * class only groups them and cannot be instantiated.
 */
package com.quadarix.app.mono.main.models;

public class Events {
    private Events() {
        //Private constructor to prevent instantiation
    }

    public static class RemindersPopupEvent {
    }

    public static class AlertsPopupEvent {
    }

    public static class NoAlertsPopupEvent {
    }

    public static class UnactionAlertEvent {
    }

    public static class NoUnactionAlertEvent {
    }

    public static class WarningsEvent {
    }

    public static class WarningsSlowConnection {
    }
}
