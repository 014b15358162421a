/*
 * Singleton that keeps at most one unnamed and one named thread reference; starting one replaces
 * the previous reference without stopping that thread, and stopping one interrupts it and forgets
 * it.
 */
package com.quadarix.app.mono.utils;

public class CustomThread {
    private static final CustomThread _instance = new CustomThread();
    private Thread thread = null, nameThread;

    private CustomThread() {
    }

    public static CustomThread getInstance() {
        return _instance;
    }

    public void stopThread() {
        // interrupt only sets the thread's flag, so the runnable must check it or be blocked in an
        // interruptible call in order to end.
        if (getInstance().thread != null) {
            getInstance().thread.interrupt();
            getInstance().thread = null;
        }
    }

    public void startThread(Runnable runnable) {
        try {
            getInstance().thread = new Thread(runnable);
            // this and getInstance() are the same single object, so this starts the thread that
            // was just stored.
            thread.start();
        } catch (Exception ex) {
            LogUtils.error( "Exception is ", String.valueOf(ex.getMessage()));
        }
    }

    public void startNamedThread(String threadName, Runnable runnable) {
        try {
            getInstance().nameThread = new Thread(runnable);
            getInstance().nameThread.setName(threadName);
            getInstance().nameThread.start();
        } catch (Exception ex) {
            LogUtils.error( "Exception is ", String.valueOf(ex.getMessage()));
        }
    }

    public void stopNamedThread(String threadName) {
        try {
            // Only the currently stored named thread can be stopped, and only when its name
            // matches; after a second startNamedThread, the first thread is no longer reachable
            // here.
            if (getInstance().nameThread != null && getInstance().nameThread.getName().equals(threadName)) {
                getInstance().nameThread.interrupt();
                getInstance().nameThread = null;
            }
        } catch (Exception ex) {
            LogUtils.error( "Exception is ", String.valueOf(ex.getMessage()));
        }
    }

}
