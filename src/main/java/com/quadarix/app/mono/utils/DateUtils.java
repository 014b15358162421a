/*
 * Reformats a date string from a caller-supplied SimpleDateFormat pattern into day-month-year
 * separated by dashes.
 */
package com.quadarix.app.mono.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * On a ParseException the error is logged and "" is returned; an invalid pattern makes the
     * SimpleDateFormat constructor throw, and that is not caught.
     */
    public static String convertDate(String date, String currentFormat) {
        String outputDate = "";
        DateFormat inputFormat = new SimpleDateFormat(currentFormat);
        DateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");

        try {
            // Converting a String to Date
            Date date1 = inputFormat.parse(date);
            outputDate = outputFormat.format(date1);
        } catch (ParseException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
        return outputDate;
    }
}
