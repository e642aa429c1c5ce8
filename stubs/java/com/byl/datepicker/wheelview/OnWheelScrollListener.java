// Stand-in for com.byl.datepicker.wheelview.OnWheelScrollListener of the wheel date picker library
// (not served by any registry): told when the user starts and ends scrolling a WheelView.
package com.byl.datepicker.wheelview;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	/** The wheel has settled; getCurrentItem() gives the item it stopped at. */
	void onScrollingFinished(WheelView wheel);
}
