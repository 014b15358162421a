/*
 * An eagerly created singleton holding a dialog, a message view, a button and a listener
 * reference, along with an empty listener interface.
 */
package com.quadarix.app.mono.utils;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialogClass {
    private static final CustomDialogClass instance = new CustomDialogClass();
    CustomDialogOnInputListener customDialogListener;
    private Dialog dialog;
    TextView message;
    Button no;

    private CustomDialogClass() {
    }

    public interface CustomDialogOnInputListener {
    }

}
