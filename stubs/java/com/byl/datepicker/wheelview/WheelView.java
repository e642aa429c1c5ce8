// Stand-in for com.byl.datepicker.wheelview.WheelView of the wheel date picker library (not served by any
// registry): a vertical wheel that draws the adapter's items around the current one. A drag or fling moves
// it item by item, a tap above or below the centre moves that many items; cyclic wheels wrap around.
// The scrolling listeners hear when the user starts and when the wheel has settled.
package com.byl.datepicker.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

	/** How far a fling carries on, as the distance covered in this many seconds at the release speed. */
	private static final float FLING_SECONDS = 0.15f;

	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final int itemHeight;
	private final int touchSlop;

	/** Pixels the items are moved by a drag in progress (positive: moved down). */
	private float offset = 0;
	private float downY;
	private float lastY;
	private boolean dragging = false;
	private VelocityTracker velocityTracker;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(Math.max(1, textSize / 18));
		itemHeight = Math.max(1, Math.round(textSize * 2));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			currentItem = count - 1;
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Shows item index (wrapped on a cyclic wheel, kept in range otherwise); the scrolling listeners are not told. */
	public void setCurrentItem(int index) {
		offset = 0;
		currentItem = normalize(index);
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int normalize(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return Math.max(0, index);
		}
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	/** Moves by delta items; true when the wheel moved the whole way (false when it hit an end). */
	private boolean moveBy(int delta) {
		int target = currentItem + delta;
		currentItem = normalize(target);
		return cyclic || currentItem == target;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		int count = getItemsCount();
		float textWidth = 0;
		for (int i = 0; i < count && i < 100; i++) {
			textWidth = Math.max(textWidth, textPaint.measureText(adapter.getItemText(i)));
		}
		width += (int) Math.ceil(textWidth) + itemHeight;
		int height = getPaddingTop() + getPaddingBottom() + itemHeight * visibleItems;
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float textMiddle = (textPaint.descent() + textPaint.ascent()) / 2;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = normalize(index);
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * itemHeight + offset;
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
			textPaint.setColor(Color.argb((int) (255 * (1 - 0.8f * distance)), 0x33, 0x33, 0x33));
			textPaint.setFakeBoldText(i == 0 && offset == 0);
			canvas.drawText(adapter.getItemText(index), centerX, y - textMiddle, textPaint);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			lastY = y;
			dragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				lastY = y;
				notifyScrollingStarted();
			}
			if (dragging) {
				drag(y - lastY);
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				settle(Math.round(-(offset + velocityTracker.getYVelocity() * FLING_SECONDS) / itemHeight));
			} else {
				int steps = Math.round((y - getHeight() / 2f) / itemHeight);
				if (steps != 0) {
					notifyScrollingStarted();
					settle(steps);
				} else {
					performClick();
				}
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle(Math.round(-offset / itemHeight));
			}
			endTouch();
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** Follows the finger: whole items passed become the current item, the rest stays as offset. */
	private void drag(float dy) {
		offset += dy;
		while (offset >= itemHeight) {
			offset -= itemHeight;
			if (!moveBy(-1)) {
				offset = 0;
			}
		}
		while (offset <= -itemHeight) {
			offset += itemHeight;
			if (!moveBy(1)) {
				offset = 0;
			}
		}
		if ((!cyclic && currentItem == 0 && offset > 0)
				|| (!cyclic && currentItem == getItemsCount() - 1 && offset < 0)) {
			offset = 0;
		}
		invalidate();
	}

	/** Ends a scroll: moves by steps items, rests on a whole item and tells the listeners. */
	private void settle(int steps) {
		offset = 0;
		moveBy(steps);
		invalidate();
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingStarted(this);
		}
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
