/*
 * Holds one training topic for the by-topic spinner: a qual code, a display label, a checked flag
 * and a date. qual and label are fixed once constructed, while the flag and the date have setters.
 */
package com.quadarix.app.mono.start_training;

public class TopicsObject {
    private String qual;
    private String label;
    private boolean isChecked;
    private String date;

    public TopicsObject(String qual, String label, boolean isChecked,String date) {
        this.qual = qual;
        this.label = label;
        this.isChecked = isChecked;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getQual() {
        return qual;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // ArrayAdapter uses this text for the spinner rows.
        return label;
    }
}
