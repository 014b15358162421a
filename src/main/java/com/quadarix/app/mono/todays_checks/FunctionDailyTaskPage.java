/*
 * Holds a context, start date and date format as package-visible fields, with no methods.
 */
package com.quadarix.app.mono.todays_checks;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public class FunctionDailyTaskPage {
    Context context;
    Date startDate;
    DateFormat df;
}
