/*
 * Callback with no arguments, fired when a data load completes.
 */
package com.quadarix.app.mono.todays_checks.interfaces;

public interface OnDataLoadListener {
    void onDataLoaded();
}
