package com.quadarix.app.mono.main.utility;

import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

public class LayoutUtil {

    private LayoutUtil() {
        // Prevent from instantiation.
    }

    /**
     * This will set the soft keyboard state to always be hidden.
     *
     * @param baseActivity activity whose window is adjusted; ignored if null
     */

    public static void setSoftInputAlwaysHidden(final FragmentActivity baseActivity) {
        // A null window is skipped the same way as a null activity, so an early call is a no-op.
        if (baseActivity != null) {
            if (baseActivity.getWindow() != null)
                baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

}
