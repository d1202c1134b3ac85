package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar in the colour of the route option (its background), filled with a light overlay up to
 * the progress.
 */
public class RoutingOptionProgressBar extends View {

	private final Paint mProgressPaint = new Paint();
	private float mProgress;

	public RoutingOptionProgressBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mProgressPaint.setColor(0x80FFFFFF);
	}

	/**
	 * @param progress from 0 (nothing done) to 1 (complete); values outside are clamped.
	 */
	public void setProgress(final float progress) {
		mProgress = Math.max(0.0f, Math.min(1.0f, progress));
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mProgressPaint);
	}
}
