/*
 * Draws a full base circle, then an arc starting at twelve o'clock and sweeping clockwise over
 * progress/max of 360 degrees. In non-fill style, the integer percentage is drawn in the middle.
 * XML attributes set the colours, widths, text size, max and style, with defaults in code.
 * setProgress and onDraw synchronize on this view, and postInvalidate schedules the redraw on the
 * UI thread.
 */
package com.renmenia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renmenia.android.R;

/**
 * 圆环进度条：底环 roundColor，进度弧 roundProgressColor（STROKE 为弧线，FILL 为扇形），中间显示百分比。
 * setProgress 可在任意线程调用。
 */
public class RoundProgressBar extends View {

	/**
	 * style value for a filled sector; any other value draws a stroked arc.
	 */
	private static final int FILL = 1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor, roundProgressColor, textColor, style;
	private float roundWidth, textSize, max;
	private boolean textIsDisplayable;
	private float progress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float dp = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, 0xFFDDDDDD);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0xFF3BA9E8);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5 * dp);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, 0xFF3BA9E8);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		// Read as an integer but stored as a float, so the sweep and percentage divisions keep
		// their fractions.
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, 0);
		a.recycle();
	}

	public synchronized void setProgress(float progress) {
		// Clamped into 0..max; with a max of 100, a progress of 130 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Subtracting half the stroke width keeps the ring inside the view's bounds.
		float radius = Math.min(cx, cy) - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setColor(roundProgressColor);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		if (style == FILL) {
			// FILL_AND_STROKE together with useCenter in drawArc gives a pie slice instead of an
			// arc.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		// A progress of 25 out of 100 sweeps 90 degrees, from the top (-90) to the right (0).
		canvas.drawArc(oval, -90, 360 * progress / max, style == FILL, paint);

		if (textIsDisplayable && style != FILL) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// The percentage is truncated; 33.9 out of 100 shows 33%.
			String text = (int) (100 * progress / max) + "%";
			// The text is centred horizontally by its measured width. Adding a third of the text
			// size to cy lowers the baseline so the digits sit near the vertical centre.
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 3, paint);
		}
	}
}
