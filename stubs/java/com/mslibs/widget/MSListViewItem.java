// Stand-in for com.mslibs.widget.MSListViewItem of the MSLibs library (not served by any registry):
// one row of an MSPullListView: its position, the layout it inflates and the row's click listener.
package com.mslibs.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MSListViewItem {

	private final int position;
	private final Activity activity;
	private final int layout;
	private final View.OnClickListener onClickListener;

	public MSListViewItem(int position, Activity activity, int layout, View.OnClickListener onClickListener) {
		this.position = position;
		this.activity = activity;
		this.layout = layout;
		this.onClickListener = onClickListener;
	}

	/** The row's view: convertView when it was inflated from the same layout, else a new one. */
	View getView(View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null || !(view.getTag() instanceof Row) || ((Row) view.getTag()).layout != layout) {
			view = LayoutInflater.from(activity).inflate(layout, parent, false);
		}
		view.setTag(new Row(layout, position));
		view.setOnClickListener(onClickListener);
		view.setClickable(onClickListener != null);
		return view;
	}

	/** The tag of a row view: the layout it was inflated from and the position it shows. */
	static final class Row {
		final int layout;
		final int position;

		Row(int layout, int position) {
			this.layout = layout;
			this.position = position;
		}
	}
}
