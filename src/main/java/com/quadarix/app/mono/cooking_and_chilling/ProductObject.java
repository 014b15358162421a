/*
 * Extends Product with the limits, handprobe number, batch sample count and reading details (time,
 * action, value, user) of one product entry, plus a checked flag that ProductAdapter's checkbox
 * toggles.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import java.io.Serializable;

public class ProductObject extends Product  implements Serializable {
    /**
     * Limits are kept as the strings passed in; nothing in this class parses them.
     */
    private String lowerLimit;
    private String upperLimit;
    boolean checked;
    private int handprobeNo;
    int batchSample;
    String readingDtm;
    String action;
    String value;
    String userFullName;

    /**
     * The procedure id, name and category go to Product. action and userFullName start as empty
     * strings, while readingDtm and value stay null until set.
     */
    public ProductObject(final int procedureId, final String procedureName, final int categoryId,
                         final String lowerLimit, final String upperLimit, final boolean checked, final int handprobeNo, final int batchSample) {
        super(procedureId, procedureName, categoryId);
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.checked = checked;
        this.handprobeNo = handprobeNo;
        this.batchSample = batchSample;
        this.userFullName = "";
        this.action = "";
    }

    public String getAction() {
        return action;
    }

    /**
     * Treats 0 as 1: a stored 0 reads as 1 and a stored 3 reads as 3. Any non-negative value
     * therefore yields at least one sample.
     */
    public int getBatchSample() {
        return batchSample == 0 ? 1 : batchSample;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getHandprobeNo() {
        return handprobeNo;
    }

    public String getLowerLimit() {
        return lowerLimit;
    }

    public String getReadingDtm() {
        return readingDtm;
    }

    public String getUpperLimit() {
        return upperLimit;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getValue() {
        return value;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setReadingDtm(String readingDtm) {
        this.readingDtm = readingDtm;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
