/*
 * Android input filter that accepts an edit only when the resulting text, read as a number and
 * truncated to int, falls between two bounds given as strings.
 */
package com.quadarix.app.mono.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class CustomInputFilter implements InputFilter {
    private int max;
    private int min;

    /**
     * parseInt throws NumberFormatException for non-numeric bounds, and this constructor does not
     * catch it.
     */
    public CustomInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
        try {
            // Builds the text the field would hold: dst without the range dstart to dend, with all
            // of src inserted at dstart. For example, "12" with "5" typed at the end becomes
            // "125".
            String newVal = dst.toString().substring(0, dstart) + dst.toString().substring(dend, dst.toString().length());
            newVal = newVal.substring(0, dstart) + src.toString() + newVal.substring(dstart, newVal.length());
            // A lone minus sign or point cannot be parsed yet; a deletion (end 0) is refused with
            // "", and otherwise newVal is returned as the replacement.
            if (newVal.equals("-") || newVal.equals(".")) {
                return end == 0 ? "" : newVal;
            }
            double input = Double.parseDouble(newVal);
            // Returning null keeps the edit as typed; the int cast truncates, so with max 100 the
            // value 100.9 is accepted.
            if (isInRange(min, max, (int) input)) return null;
        } catch (NumberFormatException e) {
            LogUtils.error( "Exception is ", String.valueOf(e.getMessage()));
        }
        return "";
    }

    /**
     * The bound order does not matter: (10, 1, 5) and (1, 10, 5) are both true.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
