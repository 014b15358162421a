package com.quadarix.app.mono.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the field's text would parse as a number between min and max, or
 * as the first digits of one.
 */
public class InputFilterMinMax implements InputFilter {

	private long min, max;

	public InputFilterMinMax(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		this.min = Long.parseLong(min);
		this.max = Long.parseLong(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		LogUtils.debug("iq13 filter");
		try {
			// Builds the field text as it would be after the edit. Non-numeric input throws and is
			// rejected below.
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			if (result.isEmpty())
				return null;
			int input = Integer.parseInt(result);
			if (isInRange(min, max, input))
				return null;
			// A number below the range is kept while more digits can still bring it into range.
			for (long low = input * 10L, high = low + 9; input > 0 && low <= Math.max(min, max); low *= 10, high = high * 10 + 9)
				if (high >= Math.min(min, max))
					return null;
		} catch (NumberFormatException nfe) {
			LogUtils.error("Exception is ", String.valueOf(nfe.getMessage()));
		}
		// An empty string drops the edit, while null above keeps it as typed.
		return "";
	}

	private boolean isInRange(long a, long b, long c) {
		LogUtils.debug("iq13 isInRange");
		// Bounds may come in either order and both are inclusive, so (10, 1) accepts 1 through 10.
		return b > a ? c >= a && c <= b : c >= b && c <= a;

	}

}
