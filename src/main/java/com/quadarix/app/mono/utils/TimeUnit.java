/*
 * Turns counts of time units into seconds, with singular and plural names sharing one factor; 2
 * HOURS gives 7,200.
 */
package com.quadarix.app.mono.utils;

public enum TimeUnit {
    SECOND(1),
    SECONDS(1),
    MINUTE(60),
    MINUTES(60),
    HOUR(3_600),
    HOURS(3_600),
    DAY(86_400),
    DAYS(86_400),
    WEEK(604_800),
    WEEKS(604_800);

    private int scale;

    TimeUnit(int scale) {
        this.scale = scale;
    }

    public int toSeconds(int value) {
        return this.scale * value;
    }
}
