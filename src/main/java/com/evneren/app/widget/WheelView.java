/*
 * Shows a list of strings as a three-row scrolling picker whose middle row is the selection.
 * setItems pads the list with one blank row above and below and builds one TextView per row inside
 * a vertical LinearLayout. selectedIndex counts rows including the top blank one and is shared by
 * every path: onScrollChanged moves the highlight while scrolling, scrollerTask snaps to a row
 * after a touch ends and the scroll stops, and a tap scrolls the tapped row to the middle. The
 * listener is told only after a snap or a tap.
 */
package com.evneren.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of text items: the middle row is the selection. The list is padded with one blank row
 * above and below, so the index handed to OnWheelViewListener.onSelected is 1-based (position + 1).
 * Scrolling snaps to a row when it stops; a tap on a row selects it.
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	/**
	 * With one blank row on top, the row at index i sits in the middle when scrollY is (i -
	 * OFFSET) * itemHeight.
	 */
	private static final int OFFSET = 1;

	private static final int DISPLAY_ITEM_COUNT = OFFSET * 2 + 1;

	private static final int COLOR_SELECTED = 0xFF333333;

	private static final int COLOR_NORMAL = 0xFFBBBBBB;

	private LinearLayout views;

	private final List<String> items = new ArrayList<String>();

	private int selectedIndex = OFFSET;

	private int itemHeight;

	private int initialY;

	private Paint linePaint;

	private OnWheelViewListener onWheelViewListener;

	/**
	 * Polls every 50 ms until scrollY stops changing, so a fling that continues after release is
	 * waited out; then it rounds to the nearest row. With itemHeight 80 and scrollY 130, the
	 * remainder is 50, which is over 40, so it scrolls to 160 and selects row 1 + 1 + 1 = 3.
	 */
	private final Runnable scrollerTask = new Runnable() {
		@Override
		public void run() {
			int newY = getScrollY();
			if (initialY != newY) {
				initialY = newY;
				postDelayed(this, 50);
				return;
			}
			int remainder = initialY % itemHeight;
			int divided = initialY / itemHeight;
			if (remainder == 0) {
				selectedIndex = divided + OFFSET;
			} else if (remainder > itemHeight / 2) {
				smoothScrollTo(0, initialY - remainder + itemHeight);
				selectedIndex = divided + OFFSET + 1;
			} else {
				smoothScrollTo(0, initialY - remainder);
				selectedIndex = divided + OFFSET;
			}
			refreshItemView();
			onSelectedCallBack();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		// 40 dp in pixels, rounded, so density 2 gives 80. The guard keeps itemHeight positive
		// because the snap and scroll code divides by it.
		itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);
		if (itemHeight <= 0) {
			itemHeight = 40;
		}
		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#FFDDDDDD"));
		linePaint.setStrokeWidth(Math.max(1, itemHeight / 40f));
		// Lets onDraw run so the two divider lines get drawn.
		setWillNotDraw(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	/**
	 * Replaces all rows; a null list leaves only the two blank rows, and the highlight goes back
	 * to the first real item.
	 */
	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < OFFSET; i++) {
			items.add("");
		}
		if (list != null) {
			items.addAll(list);
		}
		for (int i = 0; i < OFFSET; i++) {
			items.add("");
		}
		views.removeAllViews();
		// Views are created only once items has its final size, because createView uses
		// items.size() to tell blank rows from real ones.
		for (int i = 0; i < items.size(); i++) {
			views.addView(createView(items.get(i), i));
		}
		selectedIndex = OFFSET;
		refreshItemView();
		requestLayout();
	}

	/** Selects the item at position (0-based in the list given to setItems). */
	public void setSelection(int position) {
		selectedIndex = position + OFFSET;
		refreshItemView();
		// The row at position is centred at this scrollY. ScrollView limits scrollTo to the
		// laid-out content height, so the posted call repeats the scroll after the pending layout.
		// No listener is called here.
		final int y = position * itemHeight;
		scrollTo(0, y);
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(0, y);
			}
		});
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	private TextView createView(String item, final int index) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setText(item);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(COLOR_NORMAL);
		// Only real rows get a click listener, so the blank padding rows can't be tapped.
		if (index >= OFFSET && index < items.size() - OFFSET) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndex = index;
					refreshItemView();
					// Index 3 scrolls to 2 * itemHeight, which brings that row to the middle.
					smoothScrollTo(0, (index - OFFSET) * itemHeight);
					onSelectedCallBack();
				}
			});
		}
		return tv;
	}

	private void refreshItemView() {
		// Colours every row, so only the row at selectedIndex ends up dark.
		for (int i = 0; i < views.getChildCount(); i++) {
			View child = views.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTextColor(i == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
			}
		}
	}

	private void onSelectedCallBack() {
		// Skips the call when selectedIndex is past the rows, which items.get would reject.
		if (onWheelViewListener != null && selectedIndex < items.size()) {
			onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Picks the row nearest the middle, rounding half up: scrollY 130 with itemHeight 80 gives
		// (130 + 40) / 80 + 1 = 3. Only real rows move the highlight here.
		int index = (t + itemHeight / 2) / itemHeight + OFFSET;
		if (index >= OFFSET && index < items.size() - OFFSET && index != selectedIndex) {
			selectedIndex = index;
			refreshItemView();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Recording the release position lets scrollerTask tell a running fling from a stopped
		// scroll; removing any queued run first keeps a single poll going.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			initialY = getScrollY();
			removeCallbacks(scrollerTask);
			postDelayed(scrollerTask, 50);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is forced to exactly three rows, whatever the parent allows.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(itemHeight * DISPLAY_ITEM_COUNT, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The canvas is in scrolled coordinates, so adding getScrollY keeps both lines fixed
		// around the middle row on screen.
		float top = getScrollY() + itemHeight * OFFSET;
		float bottom = top + itemHeight;
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
	}
}
