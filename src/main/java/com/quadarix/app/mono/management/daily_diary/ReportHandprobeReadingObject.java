/*
 * Holds one hand-probe reading, set through the constructor. The reading value and its lower and
 * upper limits are kept as text, which ReportHandprobeAdapter parses to numbers. The timestamp is
 * also kept as text and sliced for display. The outOfRange flag is stored as given for the
 * compliant and non-compliant filters, not worked out from the limits here.
 */
package com.quadarix.app.mono.management.daily_diary;

public class ReportHandprobeReadingObject {

    String name;
    String process;
    String value;
    String categoryName;
    String lowerLimit;
    String upperLimit;
    String fullUserName;
    String readingDtm;
    String action;
    /**
     * Nothing in this class checks this flag against value and the limits, so the adapter's colour
     * and the filters can rest on different inputs.
     */
    boolean outOfRange;
    /**
     * Display text for the allowed range, shown as given in the row's range view.
     */
    String range;

    public ReportHandprobeReadingObject(String name, String process, String value, String categoryName, String lowerLimit, String upperLimit, String fullUserName, String readingDtm, String action, boolean outOfRange,String range) {
        this.name = name;
        this.process = process;
        this.value = value;
        this.categoryName = categoryName;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.fullUserName = fullUserName;
        this.readingDtm = readingDtm;
        this.action = action;
        this.outOfRange = outOfRange;
        this.range = range;
    }

    public String getAction() {
        return action;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getFullUserName() {
        return fullUserName;
    }

    public String getLowerLimit() {
        return lowerLimit;
    }

    public String getName() {
        return name;
    }

    public String getProcess() {
        return process;
    }

    public String getReadingDtm() {
        return readingDtm;
    }

    public String getUpperLimit() {
        return upperLimit;
    }

    public String getValue() {
        return value;
    }

    public boolean isOutOfRange() {
        return outOfRange;
    }

    public String getRange() {
        return range;
    }
}
