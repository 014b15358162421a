/*
 * Holds one home screen tile: its display name, whether it is ticked, and two drawable resource
 * ids. Only the tick flag can change after construction.
 */
package com.quadarix.app.mono.management.main_screen_management;

public class ScreenManagementModel {

    private String screenName;
    private boolean isChecked;
    private int oldImgThumbnail;
    private int newImgThumbnail;

    public ScreenManagementModel(String screenName, boolean isChecked, int oldImgThumbnail, int newImgThumbnail) {
        this.screenName = screenName;
        this.isChecked = isChecked;
        this.oldImgThumbnail = oldImgThumbnail;
        this.newImgThumbnail = newImgThumbnail;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public int getNewImgThumbnail() {
        return newImgThumbnail;
    }

    public int getOldImgThumbnail() {
        return oldImgThumbnail;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
