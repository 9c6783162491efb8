/*
 * Draws the image as ImageView does into an offscreen layer, erases everything outside a centred
 * circle, then draws up to two concentric rings around it. onSizeChanged rebuilds the circle path
 * on every size change and onDraw depends on it. The radius shrinks by one border thickness for
 * each ring colour that is set, and a colour of 0 disables its ring.
 */
package com.renmenia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renmenia.android.R;

/**
 * 圆形图片：按 ImageView 的方式绘制图片后只保留中心圆内的部分，可在外面画内、外两层边框
 * （roundedimageview: border_thickness, border_inside_color, border_outside_color）。
 */
public class RoundImageView extends ImageView {

	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mask = new Path();
	private float borderThickness, radius;
	private int insideColor, outsideColor;

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimension(R.styleable.roundedimageview_border_thickness, 0);
		// A colour of 0 means no ring, so a fully transparent black ring cannot be requested.
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderThickness);
		// Inverse winding fills everything outside the circle, so drawing the path with the
		// clearing paint erases the corners.
		mask.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int rings = (insideColor != 0 ? 1 : 0) + (outsideColor != 0 ? 1 : 0);
		// For a 200x160 view with thickness 10 and both colours set, the radius is 80 - 20 = 60.
		radius = Math.min(w, h) / 2f - rings * borderThickness;
		mask.reset();
		mask.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The separate layer lets CLEAR erase only the image's pixels, not whatever was already
		// drawn below this view.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		canvas.drawPath(mask, clearPaint);
		canvas.restoreToCount(saveCount);
		// Strokes are centred on their radius, so half a thickness out puts the inner ring just
		// outside the image. With radius 60 and thickness 10, the rings sit at 65 and 75 and reach
		// the view edge at 80.
		float r = radius + borderThickness / 2;
		if (insideColor != 0) {
			drawRing(canvas, r, insideColor);
			r += borderThickness;
		}
		if (outsideColor != 0) {
			drawRing(canvas, r, outsideColor);
		}
	}

	private void drawRing(Canvas canvas, float r, int color) {
		borderPaint.setColor(color);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, borderPaint);
	}
}
