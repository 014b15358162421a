/*
 * Process-wide figures for a task service, held in static fields that any code can read and
 * update.
 */
package com.quadarix.app.mono.utils;

public class Metrics {

    private Metrics(){}

    public static volatile Boolean taskServiceRunning = false;

    public static String taskServiceLastUpdate = "";
    public static long taskServiceDuration = 0;
    public static long taskServiceMaxDuration = 0;
    public static long taskServiceCounter = 0;
}
