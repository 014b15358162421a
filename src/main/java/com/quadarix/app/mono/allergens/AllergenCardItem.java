/*
 * Holds one allergen card. The name and desc are fixed at construction, while the thumbnail
 * resource id, checked flag and date can change later. The adapter reads the name, flag and
 * thumbnail, and flips the flag on tap.
 */
package com.quadarix.app.mono.allergens;

public class AllergenCardItem {

    private final String name;
    private final int desc;
    private int thumbnail;
    /**
     * Read by the adapter to set the checked text state when a row is bound.
     */
    private boolean isChecked;
    private String date;

    public AllergenCardItem(String name, int desc, int thumbnail, boolean isChecked, String date) {
        this.name = name;
        this.desc = desc;
        this.thumbnail = thumbnail;
        this.isChecked = isChecked;
        this.date = date;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getDate() {
        return date;
    }

    public int getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }

}
