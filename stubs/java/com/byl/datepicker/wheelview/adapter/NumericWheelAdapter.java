// Stand-in for com.byl.datepicker.wheelview.adapter.NumericWheelAdapter of the wheel date picker library
// (not served by any registry): the numbers min..max as wheel items, formatted and followed by a label.
package com.byl.datepicker.wheelview.adapter;

import android.content.Context;

import java.util.Locale;

public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;
	private String label;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	/**
	 * @param context the wheel's context (the texts need nothing from it)
	 * @param format a String.format pattern for one int (e.g. "%02d"), or null for the plain number
	 */
	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/** Text shown after each number (e.g. "年"). */
	public void setLabel(String label) {
		this.label = label;
	}

	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	/** The text of item index (0 is minValue), or null outside the range. */
	public String getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		String text = format != null ? String.format(Locale.US, format, value) : Integer.toString(value);
		return label != null ? text + label : text;
	}
}
