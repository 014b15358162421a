/*
 * Process-wide queue of popup events (alerts, unacted alerts, reminders) plus a flag that the head
 * event is being handled. The enqueue helpers add each event type only when it is not already
 * queued, and clear the started flag whenever the queue is empty. Callers test the head with the
 * is...Head methods, call markTaskStarted, and finish with removeHeadAndStopTask.
 */
package com.quadarix.app.mono.main.utility;

import java.util.ArrayList;

public class MainTaskListUtil {
    private static final MainTaskListUtil ourInstance = new MainTaskListUtil();
    public static final String ALERTS_POPUP_EVENT = "AlertsPopupEvent";
    public static final String ALERTS_UNACTED_POPUP_EVENT = "AlertsUnactedPopupEvent";
    public static final String REMINDERS_POPUP_EVENT = "RemindersPopupEvent";

    /**
     * True from markTaskStarted until removeHeadAndStopTask; any enqueue helper that finds the
     * queue empty also forces it false.
     */
    private boolean mTaskStarted = false;
    private final ArrayList<String> mPresenceQueueList = new ArrayList<>();

    public static MainTaskListUtil getInstance() {
        return ourInstance;
    }

    private MainTaskListUtil() {
    }

    private boolean isQueued(String item) {

        // Compared with String.equals. This keeps each event type once when it is added through
        // the helpers.
        return !getInstance().mPresenceQueueList.isEmpty() && getInstance().mPresenceQueueList.contains(item);
    }

    private void resetTaskStartedIfQueueEmpty() {
        if (getInstance().mPresenceQueueList.isEmpty()) {
            getInstance().mTaskStarted = false;
        }
    }

    public void enqueueAlertsPopup() {
        resetTaskStartedIfQueueEmpty();
        if (!getInstance().isQueued(ALERTS_POPUP_EVENT)) {
            enqueue(ALERTS_POPUP_EVENT);
        }
    }

    public void enqueueAlertsUnactedPopup() {
        resetTaskStartedIfQueueEmpty();
        if (!getInstance().isQueued(ALERTS_UNACTED_POPUP_EVENT)) {
            enqueue(ALERTS_UNACTED_POPUP_EVENT);
        }
    }

    public void enqueueRemindersPopup() {
        resetTaskStartedIfQueueEmpty();
        if (!getInstance().isQueued(REMINDERS_POPUP_EVENT)) {
            enqueue(REMINDERS_POPUP_EVENT);
        }
    }

    /**
     * Adds with no duplicate check; only the enqueue helpers filter duplicates.
     */
    public synchronized void enqueue(String item) {
        getInstance().mPresenceQueueList.add(item);
    }

    public void clearQueue() {
        getInstance().mPresenceQueueList.clear();
    }

    public String getQueueItem(int position) {
        String item = "";
        // A position past the end, including any position on an empty queue, returns an empty
        // string, so the is...Head checks return false when nothing is queued.
        if (position < getInstance().mPresenceQueueList.size()) {
            item = getInstance().mPresenceQueueList.get(position);
        }
        return item;
    }

    public boolean isAlertsPopupHead() {
        return getQueueItem(0).equalsIgnoreCase(ALERTS_POPUP_EVENT);
    }

    public boolean isAlertsUnactedPopupHead() {
        return getQueueItem(0).equalsIgnoreCase(ALERTS_UNACTED_POPUP_EVENT);
    }

    public boolean isRemindersPopupHead() {
        return getQueueItem(0).equalsIgnoreCase(REMINDERS_POPUP_EVENT);
    }

    public boolean isTaskStarted() {
        return getInstance().mTaskStarted;
    }

    public void removeQueueItem(int position) {
        // Only emptiness is checked, so callers must pass a position below the current size or
        // remove throws IndexOutOfBoundsException.
        if (!getInstance().mPresenceQueueList.isEmpty()) {
            getInstance().mPresenceQueueList.remove(position);
        }
    }

    public void removeHeadAndStopTask() {
        // On an empty queue nothing is removed, but the flag still clears.
        removeQueueItem(0);
        getInstance().mTaskStarted = false;
    }

    public void markTaskStarted() {
        getInstance().mTaskStarted = true;
    }
}
