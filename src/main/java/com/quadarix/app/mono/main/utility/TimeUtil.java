package com.quadarix.app.mono.main.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared date formats. Database times come as text such as "2024-05-01 10:00:00+01": callers append
 * "00" before parsing them, and cut the zero minutes off a formatted zone ("+0100" → "+01",
 * toDatabaseZone) before they send one. A new format is returned on each call (SimpleDateFormat is not thread-safe).
 */
public class TimeUtil {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ssZ";

    private TimeUtil() {
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME, Locale.US);
    }

    public static DateFormat getDateFormat() {
        return getDateTimeFormat();
    }

    public static DateFormat getTimeFormat() {
        return getDateTimeFormat();
    }

    /** Date only, to compare days. */
    public static DateFormat getOnlyDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /** With milliseconds. */
    public static DateFormat getTimestampFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    }

    /** Now, in the full zoned format (parseable with getDateTimeFormat). */
    public static String getCurrentDateTime() {
        return getDateTimeFormat().format(new Date());
    }

    /** Now as the database writes it ("+01" zone): also the name of an automatic batch. */
    public static String getCurrentTimeString() {
        return toDatabaseZone(getCurrentDateTime());
    }

    /**
     * A time formatted with a Z zone as the database writes it: "+0100" becomes "+01"; an offset
     * with minutes, such as "+0530", is kept whole.
     */
    public static String toDatabaseZone(String formatted) {
        return formatted.endsWith("00") ? formatted.substring(0, formatted.length() - 2) : formatted;
    }

    public static String getTimestamp() { return getCurrentTimeString(); }

    public static String getCurrentTimestamp() { return getCurrentTimeString(); }

    public static String getAutomaticBatch() { return getCurrentTimeString(); }

    public static String getTimeEx() { return getCurrentTimeString(); }

    /** The date the given number of minutes before date. */
    public static Date offsetDate(Date date, int minutes) {
        return new Date(date.getTime() - minutes * 60_000L);
    }
}
