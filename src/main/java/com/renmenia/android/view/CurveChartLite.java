/*
 * Draws two temperature curves, left and right, over a fixed five-degree grid, and lets the user
 * drag, pinch and tap the chart. Data enters through setChartData, which trims each list to the
 * number of columns that fit. It then rebuilds the axis scale and pixel points in buildXYScale and
 * paints grid, curves and L/R tags once into an off-screen bitmap in buildBmpCache. onDraw only
 * copies part of that cached bitmap, shifted by the scroll offset. Touch handling updates the
 * scroll offset and the selected node, and reports flips, clicks and pinch direction to an
 * ICurveChartTouchListener. The inner Surface holds all geometry and paints; Surface.init must run
 * after onMeasure has stored the view size.
 */
package com.renmenia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.renmenia.android.MyApplication;
import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.ICurveChartTouchListener;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.view.data.TempDot;
import com.renmenia.android.view.data.TempPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chart View
 */
public class CurveChartLite extends View {
	// y axis temperature labels
	private int YTemp1, YTemp2, YTemp3, YTemp4, YTemp5;
	/**
	 * Set only outside the layout editor, because isInEditMode views have no real application
	 * context to cast.
	 */
	private MyApplication app;
	/**
	 * chartBmp caches the full grid plus curves; yAxisBmp is a strip cut from its left edge
	 * holding the axis labels.
	 */
	private Bitmap chartBmp, yAxisBmp;
	private boolean isExactlyScaleGesture;// 判断是否是Scale手势
	/**
	 * Built in buildBmpCache from a JPEG copy of chartBmp and used by drawSelf only when
	 * pointCount exceeds Surface.MIN_POINTCOUNT.
	 */
	BitmapRegionDecoder mDecoder;
	/**
	 * Receives a Message from Surface.init with arg1 = viewRight and arg2 = viewLeft each time the
	 * geometry is recomputed.
	 */
	public Handler.Callback mCallback;
	// data for drawing
	private double maxYTemp = 35, minYTemp = 30;
	/**
	 * The lists keep only the last surface.pointCount entries passed to setChartData; the matching
	 * TempPoint lists hold their pixel positions.
	 */
	private ArrayList<TempDot> firstTempDayList = new ArrayList<TempDot>(); // left temp list
	private ArrayList<TempPoint> firstTempPointList = new ArrayList<TempPoint>(); // left node
	private ArrayList<TempDot> secondTempDayList = new ArrayList<TempDot>(); // right temp list
	private ArrayList<TempPoint> secondTempPointList = new ArrayList<TempPoint>();
	/**
	 * Read only by findPointF callers; nothing in this class fills it.
	 */
	ArrayList<PointF> pointFs = new ArrayList<PointF>();
	private Timer tooltipTimer = null;
	
	Rect mRect = new Rect();

	public Surface surface;

	// 当前滚动的位置
	private float mPosX = 0, mCurrentPosX = 0;
	/**
	 * Column index of the node under the last ACTION_DOWN, or -1 when none is selected; a 2 s
	 * timer resets it to -1.
	 */
	private int touchNodeIndex = -1;
	/**
	 * Running pinch total from ScaleListener; positive means the fingers moved together. It is
	 * reset to 0 on each ACTION_UP and on every data rebuild.
	 */
	private float totalScale = 0;

	// redraws the view when the tooltip timer fires
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	/********************** Initial Method ****************************/

	// supported Context location, call method.
	public CurveChartLite(Context context) {
		// Every constructor ends in initComponent so surface and the scale detector exist before
		// the first measure or touch.
		super(context);
		initComponent(context);
	}

	// supported Context location and AttributeSet for xml file parser
	public CurveChartLite(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	// supported Context location, AttributeSet for xml file parser and construct method defStyle
	public CurveChartLite(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent(context);
	}

	// doing Initial Component
	public void initComponent(Context context) {
		// isInEditMode is true in the layout editor, where getApplicationContext cannot be cast to
		// MyApplication.
		if (!isInEditMode()) {
			app = (MyApplication) context.getApplicationContext();
		}
		// call surface instance
		surface = new Surface(context);
		// Must exist before the first touch, since dispatchTouchEvent feeds every event to it
		// without a null check.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	// drawing process first stage, must set view's with and height
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Surface.init later derives every row, column and padding size from these two values, so
		// chart data set before the first measure uses the 500 x 400 defaults.
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// get view's width and height for drawing
		surface.width = MeasureSpec.getSize(widthMeasureSpec);
		surface.height = MeasureSpec.getSize(heightMeasureSpec);
	}

	// drawing process second stage, doing layout
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A layout change rebuilds the chart for the new size from copies of the data
		// setChartData last kept; setChartData clears those lists before it fills them.
		if (changed) setChartData(new ArrayList<TempDot>(firstTempDayList), new ArrayList<TempDot>(secondTempDayList));
		super.onLayout(changed, l, t, r, b);
	}

	// 测试数据
	protected ArrayList<TempDot> getInitTempDayList() {
		// Builds 20 hourly samples starting at midnight today, with temperatures in the range 35
		// to 38.
		ArrayList<TempDot> result = new ArrayList<TempDot>();
		Calendar beginTime = Calendar.getInstance();
		beginTime.setTime(new Date());
		beginTime.set(Calendar.HOUR_OF_DAY, 0);
		beginTime.set(Calendar.MINUTE, 0);
		beginTime.set(Calendar.SECOND, 0);
		beginTime.set(Calendar.MILLISECOND, 0);
		for (int j = 0; j < 20; j++) {
			beginTime.set(Calendar.HOUR_OF_DAY, j);
			TempDot tempDay = new TempDot();
			tempDay.temp = Kit.formatDouble(35.0 + Math.random() * 3.0, "#.00"); // double型数据，四舍五入，保留两位小数
			tempDay.date = beginTime.getTimeInMillis();
			result.add(tempDay);
		}
		return result;
	}

	/********************** Set data for Line charts ****************************/

	// 设置两条曲线的数据，每条只保留最后 pointCount 个点
	public void setChartData(ArrayList<TempDot> firstTemp, ArrayList<TempDot> secondTemp) {
		
		// init must run first: it recomputes pointCount, which is used to trim the lists below.
		surface.init();
		firstTempPointList = new ArrayList<TempPoint>();
		firstTempDayList.clear();
		// Keeps the newest points only. With pointCount 5 and 8 samples, rightIndex is 3 and
		// indices 3..7 are kept; with 4 samples, rightIndex is -1 and all are kept.
		int rightIndex = firstTemp.size() - surface.pointCount;
		if (rightIndex > 0) {
			firstTempDayList.addAll(firstTemp.subList(rightIndex, firstTemp.size()));
		} else {
			firstTempDayList.addAll(firstTemp);
		}
		secondTempPointList = new ArrayList<TempPoint>();
		secondTempDayList.clear();
		rightIndex = secondTemp.size() - surface.pointCount;
		if (rightIndex > 0) {
			secondTempDayList.addAll(secondTemp.subList(rightIndex, secondTemp.size()));
		} else {
			secondTempDayList.addAll(secondTemp);
		}
		buildChartData();
	}

	// 建立图表数据
	private void buildChartData() {
		// Any failure, for example a bitmap allocation error, is printed and swallowed, and the
		// previous drawing stays on screen.
		try {
			buildXYScale();
			buildBmpCache();
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置XY坐标的刻度
	private void buildXYScale() {
		// Double.MIN_VALUE in a TempDot marks a missing reading. It never raises the maximum, and
		// it maps to y = 0 instead of a grid position.
		ArrayList<Double> firstTempValueList = new ArrayList<Double>();
		ArrayList<Double> secondTempValueList = new ArrayList<Double>();
		// 获取最大温度，用于确定Y轴刻度
		double maxValue = 35;
		// The maximum starts at 35, so the scale never tops out below 36 even when every reading
		// is lower or missing.
		for (TempDot tempDay : firstTempDayList) {
			Double temp = tempDay.temp;
			firstTempValueList.add(temp);
			if (!temp.equals(Double.MIN_VALUE) && temp > maxValue) maxValue = temp;
		}
		for (TempDot tempDay : secondTempDayList) {
			Double temp = tempDay.temp;
			secondTempValueList.add(temp);
			if (!temp.equals(Double.MIN_VALUE) && temp > maxValue) maxValue = temp;
		}
		// Y轴最大刻度
		maxValue = Math.ceil(maxValue + 1);
		// Top is one degree above the rounded-up maximum, capped at 40, and the grid always spans
		// exactly five degrees below it. Example: a maximum of 37.3 gives ceil(38.3) = 39, labels
		// 38..34 and minYTemp 34; a maximum of 39.5 gives 41, capped to 40, so minYTemp is 35.
		if (maxValue > 40) maxValue = 40;
		maxYTemp = Kit.formatDouble(maxValue, "#.00"); // double型数据，四舍五入，保留两位小数
		YTemp5 = (int) (maxValue - 1);
		YTemp4 = (int) (maxValue - 2);
		YTemp3 = (int) (maxValue - 3);
		YTemp2 = (int) (maxValue - 4);
		YTemp1 = (int) (maxValue - 5);
		minYTemp = Kit.formatDouble(Double.valueOf(YTemp1), "#.00"); // double型数据，四舍五入，保留两位小数

		// New data resets scrolling, selection and pinch state so old offsets cannot point past
		// the new chart.
		mPosX = 0;
		mCurrentPosX = 0;
		totalScale = 0;
		touchNodeIndex = -1;
		// Point i sits at the left edge of column i. Y is measured up from colBottom in proportion
		// to the temperature's place in the five-degree band.
		for (int i = 0; i < firstTempValueList.size(); i++) {
			Double temp = firstTempValueList.get(i);
			TempPoint tempPoint = new TempPoint();
			tempPoint.setX(i * surface.colWidth + surface.leftPadding);
			if (temp == Double.MIN_VALUE) {
				tempPoint.setY(0);
			} else {
				// Example with minYTemp 34: 36.5 gives scale 0.5, so y = colBottom - tableHeight /
				// 2. Readings outside the band are clamped to its bottom or top edge.
				double scale = (temp - minYTemp) / 5.0;
				if (scale < 0) scale = 0;
				if (scale > 1) scale = 1;
				int yValue = (int) (surface.tableHeight * scale);
				tempPoint.setY(surface.colBottom - yValue);
			}
			tempPoint.setTempValue(temp);
			firstTempPointList.add(tempPoint);
		}
		for (int i = 0; i < secondTempValueList.size(); i++) {
			Double temp = secondTempValueList.get(i);
			TempPoint tempPoint = new TempPoint();
			tempPoint.setX(i * surface.colWidth + surface.leftPadding);
			if (temp == Double.MIN_VALUE) {
				tempPoint.setY(0);
			} else {
				double scale = (temp - minYTemp) / 5.0;
				if (scale < 0) scale = 0;
				if (scale > 1) scale = 1;
				int yValue = (int) (surface.tableHeight * scale);
				tempPoint.setY(surface.colBottom - yValue);
			}
			tempPoint.setTempValue(temp);
			secondTempPointList.add(tempPoint);
		}
	}

	public void setmCallback(Handler.Callback mCallback) {
		this.mCallback = mCallback;
	}

	/**
	 * Frees the previous bitmaps first; otherwise each data update would keep two full-size ARGB
	 * bitmaps alive.
	 */
	private void buildBmpCache() {
		releaseBitmap();
		// 关键变量
		int width = (int) surface.chartWidth;
		// The bitmap is at least as wide as the view, so drawTable always has a full-width
		// background.
		if (width < surface.width) width = surface.width;
		chartBmp = Bitmap.createBitmap(width, surface.height, Bitmap.Config.ARGB_8888);
		// 获得chartBmp的焦点并绘制表格
		Canvas chartCanvas = new Canvas(chartBmp);
		// drawTable must run before drawChart: it also cuts yAxisBmp from chartBmp, so the axis
		// strip holds only grid and labels, with no curve pixels.
		drawTable(chartCanvas);
		drawChart(chartCanvas);

		try {
			// The decoder reads a JPEG-encoded copy of the chart, so the regions it returns carry
			// no alpha.
			mDecoder = BitmapRegionDecoder.newInstance(bmp2InputStream(chartBmp), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		System.gc();
		super.onDraw(canvas);
		drawSelf(canvas);
	}

	/**
	 * Called before every rebuild. It nulls the fields after recycling so drawSelf's null check
	 * stops drawing from a recycled bitmap; the region decoder's native memory is freed too.
	 */
	public void releaseBitmap() {
		if (mDecoder != null) {
			mDecoder.recycle();
			mDecoder = null;
		}
		if (chartBmp != null) {
			chartBmp.recycle();
			chartBmp = null;
		}
		if (yAxisBmp != null) {
			yAxisBmp.recycle();
			yAxisBmp = null;
		}
	}

	/**
	 * 将Bitmap转换成InputStream
	 */
	public InputStream bmp2InputStream(Bitmap bm) {
		// Encodes at JPEG quality 100 into memory and wraps the bytes. The whole encoded image
		// stays in memory as long as the returned stream is referenced.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

	// 实现绘制自己
	private void drawSelf(Canvas canvas) {
		// Drawing errors are printed and swallowed so one bad frame does not crash the view.
		try {
			if (chartBmp == null || chartBmp.isRecycled() || yAxisBmp.isRecycled()) {
				return;
			}
			// 滚动区域
			float offsetX = mCurrentPosX;
			// Clamps the scroll offset to [width - chartWidth, 0]. Example: width 500 and
			// chartWidth 1000 allow offsets from -500 to 0, so the chart cannot be dragged past
			// either edge.
			if (offsetX > 0) {
				offsetX = 0;
			} else if (offsetX < surface.width - surface.chartWidth) {
				offsetX = surface.width - surface.chartWidth;
			}
			// With the values Surface.init computes, chartWidth never exceeds width, so in that
			// case the offset here is 0.
			if (surface.chartWidth < surface.width) offsetX = 0;
			// With few columns the whole cached bitmap is drawn at the offset. Otherwise only a
			// view-sized window starting at -offsetX is decoded from mDecoder, and the axis strip
			// is redrawn on top once scrolled.
			if (surface.pointCount <= Surface.MIN_POINTCOUNT) {
				canvas.drawBitmap(chartBmp, offsetX, 0, surface.pointPaint);
			} else if (surface.pointCount > Surface.MIN_POINTCOUNT && mDecoder != null) {
				// offsetX is zero or negative here, so iOffset is the non-negative left edge of
				// the window inside the cached chart.
				int iOffset = (int) offsetX * -1;
				mRect.set(iOffset, 0, iOffset + surface.width, surface.height);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Bitmap bm = mDecoder.decodeRegion(mRect, options);
				canvas.drawBitmap(bm, 0, 0, surface.pointPaint);
				// 画y坐标轴
				if (offsetX < 0) canvas.drawBitmap(yAxisBmp, 0, 0, surface.pointPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 绘制表格
	private void drawTable(Canvas canvas) {
		// Vertical lines mark each column boundary in tablePaint2. Four fainter lines are drawn
		// one row height apart to the left of each boundary; since colWidth is five row heights,
		// every cell becomes a square sub-grid.
		canvas.drawColor(surface.Color_BG);
		// 绘制表格
		float colTop = surface.topPadding;
		float colBottom = surface.colBottom;
		// Runs pointCount + 1 times so both the first and last column edges are drawn.
		for (float i = 0; i <= surface.pointCount; i++) {
			float colPostion = surface.leftPadding + surface.colWidth * i;
			canvas.drawLine(colPostion, colTop, colPostion, colBottom, surface.tablePaint2);
			if (i > 0) {
				for (int col = 1; col <= 4; col++) {
					float subcolPostion = colPostion - col * surface.unitRowHeight;
					canvas.drawLine(subcolPostion, colTop, subcolPostion, colBottom, surface.tablePaint1);
				}
			}
		}
		float rowLeft = surface.leftPadding;
		float rowRight = surface.chartWidth - surface.rightPadding;
		// 25 rows span five degrees, so every fifth line in tablePaint2 marks a whole degree and
		// the others mark 0.2-degree steps.
		for (float i = 0; i <= surface.UnitRowCount; i++) {
			float rowPostion = surface.topPadding + surface.unitRowHeight * i;
			if (i % 5 == 0) {
				canvas.drawLine(rowLeft, rowPostion, rowRight, rowPostion, surface.tablePaint2);
			} else {
				canvas.drawLine(rowLeft, rowPostion, rowRight, rowPostion, surface.tablePaint1);
			}
		}
		// Labels sit at each fifth row. The top label is nudged down and the bottom label nudged
		// up by half of fontSize so both stay inside the table.
		float halfTextHeight = surface.unitTextSize / 2;
		float textMarginTop = surface.topPadding + halfTextHeight - 2;
		canvas.drawText(((int) maxYTemp) + "℃", surface.textMarginLeft, textMarginTop + surface.fontSize / 2, surface.unitTextPaint);
		canvas.drawText(YTemp5 + "℃", surface.textMarginLeft, textMarginTop + surface.tableHeight / 5, surface.unitTextPaint);
		canvas.drawText(YTemp4 + "℃", surface.textMarginLeft, textMarginTop + surface.tableHeight / 5 * 2, surface.unitTextPaint);
		canvas.drawText(YTemp3 + "℃", surface.textMarginLeft, textMarginTop + surface.tableHeight / 5 * 3, surface.unitTextPaint);
		canvas.drawText(YTemp2 + "℃", surface.textMarginLeft, textMarginTop + surface.tableHeight / 5 * 4, surface.unitTextPaint);
		canvas.drawText(YTemp1 + "℃", surface.textMarginLeft, textMarginTop + surface.tableHeight - surface.fontSize / 2, surface.unitTextPaint);
		surface.unitYTemp = "( ℃ )";
		// 截取左侧Y轴部分，滚动时单独绘制
		yAxisBmp = Bitmap.createBitmap(chartBmp, 0, 0, surface.leftPadding + 1, surface.height);
	}

	// 绘制曲线图标
	private void drawChart(Canvas canvas) {
		// The same pixel points are used for curves and tags, so the tags stay attached to the
		// last visible reading of each line.
		drawLine(canvas, firstTempPointList, secondTempPointList, surface.colWidth, surface.circleRadius, surface.firstLinePaint);
		drawHintLeftRight(canvas, firstTempPointList, secondTempPointList, surface);
	}

	/***
	 * 绘制左右标记的提示
	 * 
	 * @param canvas
	 */
	private void drawHintLeftRight(Canvas canvas, ArrayList<TempPoint> firstTempPointList, ArrayList<TempPoint> secondTempPointList, Surface surface2
			) {
		// Each tag anchors at the last valid reading of its line; a line with no valid reading
		// gets no tag.
		TempPoint rightLastLTP = null;
		TempPoint rightLastRTP = null;
		if (firstTempPointList != null && !firstTempPointList.isEmpty()) rightLastLTP = getLastValidTempPoint(firstTempPointList);
		if (secondTempPointList != null && !secondTempPointList.isEmpty()) rightLastRTP = getLastValidTempPoint(secondTempPointList);
		// Tags are squares two row heights wide, and the letter is sized to that height.
		float tagWidth = (int) surface.unitRowHeight * 2;
		float tagHeight = (int) surface.unitRowHeight * 2;
		// Tags are placed 2 dp to the right of their point, with the point at the tag's bottom
		// edge.
		float rMagin = Kit.dp2px(2, getResources());

		surface.rPaint.setTextSize(tagHeight);
		surface.lPaint.setTextSize(tagHeight);

		Rect rect = new Rect();
		// Bounds of "R" are measured once and used to center both letters; L and R share the same
		// paint settings.
		surface.lPaint.getTextBounds("R", 0, 1, rect);

		float left, right, top, bottom;
		float left2, right2, top2, bottom2;
		if (rightLastLTP != null && rightLastRTP != null) {
			left = rightLastLTP.getX() + rMagin;
			right = rightLastLTP.getX() + rMagin + tagWidth;
			top = rightLastLTP.getY() - tagHeight;
			bottom = rightLastLTP.getY();

			left2 = rightLastRTP.getX() + rMagin;
			right2 = rightLastRTP.getX() + rMagin + tagWidth;
			top2 = rightLastRTP.getY() - tagHeight;
			bottom2 = rightLastRTP.getY();
			// When the tags overlap vertically, the one whose top is higher, or the left tag when
			// the tops are equal, moves one tag width to the left so both stay readable.
			float minus = isCollisionWithRect(top, tagHeight, top2, tagHeight);
			if (minus != 0) {
				if (top <= top2) {
					left = left - tagWidth;
					right = right - tagWidth;
				} else {
					left2 = left2 - tagWidth;
					right2 = right2 - tagWidth;
				}
			}
			RectF rect0 = new RectF(left, top, right, bottom);// 圆角矩形区域
			canvas.drawRoundRect(rect0, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.leftPaint);
			RectF rect1 = new RectF(left2, top2, right2, bottom2);// 圆角矩形区域
			canvas.drawRoundRect(rect1, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.rightPaint);
			// Horizontal centering uses the glyph's right bound. Vertical centering puts the
			// baseline at top + (tagHeight + glyphHeight) / 2.
			canvas.drawText("L", (tagWidth - rect.right) / 2 + left, (tagHeight - Math.abs(rect.bottom - rect.top)) / 2 + top + Math.abs(rect.bottom - rect.top), surface.lPaint);
			canvas.drawText("R", (tagWidth - rect.right) / 2 + left2, (tagHeight - Math.abs(rect.bottom - rect.top)) / 2 + top2 + Math.abs(rect.bottom - rect.top), surface.rPaint);
		} else if (rightLastRTP != null) {
			// Only the right line has a valid point, so its tag keeps its default position without
			// a collision check.
			left2 = rightLastRTP.getX() + rMagin;
			right2 = rightLastRTP.getX() + rMagin + tagWidth;
			top2 = rightLastRTP.getY() - tagHeight;
			bottom2 = rightLastRTP.getY();
			RectF rect1 = new RectF(left2, top2, right2, bottom2);// 圆角矩形区域
			canvas.drawRoundRect(rect1, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.rightPaint);
			canvas.drawText("R", (tagWidth - rect.right) / 2 + left2, (tagHeight - Math.abs(rect.bottom - rect.top)) / 2 + top2 + Math.abs(rect.bottom - rect.top), surface.rPaint);

		} else if (rightLastLTP != null) {
			// Only the left line has a valid point, so its tag is drawn at its default position.
			left = rightLastLTP.getX() + rMagin;
			right = rightLastLTP.getX() + rMagin + tagWidth;
			top = rightLastLTP.getY() - tagHeight;
			bottom = rightLastLTP.getY();

			RectF rect0 = new RectF(left, top, right, bottom);// 圆角矩形区域
			canvas.drawRoundRect(rect0, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.leftPaint);

			canvas.drawText("L", (tagWidth - rect.right) / 2 + left, (tagHeight - Math.abs(rect.bottom - rect.top)) / 2 + top + Math.abs(rect.bottom - rect.top), surface.lPaint);

		}
	}

	/**
	 * 获得最后一个不为无效值的温度点，没有则返回null
	 * 
	 * @param tempPointList
	 * @return
	 */
	private TempPoint getLastValidTempPoint(ArrayList<TempPoint> tempPointList) {
		TempPoint result = null;
		// Scans from the end and stops at the first entry whose value is not the Double.MIN_VALUE
		// marker, so trailing gaps are skipped.
		for (int j = tempPointList.size() - 1; j >= 0; j--) {
			TempPoint tempPoint = tempPointList.get(j);
			if (tempPoint.getTempValue() != Double.MIN_VALUE) {
				result = tempPoint;
				break;
			}
		}
		return result;
	}

	/**
	 * 两个矩形的碰撞检测
	 */
	public float isCollisionWithRect(float top0, float height0, float top1, float height1) {
		// Compares only vertical extents. Example: top0 100, top1 110, height 30 gives overlap 30
		// - 10 = 20; with top1 140, 100 + 30 <= 140, so 0 is returned. The second height is used
		// only for the non-overlap test.
		if ((top0 >= top1 && top0 >= top1 + height1) || (top0 <= top1 && top0 + height0 <= top1)) {
			return 0f;
		} else {
			return height0 - Math.abs(top0 - top1);
		}
	}

	/**
	 * Splits each line into runs of consecutive valid points at every Double.MIN_VALUE marker,
	 * then hands the runs to the segment-drawing overload. xHeight and linePaint are passed
	 * through or ignored here; the paints come from surface.
	 */
	private void drawLine(Canvas canvas, ArrayList<TempPoint> firstTempPointList, ArrayList<TempPoint> secondTempPointList, float xHeight, float circleRadius, Paint linePaint
			) {
		// With no points there is nothing to draw. The three cases below draw a lone reading as a
		// dot, because a one-point path would be invisible.
		if (firstTempPointList.size() == 0 && secondTempPointList.size() == 0) return;
		// only one point
		if (firstTempPointList.size() == 1 && secondTempPointList.size() == 1) {
			canvas.drawCircle(firstTempPointList.get(0).getX(), firstTempPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
			canvas.drawCircle(secondTempPointList.get(0).getX(), secondTempPointList.get(0).getY(), circleRadius, surface.secondLinePaint);
			return;
		} else if (firstTempPointList.size() == 1 && secondTempPointList.size() == 0) {
			canvas.drawCircle(firstTempPointList.get(0).getX(), firstTempPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
			return;
		} else if (secondTempPointList.size() == 1 && firstTempPointList.size() == 0) {
			canvas.drawCircle(secondTempPointList.get(0).getX(), secondTempPointList.get(0).getY(), circleRadius, surface.secondLinePaint);
			return;
		}
		// Iterates up to the longer list's length so the shorter line simply stops contributing
		// once its index runs out.
		ArrayList<TempPoint> totalTempPointList = null;
		// get largest setdata for all ranges
		if (firstTempPointList.size() < secondTempPointList.size()) {
			totalTempPointList = secondTempPointList;
		} else {
			totalTempPointList = firstTempPointList;
		}
		// A run of two or more points becomes a segment. A run of exactly one point ended by a
		// marker is drawn at once as a circle.
		ArrayList<ArrayList<TempPoint>> firstlineSegmentList = new ArrayList<ArrayList<TempPoint>>();// the first line
		ArrayList<TempPoint> firstserialPointList = new ArrayList<TempPoint>();// consecutive points of the current segment in the first line

		ArrayList<ArrayList<TempPoint>> secondlineSegmentList = new ArrayList<ArrayList<TempPoint>>();// the second line
		ArrayList<TempPoint> secondserialPointList = new ArrayList<TempPoint>();// consecutive points of the current segment in the second line
		for (int i = 0; i < totalTempPointList.size(); i++) {
			TempPoint firstCurrentPoint = null;
			if (i < firstTempPointList.size()) {
				// handle the question between points'size
				firstCurrentPoint = firstTempPointList.get(i);
			}
			TempPoint secondCurrentPoint = null;
			if (i < secondTempPointList.size()) {
				// handle the question between points'size
				secondCurrentPoint = secondTempPointList.get(i);
			}
			if (firstCurrentPoint != null) {
				// A marker closes the current run, and a fresh list starts so the closed run is
				// not modified afterwards.
				if (firstCurrentPoint.getTempValue() == Double.MIN_VALUE) {
					if (firstserialPointList.size() > 1) firstlineSegmentList.add(firstserialPointList);
					else if (firstserialPointList.size() == 1) canvas.drawCircle(firstserialPointList.get(0).getX(), firstserialPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
					firstserialPointList = new ArrayList<TempPoint>();
				} else {
					firstserialPointList.add(firstCurrentPoint);
				}
			}
			if (secondCurrentPoint != null) {
				if (secondCurrentPoint.getTempValue() == Double.MIN_VALUE) {
					if (secondserialPointList.size() > 1) secondlineSegmentList.add(secondserialPointList);
					else if (secondserialPointList.size() == 1) canvas.drawCircle(secondserialPointList.get(0).getX(), secondserialPointList.get(0).getY(), circleRadius, surface.secondLinePaint);
					secondserialPointList = new ArrayList<TempPoint>();
				} else {
					secondserialPointList.add(secondCurrentPoint);
				}
			}
		}
		// Runs still open when the loop ends become a path, or a circle when they hold one point.
		if (firstserialPointList.size() > 1) firstlineSegmentList.add(firstserialPointList);
		else if (firstserialPointList.size() == 1) canvas.drawCircle(firstserialPointList.get(0).getX(), firstserialPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
		if (secondserialPointList.size() > 1) secondlineSegmentList.add(secondserialPointList);
		else if (secondserialPointList.size() == 1) canvas.drawCircle(secondserialPointList.get(0).getX(), secondserialPointList.get(0).getY(), circleRadius, surface.secondLinePaint);

		drawLine(firstlineSegmentList, secondlineSegmentList, canvas, xHeight, circleRadius);
	}

	/**
	 * Draws the i-th segment of each line in the same pass; the loop runs to the larger segment
	 * count and skips a line that has no segment at that index.
	 */
	private void drawLine(ArrayList<ArrayList<TempPoint>> firstlineSegmentList, ArrayList<ArrayList<TempPoint>> secondlineSegmentList, Canvas canvas, float xHeight, float circleRadius) {
		ArrayList<ArrayList<TempPoint>> tempList = null;
		if (firstlineSegmentList.size() <= secondlineSegmentList.size()) tempList = secondlineSegmentList;
		else tempList = firstlineSegmentList;
		// 逐段绘制两条曲线
		for (int lineIndex = 0; lineIndex < tempList.size(); lineIndex++) {
			ArrayList<TempPoint> firstnodeList = null;
			if (lineIndex < firstlineSegmentList.size()) firstnodeList = firstlineSegmentList.get(lineIndex);
			ArrayList<TempPoint> nodeList = null;
			if (lineIndex < secondlineSegmentList.size()) nodeList = secondlineSegmentList.get(lineIndex);
			// 绘制第一条线
			if (firstnodeList != null) {
				Path pathFirst = getCurvePath(firstnodeList);
				canvas.drawPath(pathFirst, surface.firstLinePaint);
			}
			// 绘制第二条线
			if (nodeList != null) {
				Path pathSecond = getCurvePath(nodeList);
				// secondLinePaint uses MULTIPLY blending, so where the right curve crosses the
				// left one the colors darken together instead of the right hiding the left.
				canvas.drawPath(pathSecond, surface.secondLinePaint);
			}
		}
	}

	/**
	 * Joins the points with cubic curves. Both control points sit at the horizontal midpoint, one
	 * at the start's height and one at the end's, so every node has a flat tangent. Example: from
	 * (0,100) to (80,60) the controls are (40,100) and (40,60).
	 */
	private Path getCurvePath(ArrayList<TempPoint> pointList) {
		PointF p3 = new PointF();
		PointF p4 = new PointF();
		Path path = new Path();
		// An empty list gives an empty path; a single point gives only a moveTo, which draws
		// nothing.
		if (pointList == null || pointList.size() == 0) return path;
		TempPoint start = pointList.get(0);
		path.moveTo(start.getX(), start.getY());
		for (int i = 0; i < pointList.size() - 1; i++) {
			TempPoint from = pointList.get(i);
			TempPoint to = pointList.get(i + 1);
			// 控制点取两点横坐标的中点
			float xCenter = (from.getX() + to.getX()) / 2;
			p3.y = from.getY();
			p3.x = xCenter;
			p4.y = to.getY();
			p4.x = xCenter;
			path.cubicTo(p3.x, p3.y, p4.x, p4.y, to.getX(), to.getY());
		}
		return path;
	}

	/**
	 * Reports a match when an entry has exactly the same x and a y within 0.1 of the given point,
	 * or when both lie on the chart's bottom edge.
	 */
	public boolean findPointF(ArrayList<PointF> list, PointF pointF) {
		float currentX = pointF.x;
		float currentY = pointF.y;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).y == surface.colBottom && currentY == surface.colBottom) {
				return true;
			}
			if (list.get(i).x == currentX && Math.abs(list.get(i).y - currentY) <= 0.1F) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds no behavior to Paint; it only gives the left curve's paint its own type.
	 */
	class LeftPaint extends Paint {
		public LeftPaint() {
			super();
		}

		public LeftPaint(int flags) {
			super(flags);
		}

		public LeftPaint(Paint paint) {
			super(paint);
		}
	}

	/**
	 * Adds no behavior to Paint; it only gives the right curve's paint its own type.
	 */
	class RightPaint extends Paint {
		public RightPaint() {
			super();
		}

		public RightPaint(int flags) {
			super(flags);
		}

		public RightPaint(Paint paint) {
			super(paint);
		}
	}

	/**
	 * Holds the geometry and paints shared by drawing and touch code. Constructor values are
	 * density-scaled once, and the size-dependent fields are valid only after init.
	 */
	public class Surface {
		/**
		 * Charts with more columns than this are drawn through the region decoder instead of from
		 * the whole cached bitmap.
		 */
		private static final int MIN_POINTCOUNT = 12;
		public static final float Height_Scale = 0.46F;
		public static final int Height_TopActionBar = 20;
		public static final int Height_Title = 52;
		public static final int TestPointCount = 20;
		/**
		 * width and height come from onMeasure; pointCount is recomputed by init as the number of
		 * whole columns that fit.
		 */
		public int width = 500, height = 400, pointCount = MIN_POINTCOUNT;
		public float chartWidth = 0, tableWidth = 0;
		public int viewRight = 0;
		public int viewLeft = 0;

		private final int MAX_LEFTPADDING = 43;
		private final int MAX_RIGHTPADDING = 10;
		private final int MAX_TOPPADDING = 15;
		public int leftPadding = MAX_LEFTPADDING;
		public int rightPadding = MAX_RIGHTPADDING;
		public int topPadding = MAX_TOPPADDING;

		/**
		 * A drag of more than flipWidth pixels past either edge triggers onPrevious or onNext on
		 * release.
		 */
		private final int MAX_FLIPWIDTH = 100;
		public float flipWidth = 0, colWidth = 0;
		/**
		 * Fixed at 25 rows so that five rows equal one degree on the five-degree axis.
		 */
		public int UnitRowCount = 25;
		public float unitRowHeight = 0;
		public int Color_BG = Color.WHITE;
		public final float Max_TextMarginLeft = 10F;
		public float textMarginLeft = Max_TextMarginLeft;

		/**
		 * tableHeight is the grid height in pixels; colBottom is its bottom edge, the y value of
		 * the lowest temperature.
		 */
		public float tableHeight = 0, colBottom = 0;
		public final float Max_UnitTextSize = 12;
		public float unitTextSize = Max_UnitTextSize;
		public Paint unitTextPaint = new Paint();
		public final float Max_LinePaintStrokeWidth = 1F;
		public float linePaintStrokeWidth = Max_LinePaintStrokeWidth;
		/**
		 * Both curves use a stroke twice the circle radius, so lone-point dots and line segments
		 * look equally thick.
		 */
		public LeftPaint firstLinePaint = new LeftPaint(Paint.ANTI_ALIAS_FLAG);// 左边数据
		public RightPaint secondLinePaint = new RightPaint(Paint.ANTI_ALIAS_FLAG);// 右边数据
		public Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint rPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final float Max_CircleRadius = 1.2F;
		public float circleRadius = Max_CircleRadius;
		public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint tablePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint tablePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

		public Bitmap tooltipUpBmp = null;
		public Bitmap tooltipDownBmp = null;

		public String unitYTemp = "", unitXTime = "时间/天";
		public float unitXTimeWidth = 0F;
		private final int MaxTooltipDownLimit = 50;
		public int tooltipDownLimit = MaxTooltipDownLimit;

		/**
		 * Dimension constants are treated as dp and converted to pixels for the current screen
		 * density.
		 */
		public Surface(Context context) {
			// convert DIP to PX
			Color_BG = getResources().getColor(R.color.bg_white);
			flipWidth = Kit.dp2px(MAX_FLIPWIDTH, getResources());
			leftPadding = Kit.dp2px(MAX_LEFTPADDING, getResources());
			rightPadding = Kit.dp2px(MAX_RIGHTPADDING, getResources());
			topPadding = Kit.dp2px(MAX_TOPPADDING, getResources());
			textMarginLeft = Kit.dp2px(Max_TextMarginLeft, getResources());
			pointPaint.setAntiAlias(true);
			unitTextPaint.setStyle(Paint.Style.FILL);
			unitTextPaint.setAntiAlias(true);
			unitTextPaint.setColor(getResources().getColor(R.color.text_curvechart));

			circleRadius = Kit.dp2px(Max_CircleRadius, getResources());
			linePaintStrokeWidth = Kit.dp2px(Max_LinePaintStrokeWidth, getResources());
			// leftpaint
			firstLinePaint.setAntiAlias(true);
			firstLinePaint.setColor(getResources().getColor(R.color.line_left));
			firstLinePaint.setStrokeWidth(circleRadius * 2);
			firstLinePaint.setStyle(Paint.Style.STROKE);
			// rightpaint 叠加
			secondLinePaint.setAntiAlias(true);
			secondLinePaint.setColor(getResources().getColor(R.color.line_right));
			secondLinePaint.setStrokeWidth(circleRadius * 2);
			secondLinePaint.setStyle(Paint.Style.STROKE);
			// MULTIPLY lets the right curve blend with the left one where they overlap.
			Xfermode xf = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
			secondLinePaint.setXfermode(xf);
			secondLinePaint.setAlpha(255);
			// leftTag paint
			leftPaint.setAntiAlias(true);
			leftPaint.setColor(getResources().getColor(R.color.line_left));
			leftPaint.setAlpha(255);
			leftPaint.setStrokeWidth(linePaintStrokeWidth);

			// RightTag paint
			rightPaint.setAntiAlias(true);
			rightPaint.setColor(getResources().getColor(R.color.line_right));
			rightPaint.setAlpha(255);
			rightPaint.setStrokeWidth(linePaintStrokeWidth);

			// L、R标记
			lPaint.setAntiAlias(true);
			lPaint.setColor(Color.WHITE);
			lPaint.setStrokeWidth(linePaintStrokeWidth);
			// unitRowHeight is still 0 here; drawHintLeftRight sets the real text size before each
			// tag is drawn.
			lPaint.setTextSize(unitRowHeight);

			rPaint.setAntiAlias(true);
			rPaint.setColor(Color.WHITE);
			rPaint.setStrokeWidth(linePaintStrokeWidth);
			rPaint.setTextSize(unitRowHeight);

			unitTextSize = Kit.dp2px(Max_UnitTextSize, getResources());
			unitTextPaint.setTextSize(unitTextSize);
			Rect rect = new Rect();
			// fontSize is the digit height above the baseline, measured from "1", and is used to
			// keep the end labels inside the table.
			unitTextPaint.getTextBounds("1", 0, 1, rect);
			fontSize = Math.abs(rect.top);
			unitXTimeWidth = unitTextPaint.measureText(unitXTime);
			tablePaint1.setStyle(Paint.Style.FILL);
			tablePaint1.setAntiAlias(true);
			tablePaint1.setStrokeWidth(Kit.dp2px(1, getResources()));
			tablePaint1.setColor(getResources().getColor(R.color.line_gray1));
			tablePaint1.setAlpha(200);

			tablePaint2.setStyle(Paint.Style.FILL);
			tablePaint2.setAntiAlias(true);
			tablePaint2.setStrokeWidth(Kit.dp2px(1, getResources()));
			tablePaint2.setColor(getResources().getColor(R.color.line_gray2));
			tablePaint2.setAlpha(200);

			tooltipUpBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_tooltip_up);
			tooltipDownBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_tooltip_down);
			tooltipDownLimit = Kit.dp2px(MaxTooltipDownLimit, getResources());
		}

		int fontSize;

		/**
		 * Must run after width and height are set, and before any points are built, since every x
		 * and y depends on these values.
		 */
		public void init() {
			// The table leaves topPadding plus one label height of space.
			tableHeight = height - (topPadding + unitTextSize);
			unitRowHeight = tableHeight / UnitRowCount;
			colWidth = unitRowHeight * 5;
			// Counts only whole columns, so chartWidth stays no wider than the view. Example:
			// width 500, paddings 43 + 10, colWidth 74.6 gives 447 / 74.6 = 5.99, so 5 columns;
			// tableWidth 373, chartWidth 426, and viewRight 500 - 416 = 84.
			pointCount = (int) ((width - (leftPadding + rightPadding)) / (colWidth));
			tableWidth = pointCount * colWidth;
			chartWidth = tableWidth + leftPadding + rightPadding;
			viewRight = (int) (width - (tableWidth + leftPadding));
			viewLeft = leftPadding;
			// Lets the host place views in line with the grid edges. It runs synchronously on
			// every init, before colBottom is updated.
			if (mCallback != null) {
				Message msg = new Message();
				msg.arg1 = surface.viewRight;
				msg.arg2 = viewLeft;
				mCallback.handleMessage(msg);
			}
			colBottom = tableHeight + topPadding;
		}
	}

	/********************** TouchEvent Method ****************************/
	private ScaleGestureDetector mScaleDetector;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The scale detector sees every event first so totalScale is current when ACTION_UP
		// decides between pinch and drag.
		mScaleDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Stores the finger position relative to the content, so moves keep the same content
			// point under the finger.
			mPosX = event.getX() - mCurrentPosX;
			Log.e("onTouch", "ACTION_DOWN mCurrentPosX:" + mCurrentPosX + " mPosX:" + mPosX);
			Kit.stopTimer(tooltipTimer);
			// 点击节点
			double nodePosition = Math.abs(mPosX) - surface.leftPadding;
			// Rounds to the nearest column edge. Example: mPosX 300, leftPadding 43, colWidth 74.6
			// gives nodePosition 257 and index (257 + 37.3) / 74.6 = 3.
			if (nodePosition > 0) touchNodeIndex = (int) (Math.abs(nodePosition + surface.colWidth / 2) / surface.colWidth);
			else touchNodeIndex = -1;
			Log.e("onTouch", "touchNodeIndex:" + touchNodeIndex);
			invalidate();
		} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
			// The offset is not clamped while dragging, so the chart can be pulled past its edges;
			// the overshoot is measured on release.
			mCurrentPosX = (event.getX() - mPosX);
			invalidate();
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// 2s后，消失点击的 Tooltip
			tooltipTimer = new Timer();
			// Clears the selection 2 s after release. ACTION_DOWN stops this timer, so an older
			// timer cannot clear a newer selection.
			tooltipTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					touchNodeIndex = -1;
					updateHandler.sendMessage(new Message());
				}
			}, 2 * 1000);

			if (onCurveChartTouchListener != null) {
				// Beyond +/-0.12 the gesture counts as a pinch. Pinching in reports a decrease and
				// spreading reports an increase, and the drag handling below is skipped.
				if (totalScale > 0.12F) {
					isExactlyScaleGesture = true;
					onCurveChartTouchListener.onDecreaseScaleGesture();
				} else if (totalScale < -0.12F) {
					isExactlyScaleGesture = true;
					onCurveChartTouchListener.onIncreaseScaleGesture();
				}
				this.totalScale = 0;
				if (isExactlyScaleGesture) {
					isExactlyScaleGesture = false;
					return true;// 如果是Scale手势，则不执行MotionEvent.ACTION_UP
				}
			}

			// Positive offset means the chart was dragged right past its start. More than
			// flipWidth asks for the previous page, and less than 5 px counts as a click.
			if (mCurrentPosX > 0) {
				float previousWidth = (mCurrentPosX);
				if (previousWidth > surface.flipWidth) {
					if (onCurveChartTouchListener != null) onCurveChartTouchListener.onPrevious();
				}
				if (mCurrentPosX < 5 && onCurveChartTouchListener != null) {
					onCurveChartTouchListener.onClick();
				}
			} else if (mCurrentPosX < 0) {
				// Overshoot past the right end is the drag distance minus the scrollable range.
				// Example: chartWidth 1000, width 500 and mCurrentPosX -620 give 120, which
				// exceeds a 100 px flipWidth and calls onNext.
				float nextWidth = (Math.abs(mCurrentPosX) - (surface.chartWidth - surface.width));
				if (nextWidth > surface.flipWidth) {
					if (onCurveChartTouchListener != null) onCurveChartTouchListener.onNext();
				}
			} else {
				if (onCurveChartTouchListener != null) onCurveChartTouchListener.onClick();
			}

			// The same clamp as drawSelf, so the stored offset snaps back inside the valid range
			// after any flip or click.
			if (mCurrentPosX > 0) {
				mCurrentPosX = 0;
			} else if (mCurrentPosX < surface.width - surface.chartWidth) {
				mCurrentPosX = surface.width - surface.chartWidth;
			}
			if (surface.chartWidth < surface.width) mCurrentPosX = 0;
			// The next ACTION_DOWN starts from the clamped offset.
			mPosX = mCurrentPosX;
		}
		// Every event is consumed, so child views and parents never receive these touches.
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = detector.getScaleFactor();
			// Accumulates 1 - factor per event; a factor of 0.9 adds 0.1, so a steady inward pinch
			// passes the 0.12 threshold within two events.
			totalScale += 1.0 - scale;
			return true;
		}
	}

	protected ICurveChartTouchListener onCurveChartTouchListener;

	/**
	 * With no listener set, flips, clicks and pinch results are not reported, but scrolling and
	 * node selection still work.
	 */
	public void setOnCurveChartTouchListener(ICurveChartTouchListener onCurveChartTouchListener) {
		this.onCurveChartTouchListener = onCurveChartTouchListener;
	}
}
