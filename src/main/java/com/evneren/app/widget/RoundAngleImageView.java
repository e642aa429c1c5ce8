/*
 * Clips an ImageView's drawing to a rounded rectangle that covers the whole view. The two setters
 * store the corner radii and request a redraw. onDraw rebuilds the clip path each frame from the
 * current size.
 */
package com.evneren.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose corners are cut round with the radii xRadius / yRadius (pixels). */
public class RoundAngleImageView extends ImageView {

	private float xRadius;

	private float yRadius;

	private final Path clipPath = new Path();

	private final RectF rect = new RectF();

	public RoundAngleImageView(Context context) {
		super(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setxRadius(float xRadius) {
		this.xRadius = xRadius;
		invalidate();
	}

	public void setyRadius(float yRadius) {
		this.yRadius = yRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With both radii at zero or below, the image draws unclipped; one positive radius is
		// enough to turn clipping on.
		if (xRadius <= 0 && yRadius <= 0) {
			super.onDraw(canvas);
			return;
		}
		// Saving before clipping and restoring to that count afterwards keeps the clip from
		// reaching anything drawn later on this canvas.
		int save = canvas.save();
		// Rebuilt on each draw so a size change since the last frame is picked up; the path and
		// rect are reused rather than allocated per frame.
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, xRadius, yRadius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
