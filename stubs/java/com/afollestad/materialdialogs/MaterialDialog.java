// Stand-in for com.afollestad.materialdialogs.MaterialDialog 0.9 (served, but its support-library dependencies are not): an AlertDialog with a title, a message and one text input.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Unlike the library, whose dialog is a plain Dialog subclass with its own layout, this one is an
 * AlertDialog, so title, message and input take the platform dialog's look.
 */
public class MaterialDialog extends AlertDialog {
    protected MaterialDialog(Context context) {
        super(context);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mHint;
        private CharSequence mPrefill;
        private int mInputType = -1;
        private InputCallback mInputCallback;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder inputType(int type) {
            mInputType = type;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            mHint = hint;
            mPrefill = prefill;
            mInputCallback = callback;
            return this;
        }

        public MaterialDialog show() {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            final EditText input = new EditText(mContext);
            input.setHint(mHint);
            input.setText(mPrefill);
            if (mInputType != -1) {
                input.setInputType(mInputType);
            }
            dialog.setTitle(mTitle);
            dialog.setMessage(mContent);
            dialog.setView(input);
            dialog.setButton(BUTTON_POSITIVE, mContext.getText(android.R.string.ok),
                    (d, which) -> mInputCallback.onInput(dialog, input.getText()));
            dialog.show();
            return dialog;
        }
    }
}
