/*
 * Draws one or two temperature curves, marked L and R, over a ruled grid with a five-degree Y
 * window, and lets the user drag, pinch and flip pages. setChartData copies the readings, has
 * Surface.init size the grid from the screen, converts readings to pixel points in buildXYScale,
 * then renders grid and curves once into chartBmp in buildBmpCache. onDraw only copies that cache,
 * or a region decoded from a JPEG copy of it, at the current scroll offset. Touches move
 * mCurrentPosX; on release the offset is clamped and the listener may get onPrevious, onNext or a
 * scale callback. Surface.init must run before buildXYScale, because every coordinate uses its
 * colWidth, tableHeight and colBottom.
 */
package com.renmenia.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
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

public class CurveChartMonitor extends View {
	private MyApplication app;
	/**
	 * Both are recomputed by buildXYScale. minYTemp is always maxYTemp minus 5, so the Y axis
	 * always spans exactly five degrees.
	 */
	private double maxYTemp = 35;//最大温度
	private double minYTemp = 30;//最小温度
	/**
	 * Integer axis labels from the bottom up: YTemp1 is the top value minus 5 and YTemp5 is the
	 * top value minus 1.
	 */
	private int YTemp1;//用于 y 轴的数据显示
	private int YTemp2;
	private int YTemp3;
	private int YTemp4;
	private int YTemp5;
	private ArrayList<TempDot> firstTempDayList = new ArrayList<TempDot>();//第一条曲线的数据
	/**
	 * Rebuilt on every setChartData. Index i here matches index i of firstTempDayList, and each
	 * point stores both its pixel position and its original reading.
	 */
	private ArrayList<TempPoint> firstTempPointList = new ArrayList<TempPoint>();//transform tempday to tempoint
	private ArrayList<TempDot> secondTempDayList = new ArrayList<TempDot>();//第二条曲线的数据
	private ArrayList<TempPoint> secondTempPointList = new ArrayList<TempPoint>();//transform tempday to tempoint
	private Bitmap chartBmp;
	private Bitmap yAxisBmp;
	protected ICurveChartTouchListener onCurveChartTouchListener;
	private Timer tooltipTimer = null;
	/**
	 * Receives every touch event in dispatchTouchEvent, so pinch tracking runs alongside the drag
	 * handling.
	 */
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Set only while a release is being handled as a pinch, so that release can return early
	 * without flipping or clamping.
	 */
	private boolean isExactlyScaleGesture;
	/**
	 * Built from a JPEG copy of chartBmp in buildBmpCache and read only in drawSelf when more than
	 * 12 points are shown.
	 */
	BitmapRegionDecoder mDecoder;
	/**
	 * Reused for every region decode, so drawing allocates no new Rect per frame.
	 */
	Rect mRect = new Rect();

	public CurveChartMonitor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent(context);
	}

	public CurveChartMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	public CurveChartMonitor(Context context) {
		super(context);
		initComponent(context);
	}

	/**
	 * In layout-editor mode app stays null, which is why every later use of app is guarded by
	 * isInEditMode.
	 */
	public void initComponent(Context context) {
		if (!this.isInEditMode())//不在可视化编辑模式下时才获取 APP 实例
			app = (MyApplication)context.getApplicationContext();
		// Surface is an inner class whose constructor reads this view's resources, so it is
		// created here, after the View constructor has run.
		surface = new Surface(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public Surface surface;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The drawing area comes from the full display rather than the measure specs: its height
		// is the screen height minus the 57 dp title and the 20 dp status bar, both turned into
		// pixels with Kit.dp2px.
		surface.width = (int) (getResources().getDisplayMetrics().widthPixels * 1f);
		surface.height = getResources().getDisplayMetrics().heightPixels - Kit.dp2px(Surface.Height_Title, getResources()) - Kit.dp2px(Surface.Height_TopActionBar,
				getResources());
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {// 当布局发生变化
		// Rebuilds from copies of the last data only when size or position really changed, so
		// plain relayouts keep the cached bitmap.
		if (changed)
			setChartData(new ArrayList<TempDot>(firstTempDayList), new ArrayList<TempDot>(secondTempDayList));

		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Builds Surface.TestPointCount (20) sample readings, one per hour from today's midnight, for
	 * testing layouts.
	 */
	protected ArrayList<TempDot> getInitTempDayList() {
		ArrayList<TempDot> result = new ArrayList<TempDot>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		for (int it = 0; it < Surface.TestPointCount; it++) {
			calendar.set(Calendar.HOUR_OF_DAY, it);
			TempDot tempDay = new TempDot();
			// Math.random() is in [0, 1), so each value falls in [35, 38) and is rounded to two
			// decimals by formatDouble.
			tempDay.temp = Kit.formatDouble(35 + 3 * Math.random(), "#.00");// 随机数值[ 35 ~ 38 ]
			tempDay.date = calendar.getTimeInMillis();
			result.add(tempDay);
		}
		return result;
	}
	// 设置图表数据
	public void setChartData(ArrayList<TempDot> firstTempDayList,ArrayList<TempDot> secondTempDayList) {
		this.firstTempDayList.clear();
		this.firstTempDayList.addAll(firstTempDayList);
		firstTempPointList = new ArrayList<TempPoint>();

		this.secondTempDayList.clear();
		this.secondTempDayList.addAll(secondTempDayList);
		secondTempPointList = new ArrayList<TempPoint>();

		// The longer list sets the count, with a floor of 12: lists of 30 and 8 give 30; lists of
		// 5 and 5 give 12.
		int pointCount = (firstTempDayList.size() >= secondTempDayList.size()) ? firstTempDayList.size():secondTempDayList.size();//以它为基准
		if (pointCount < Surface.MIN_POINTCOUNT) {//少于12时也按12处理
			pointCount = Surface.MIN_POINTCOUNT;

		}
		Log.e("setChartData", "pointCount:" + pointCount);
		// init does not read its argument; it sets surface.pointCount from how many whole columns
		// fit across the screen.
		surface.init(pointCount);
		// ShowTempPointCount gets the column count that fits when it exceeds 12, and otherwise the
		// data-based count from above.
		if (!isInEditMode())
			if (surface.pointCount > Surface.MIN_POINTCOUNT)
				app.ShowTempPointCount = surface.pointCount;
			else
				app.ShowTempPointCount = pointCount;

		buildChartData();
	}

	/**
	 * Any exception is only printed. If it happens after releaseBitmap, chartBmp stays null and
	 * drawSelf draws nothing until the next successful build.
	 */
	private void buildChartData() {
		try {
			buildXYScale();//确定 x y 轴的比例，刻度
			buildBmpCache();//把图表缓存为位图
			invalidate(); // 调用渲染
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the highest reading, caps it at 40, rounds it up, and uses it as the top of a fixed
	 * five-degree window. Example: a maximum of 37.2 gives top 38, labels 37 to 33 and minYTemp
	 * 33. Readings outside the window are pinned to the top or bottom edge. The min values are
	 * tracked, but the scale uses only the maximum.
	 */
	private void buildXYScale() {
		ArrayList<Double> firstTempValueList = new ArrayList<Double>();
		ArrayList<Double> secondTempValueList = new ArrayList<Double>();
		// Starting values keep the top at 35 or above, so a day of low readings still shows at
		// least a 30 to 35 window.
		double firstMaxTemp = 35;
		double firstMinTemp = 30;
		double maxTemp = 35;
		double minTemp = 30;
		double secondMaxTemp = 35;
		double secondMinTemp = 30;
		for (TempDot tempDay : firstTempDayList) {
			Double temp = tempDay.temp;
			firstTempValueList.add(temp);

			// Double.MIN_VALUE marks a missing reading. It is excluded from the range here, given
			// y 0 below, and treated as a gap by drawLine.
			if (!temp.equals(Double.MIN_VALUE)) {
				// Because this is an else-if, a single value updates either the maximum or the
				// minimum, never both.
				if (temp > maxTemp) {
					firstMaxTemp = temp;
					maxTemp = temp;
				} else if (temp < minTemp) {
					firstMinTemp = temp;
					minTemp = temp;
				}
			}
		}
		for (TempDot tempDay : secondTempDayList) {
			Double temp = tempDay.temp;
			secondTempValueList.add(temp);

			if (!temp.equals(Double.MIN_VALUE)) {
				if (temp > maxTemp) {
					secondMaxTemp = temp;
					maxTemp = temp;
				} else if (temp < minTemp) {
					secondMinTemp = temp;
					minTemp = temp;
				}
			}
		}
		// The cap is applied before ceil: 41.5 becomes 40, so every hotter reading is pinned to
		// the top edge.
		if (maxTemp > 40){
			maxTemp = 40;
		}
		maxTemp = Math.ceil(maxTemp);//返回大于或等于原值的最小整数
		maxYTemp = Kit.formatDouble(maxTemp, "#.00");
		YTemp5 = (int) maxTemp - 1;
		YTemp4 = (int) maxTemp - 2;
		YTemp3 = (int) maxTemp - 3;
		YTemp2 = (int) maxTemp - 4;
		YTemp1 = (int) maxTemp - 5;
		minYTemp = Kit.formatDouble(YTemp1, "#.00");
		// New data resets the scroll offset, the pinch total and the touched column, so the fresh
		// chart starts at the left edge.
		mPosX = 0;
		mCurrentPosX = mPosX;
		totalScale = 0;
		touchNodeIndex = -1;
		for (int it = 0; it < firstTempValueList.size(); it++) {
			double subTemp = 5;
			Double temp = firstTempValueList.get(it);
			TempPoint tempPoint = new TempPoint();//设置点坐标数据
			// Point i sits on the i-th vertical grid line: for example, leftPadding 129 and
			// colWidth 40 put point 3 at x = 249.
			tempPoint.setX((float) (it * surface.colWidth + surface.leftPadding));

			if (temp.doubleValue() == Double.MIN_VALUE) {
				tempPoint.setY(0);
			} else {
				// Example: 36.5 with minYTemp 33 gives rate 0.7, so the point sits 70% of
				// tableHeight above colBottom. The int cast truncates to whole pixels.
				double rate = (temp - minYTemp) / subTemp;//归一化处理，把 5 度的范围映射到[0 ~ 1]
				if (rate < 0){
					rate = 0;
				}
				if (rate > 1){
					rate = 1;
				}
				int yValue = (int) (surface.tableHeight * rate);//根据数据占总高度的百分比，反过来取点Y的坐标
				// Screen Y grows downward, so the height above the bottom line is subtracted from
				// colBottom.
				tempPoint.setY(surface.colBottom - yValue);
			}
			tempPoint.setTempValue(temp);
			firstTempPointList.add(tempPoint);
		}

		// Both curves use the same X grid, so index i of either list lands in the same column.
		for (int it = 0; it < secondTempValueList.size(); it++) {//同L轴处理
			double subTemp = 5;
			Double temp = secondTempValueList.get(it);
			TempPoint tempPoint = new TempPoint();
			tempPoint.setX((float) (it * surface.colWidth + surface.leftPadding));
			if (temp.doubleValue() == Double.MIN_VALUE) {
				tempPoint.setY(0);
			} else {
				double rate = (temp - minYTemp) / subTemp;
				if (rate < 0){
					rate = 0;
				}
				if (rate > 1) {
					rate = 1;
				}
				int yValue = (int) (surface.tableHeight * rate);
				tempPoint.setY(surface.colBottom - yValue);
			}

			tempPoint.setTempValue(temp);
			secondTempPointList.add(tempPoint);
		}
	}

	//声明回调对象
	public Handler.Callback mCallback;
	//对外暴露获取数据接口
	public void setmCallback(Handler.Callback mCallback) {
		this.mCallback = mCallback;
	}

	/**
	 * Frees the old bitmaps first, renders the grid and then the curves into a bitmap at least as
	 * wide as the screen, then builds the region decoder from that result. The order matters:
	 * drawTable cuts yAxisBmp before drawChart runs, so the Y-axis strip holds labels and grid but
	 * no curves.
	 */
	private void buildBmpCache() {
		releaseBitmap();
		int width = (int) surface.chartWidth;
		if (width < surface.width) {
			width = surface.width;
		}
		chartBmp = Bitmap.createBitmap(width, surface.height, Bitmap.Config.ARGB_8888);
		Canvas chartCanvas = new Canvas(chartBmp);
		drawTable(chartCanvas);
		drawChart(chartCanvas);
		try {
			// The decoder reads a JPEG copy made now, so later drawing on chartBmp is not seen by
			// region decodes until this method runs again.
			mDecoder = BitmapRegionDecoder.newInstance(bmp2InputStream(chartBmp), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		System.gc();
		super.onDraw(canvas);
		drawSelf(canvas);//描绘此自定义的View
		}

	/**
	 * Recycles and nulls both cached bitmaps and the region decoder; drawSelf checks chartBmp for
	 * null and recycling before it draws.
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
	 * Encodes the whole bitmap at JPEG quality 100 into memory and wraps those bytes, so the
	 * stream holds a full compressed copy.
	 */
	public InputStream bmp2InputStream(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * After a release this holds the same value as mCurrentPosX. During a touch it holds the touch
	 * X minus the offset, that is, the touched position in chart coordinates.
	 */
	private float mPosX = 0;//图表移动的缓存距离
	/**
	 * Horizontal offset of the chart; 0 is the left edge and negative values scroll toward later
	 * points.
	 */
	private float mCurrentPosX = 0;//图表当前移动的距离
	/**
	 * Column nearest the last ACTION_DOWN, or -1 when there is none; the timer resets it two
	 * seconds after release.
	 */
	private int touchNodeIndex = -1;
	/**
	 * Sum of (1 - scaleFactor) over one pinch: positive when the fingers close, negative when they
	 * spread.
	 */
	private float totalScale = 0;

	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			invalidate();
		};
	};

	/**
	 * 绘制自己
	 */
	private void drawSelf(Canvas canvas) {
		try{
			if (chartBmp != null && !chartBmp.isRecycled() && !yAxisBmp.isRecycled()) {
				// 画底图
				float rect_x = mCurrentPosX;
				if(rect_x > 0){
					rect_x = 0;
				}else if(rect_x < surface.width - surface.chartWidth){
					rect_x = surface.width - surface.chartWidth;
				}
				if (surface.chartWidth < surface.width) {
					rect_x = 0;
				}

				// With 12 or fewer columns the whole cache is drawn shifted. With more, only the
				// screen-sized window is decoded from the JPEG copy and drawn at 0, so the full
				// bitmap is never drawn.
				if(surface.pointCount <= Surface.MIN_POINTCOUNT){
					canvas.drawBitmap(chartBmp, rect_x, 0, surface.pointPaint);
				}else if(surface.pointCount > Surface.MIN_POINTCOUNT && mDecoder != null){
					// The offset is negative when scrolled, so negating it gives the window's left
					// edge: rect_x -300 decodes x from 300 to width + 300.
					int decode_x = (int)rect_x*-1;
					mRect.set(decode_x, 0, surface.width+decode_x, surface.height);
					//大图的部分区域
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					Bitmap bm = mDecoder.decodeRegion(mRect, options);
					canvas.drawBitmap(bm, 0, 0, surface.pointPaint);
					// When scrolled, the saved Y-axis strip is drawn on top so the temperature
					// labels stay fixed at the left.
					if(rect_x < 0){
                        canvas.drawBitmap(yAxisBmp, 0,0, surface.pointPaint);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// 描画表格
	private void drawTable(Canvas canvas) {
		canvas.drawColor(surface.Color_BG);//清除背景
		// Vertical lines
		float colTop = surface.topPadding;
		// Loops to pointCount inclusive, so pointCount columns need pointCount + 1 boundary lines.
		for (float it = 0; it <= surface.pointCount; it++) {
			float colPostion = surface.leftPadding + surface.colWidth * it;
			canvas.drawLine(colPostion, colTop, colPostion, surface.colBottom, surface.tablePaint2);
			if (it > 0) {//使用Paint1画短4根竖线
				for (int col = 1; col <= 4; col++) {
					float subColPostion = colPostion - col * surface.unitRowHeight;
					canvas.drawLine(subColPostion, colTop, subColPostion, surface.colBottom, surface.tablePaint1);
				}
			}
		}

		// Horizontal lines
		float rowLeft = surface.leftPadding;
		float rowRight = surface.chartWidth - surface.rightPadding;
		// 25 rows give 26 lines, with dark ones at 0, 5, 10, 15, 20 and 25. Each dark band is one
		// degree of the five-degree window, so each thin row is 0.2 degrees.
		for (float it = 0; it <= surface.UnitRowCount; it++) {
			float rowPostion = surface.topPadding + surface.unitRowHeight * it;
			if (it % 5 == 0) {
				canvas.drawLine(rowLeft, rowPostion, rowRight, rowPostion, surface.tablePaint2);//用Paint2画长横线Paint2
			} else {
				canvas.drawLine(rowLeft, rowPostion, rowRight, rowPostion,  surface.tablePaint1);//用Paint1画短横线
			}
		}
		// 为y轴描绘刻度
		float halfTextHeight = surface.unitTextSize / 2;
		float textMarginTop = surface.topPadding + halfTextHeight - 2;
		// The top label moves down by half the digit height and the bottom one moves up by the
		// same amount, so both stay inside the table instead of overhanging its edges.
		canvas.drawText((int) maxYTemp + "℃", surface.textMarginLeft, surface.fontSize/2 + textMarginTop, surface.unitTextPaint);
		canvas.drawText(YTemp5 + "℃", surface.textMarginLeft, surface.tableHeight / 5 + textMarginTop, surface.unitTextPaint);
		canvas.drawText(YTemp4 + "℃", surface.textMarginLeft, surface.tableHeight / 5 * 2 + textMarginTop, surface.unitTextPaint);
		canvas.drawText(YTemp3 + "℃", surface.textMarginLeft, surface.tableHeight / 5 * 3 + textMarginTop, surface.unitTextPaint);
		canvas.drawText(YTemp2 + "℃", surface.textMarginLeft, surface.tableHeight / 5 * 4 + textMarginTop, surface.unitTextPaint);
		canvas.drawText(YTemp1 + "℃", surface.textMarginLeft, surface.tableHeight + textMarginTop-surface.fontSize/2, surface.unitTextPaint);
		surface.unitYTemp = "( ℃ )";

		// Cuts the strip from chartBmp while only the grid and labels are drawn; the extra pixel
		// keeps the left border line in the strip.
		yAxisBmp = Bitmap.createBitmap(chartBmp, 0, 0, surface.leftPadding+1, surface.height);//截取左侧 y 轴区域
	}

	// 描画图表
	private void drawChart(Canvas canvas) {
		Log.e("drawChart", "Begin");
		drawLine(canvas,firstTempPointList,secondTempPointList,surface.colWidth, surface.circleRadius, surface.firstLinePaint);
		drawHintLeftRight(canvas,firstTempPointList, secondTempPointList, surface);
		Log.e("drawChart", "End");
	}
	/**
	 * 描述：绘制左右标识
	 *
	 * @param firstTempPointList
	 * @param secondTempPointList
	 * @param surface
	 */
	private void drawHintLeftRight(Canvas canvas,ArrayList<TempPoint> firstTempPointList, ArrayList<TempPoint> secondTempPointList, Surface surface) {
		TempPoint first = null;
		TempPoint second = null;
		if (firstTempPointList != null && !firstTempPointList.isEmpty())
			first = getLastValidTempPoint(firstTempPointList);
		if(secondTempPointList != null && !secondTempPointList.isEmpty())
			second = getLastValidTempPoint(secondTempPointList);


		// unitRowHeight is truncated before doubling: 7.8 px gives 7, so the badge is 14 px square
		// and its text size is 14.
		float rWidth = (int) surface.unitRowHeight * 2;
		float rHeight = (int) surface.unitRowHeight * 2;
		float rMargin = Kit.dp2px(2, getResources());

		surface.rPaint.setTextSize(rHeight);
		surface.lPaint.setTextSize(rHeight);
		Rect rect = new Rect();
		// The bounds of "R" measured with lPaint are used to centre both letters, since both
		// paints share the same text size.
		surface.lPaint.getTextBounds("R", 0, 1, rect);
		if (first != null && second != null) {
			float left_l = first.getX() + rMargin;
			float right_l = first.getX() + rMargin + rWidth;
			float top_l = first.getY() - rHeight / 2;
			float bottom_l = first.getY() - rHeight / 2 + rHeight;

			float left_r = second.getX() + rMargin;
			float right_r = second.getX() + rMargin + rWidth;
			float top_r = second.getY() - rHeight / 2;
			float bottom_r = second.getY() - rHeight / 2 + rHeight;

			//重叠检测
			float overLay_h = isCollisionWithRect(top_l,rHeight,top_r,rHeight);
			if(top_l < top_r){
				top_l = top_l - overLay_h/2;
				bottom_l = bottom_l - overLay_h/2;

				top_r = top_r + overLay_h/2;
				bottom_r = bottom_r + overLay_h/2;
			}else{
				top_l = top_l + overLay_h/2;
				bottom_l = bottom_l + overLay_h/2;

				top_r = top_r - overLay_h/2;
				bottom_r = bottom_r - overLay_h/2;
			}
			RectF leftRf = new RectF(left_l, top_l, right_l, bottom_l);
			canvas.drawRoundRect(leftRf, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.leftPaint);

			RectF rightRf = new RectF(left_r, top_r, right_r, bottom_r);
			canvas.drawRoundRect(rightRf, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.rightPaint);

			canvas.drawText("L", (rWidth - rect.right) / 2 + left_l, (rHeight - Math.abs(rect.bottom - rect.top)) / 2 + top_l
					+ Math.abs(rect.bottom - rect.top), surface.lPaint);
			canvas.drawText("R", (rWidth - rect.right) / 2 + left_r, (rHeight - Math.abs(rect.bottom - rect.top)) / 2 + top_r
					+ Math.abs(rect.bottom - rect.top), surface.rPaint);
		} else if (second != null) {

			float left_r = second.getX() + rMargin;
			float right_r = second.getX() + rMargin + rWidth;
			float top_r = second.getY() - rHeight / 2;
			float bottom_r = second.getY() - rHeight / 2 + rHeight;

			RectF rightRf = new RectF(left_r, top_r, right_r, bottom_r);
			canvas.drawRoundRect(rightRf, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.rightPaint);

			canvas.drawText("R", (rWidth - rect.right) / 2 + left_r, (rHeight - Math.abs(rect.bottom - rect.top)) / 2
					+ top_r + Math.abs(rect.bottom - rect.top), surface.rPaint);
		} else if (first != null) {
			float left_l = first.getX() + rMargin;
			float right_l = first.getX() + rMargin + rWidth;
			float top_l = first.getY() - rHeight / 2;
			float bottom_l = first.getY() - rHeight / 2 + rHeight;

			RectF leftRf = new RectF(left_l, top_l, right_l, bottom_l);
			canvas.drawRoundRect(leftRf, Kit.dp2px(3, getResources()), Kit.dp2px(3, getResources()), surface.leftPaint);

			canvas.drawText("L", (rWidth - rect.right) / 2 + left_l, (rHeight - Math.abs(rect.bottom - rect.top)) / 2
					+ top_l + Math.abs(rect.bottom - rect.top), surface.lPaint);
		}
	}

	/**
	 * description:返回最后一个有效的值点
	 *
	 * @param tempPointList
	 * @return
	 */
	private TempPoint getLastValidTempPoint(
			ArrayList<TempPoint> tempPointList) {
		TempPoint result = null;
		for (int it = tempPointList.size() - 1; it >= 0; it--) {
			TempPoint tempPoint = tempPointList.get(it);
			if (tempPoint.getTempValue() != Double.MIN_VALUE) {
				result = tempPoint;
				break;
			}
		}
		return result;
	}

	/**
	 * description:检测2个矩形的上下碰撞状态，返回重叠高度
	 *
	 * @param top1
	 * @param h1
	 * @param top2
	 * @param h2
	 * @return
	 */
	public float isCollisionWithRect(float top1, float h1, float top2, float h2) {
		if (top1 >= top2 && (top1 >= (top2 + h2))) {

			return 0;
		} else if (top1 <= top2 && (top1 + h1) <= top2) {

			return 0;
		} else {
			return h1 - Math.abs(top1 - top2);
		}
	}

	// 温度提示条
	private void drawTempTooltip(Canvas canvas, TempPoint tempPoint,Bitmap bg, boolean isTopMode,float xOffSet) {
		float tooltipTextSize = 13f;
		tooltipTextSize = Kit.dp2px(tooltipTextSize, getResources());
		Paint tooltipTextPaint = new Paint();
		tooltipTextPaint.setColor(getResources().getColor(R.color.text_curvechart));
		tooltipTextPaint.setTextSize(tooltipTextSize);
		String tooltipText = tempPoint.getTempValue() + "℃";
		float textWidth = tooltipTextPaint.measureText(tooltipText);
		Paint.FontMetrics fm = tooltipTextPaint.getFontMetrics();
		float textHeight = (float) (Math.ceil(fm.descent - fm.top) + 2);
		float x = tempPoint.getX() - bg.getWidth() / 2 + xOffSet;
		float y = tempPoint.getY();
		float topX = x;
		// The bubble is moved one bubble height up or down, then raised by the text size, so the
		// text lands in the bubble's body.
		float topY = y + (isTopMode ? -bg.getHeight() : bg.getHeight())- tooltipTextSize;
		canvas.drawBitmap(bg, topX, topY, surface.pointPaint);
		float textMarginLeft = (bg.getWidth() - textWidth) / 2;
		float textMarginTop = (bg.getHeight() - textHeight) / 2;
		canvas.drawText(tooltipText, topX + textMarginLeft, topY + textHeight - textMarginTop+ (isTopMode ? -3 : 3), tooltipTextPaint);
	}

	// 描画曲线图
	private void drawLine(Canvas canvas,ArrayList<TempPoint> firstTempPointList, ArrayList<TempPoint> secondTempPointList, float colWidth,float circleRadius,Paint linePaint) {
		if(firstTempPointList.size() == 0 && secondTempPointList.size() == 0)
			return;
		if(firstTempPointList.size() == 1 && secondTempPointList.size()==1){
			canvas.drawCircle(firstTempPointList.get(0).getX(), firstTempPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
			canvas.drawCircle(secondTempPointList.get(0).getX(), secondTempPointList.get(0).getY(), circleRadius, surface.secondLinePaint);
			return;
		}
		if(firstTempPointList.size() == 1 && secondTempPointList.size() == 0){
			canvas.drawCircle(firstTempPointList.get(0).getX(), firstTempPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
			return;
		}
		else if(secondTempPointList.size() == 1 && firstTempPointList.size() == 0){
			canvas.drawCircle(secondTempPointList.get(0).getX(), secondTempPointList.get(0).getY(), circleRadius, surface.secondLinePaint);
			return;
		}
		// The longer list sets how many indices are walked; past the end of the shorter list its
		// point is null and skipped.
		ArrayList<TempPoint> totalTempPointList;
		if(firstTempPointList.size()<secondTempPointList.size()){
			totalTempPointList = secondTempPointList;
		}else{
			totalTempPointList = firstTempPointList;
		}

		ArrayList<ArrayList<TempPoint>> firstlineSegmentList = new ArrayList<ArrayList<TempPoint>>();
		ArrayList<TempPoint> firstserialPointList = new ArrayList<TempPoint>();//临时数据
		ArrayList<ArrayList<TempPoint>> secondlineSegmentList = new ArrayList<ArrayList<TempPoint>>();
		ArrayList<TempPoint> secondserialPointList = new ArrayList<TempPoint>();//临时数据
		for (int it = 0; it < totalTempPointList.size(); it++) {
			TempPoint firstcurrentTempPoint = null;
			TempPoint secondcurrentTempPoint = null;
			if(it<firstTempPointList.size()){
				firstcurrentTempPoint = firstTempPointList.get(it);
			}
			if(it<secondTempPointList.size()){
				secondcurrentTempPoint = secondTempPointList.get(it);
			}
			if(firstcurrentTempPoint!=null){
				if (firstcurrentTempPoint.getTempValue() == Double.MIN_VALUE) {
					if (firstserialPointList.size() > 1)
						firstlineSegmentList.add(firstserialPointList);
					else if (firstserialPointList.size() == 1) {
						canvas.drawCircle(firstserialPointList.get(0).getX(), firstserialPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
					}
					// A new list is started rather than clearing the old one, because the old one
					// may already be stored in the segment list.
					firstserialPointList = new ArrayList<TempPoint>();
				} else {
					firstserialPointList.add(firstcurrentTempPoint);
				}
			}
			if(secondcurrentTempPoint!=null){
				if (secondcurrentTempPoint.getTempValue() == Double.MIN_VALUE) {
					if (secondserialPointList.size() > 1)
						secondlineSegmentList.add(secondserialPointList);
					else if (secondserialPointList.size() == 1) {
						canvas.drawCircle(secondserialPointList.get(0).getX(), secondserialPointList.get(0).getY(), circleRadius, surface.secondLinePaint);
					}
					secondserialPointList = new ArrayList<TempPoint>();
				} else {
					secondserialPointList.add(secondcurrentTempPoint);
				}
			}
		}
		// Runs still open at the end are kept when they have at least two points; one point is a dot.
		if(firstserialPointList.size()>1)
			firstlineSegmentList.add(firstserialPointList);
		else if (firstserialPointList.size() == 1)
			canvas.drawCircle(firstserialPointList.get(0).getX(), firstserialPointList.get(0).getY(), circleRadius, surface.firstLinePaint);
		if(secondserialPointList.size()>1)
			secondlineSegmentList.add(secondserialPointList);
		else if (secondserialPointList.size() == 1)
			canvas.drawCircle(secondserialPointList.get(0).getX(), secondserialPointList.get(0).getY(), circleRadius, surface.secondLinePaint);

		drawLine(firstlineSegmentList,secondlineSegmentList, canvas, colWidth, circleRadius);
	}

	/**
	 * Pairs segment k of the first curve with segment k of the second, so overlap colouring
	 * compares only segments at the same index. Each segment of n points becomes the control list
	 * [p0, p0, p1, …, p(n-1), p(n-1)], n + 2 entries. Example: A, B, C gives [A, A, B, C, C], so
	 * window i=1 (A,A,B,C) draws A→B and window i=2 (A,B,C,C) draws B→C.
	 */
	private void drawLine(ArrayList<ArrayList<TempPoint>> firstlineSegmentList,ArrayList<ArrayList<TempPoint>> secondlineSegmentList, Canvas canvas, float colWidth,float circleRadius) {
		ArrayList<ArrayList<TempPoint>> tempList;
		if(firstlineSegmentList.size() <= secondlineSegmentList.size()){
			tempList = secondlineSegmentList;
		}else{
			tempList = firstlineSegmentList;
		}
		for (int lineIndex = 0; lineIndex < tempList.size(); lineIndex++) {
			ArrayList<TempPoint> firstnodeList = null;
			ArrayList<TempPoint> secondnodeList = null;
			if(lineIndex<firstlineSegmentList.size()){
				firstnodeList = firstlineSegmentList.get(lineIndex);
			}
			if(lineIndex<secondlineSegmentList.size()){
				secondnodeList = secondlineSegmentList.get(lineIndex);
			}
			//第一个节点
			PointF firstbeginPointF = null;
			//最后一个节点
			PointF firstendPointF = null;
			ArrayList<PointF> firstpList = null;
			if(firstnodeList!=null){
				firstbeginPointF = new PointF();
				firstbeginPointF.x = firstnodeList.get(0).getX();
				firstbeginPointF.y = firstnodeList.get(0).getY();
				firstpList = new ArrayList<PointF>();
				firstpList.add(firstbeginPointF);
				// Stops one short because the last point is added below as the end point, twice.
				for (int it = 0; it < firstnodeList.size() - 1; it++) {
					PointF pMid = new PointF();
					pMid.x = firstnodeList.get(it).getX();
					pMid.y = firstnodeList.get(it).getY();
					firstpList.add(pMid);
				}
				firstendPointF = new PointF();
				firstendPointF.x = firstnodeList.get(firstnodeList.size() - 1).getX();
				firstendPointF.y = firstnodeList.get(firstnodeList.size() - 1).getY();
				// 补全最后2个节点
				firstpList.add(firstendPointF);
				firstpList.add(firstendPointF);
			}

			//第一个节点
			PointF secondbeginPointF = null;
			//最后一个节点
			PointF secondendPointF = null;
			ArrayList<PointF> secondpList = null;
			if(secondnodeList!=null){
				secondbeginPointF = new PointF();
				secondbeginPointF.x = secondnodeList.get(0).getX();
				secondbeginPointF.y = secondnodeList.get(0).getY();

				secondpList = new ArrayList<PointF>();
				secondpList.add(secondbeginPointF);

				for (int it = 0; it < secondnodeList.size() - 1; it++) {
					PointF pMid = new PointF();
					pMid.x = secondnodeList.get(it).getX();
					pMid.y = secondnodeList.get(it).getY();
					secondpList.add(pMid);
				}

				secondendPointF = new PointF();
				secondendPointF.x = secondnodeList.get(secondnodeList.size() - 1).getX();
				secondendPointF.y = secondnodeList.get(secondnodeList.size() - 1).getY();

				// 补全最后2个节点
				secondpList.add(secondendPointF);
				secondpList.add(secondendPointF);
			}
			if (firstpList != null) {
				// Each window of four control points draws the span between the middle two, so a
				// segment of n points gives n - 1 spans.
				for (int i = 1; i < firstpList.size() - 2; i++) {
					PointF p0 = firstpList.get(i - 1);
					PointF p1 = firstpList.get(i);
					PointF p2 = firstpList.get(i + 1);
					PointF p3 = firstpList.get(i + 2);

					// t runs from 1 to just under colWidth in steps of 0.5, so each span is drawn
					// as about 2 × colWidth dots with rate in (0, 1). The exact end point is never
					// sampled, which is why the end dots are drawn after the loop.
					for (float t = 1; t < colWidth; t += 0.5f) {
						PointF pi = new PointF();
						float rate = t * (1f / colWidth);
						float rate2 = rate * rate;
						float rate3 = rate2 * rate;

						// A Catmull-Rom spline: rate 0 gives p1, rate 1 gives p2, and p0 and p3
						// shape the tangents at each end.
						pi.x = (float) (0.5 * ((2 * p1.x) + (p2.x - p0.x) * rate
								+ (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * rate2 + (3 * p1.x - p0.x - 3 * p2.x + p3.x) * rate3));
						pi.y = (float) (0.5 * ((2 * p1.y) + (p2.y - p0.y) * rate
								+ (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * rate2 + (3 * p1.y - p0.y - 3 * p2.y + p3.y) * rate3));
						// Keeps any overshoot of the spline from dropping below the table's bottom
						// line; nothing limits it at the top.
						if (pi.y > surface.colBottom){
							pi.y = surface.colBottom;
						}
						// Only samples to the right of the earliest control point are drawn.
						if(pi.x > p0.x){
							canvas.drawCircle(pi.x, pi.y, circleRadius, surface.firstLinePaint);
						}

						// Records every first-curve sample of this segment index, so the second
						// curve can test whether it coincides.
						pointFs.add(pi);
					}
				}
			}
			if (secondpList != null) {
				Paint paint = surface.secondLinePaint;
				for (int i = 1; i < secondpList.size() - 2; i++) {
					if (i == secondpList.size() - 3) {
						paint = surface.secondLinePaint;
					}
					PointF p0 = secondpList.get(i - 1);
					PointF p1 = secondpList.get(i);
					PointF p2 = secondpList.get(i + 1);
					PointF p3 = secondpList.get(i + 2);

					for (float t = 1; t < colWidth; t += 0.5f) {
						float rate = t * (1f / colWidth);
						float rate2 = rate * rate;
						float rate3 = rate2 * rate;

						PointF pi = new PointF();
						pi.x = (float) (0.5 * ((2 * p1.x) + (p2.x - p0.x) * rate
								+ (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * rate2 + (3 * p1.x - p0.x - 3 * p2.x + p3.x) * rate3));
						pi.y = (float) (0.5 * ((2 * p1.y) + (p2.y - p0.y) * rate
								+ (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * rate2 + (3 * p1.y - p0.y - 3 * p2.y + p3.y) * rate3));
						if (pi.y > surface.colBottom){
							pi.y = surface.colBottom;
						}

						// A sample that matches a first-curve sample is drawn with overlapPaint,
						// otherwise with the second curve's own paint.
						if (findPointF(pointFs, pi)) {
							paint = surface.overlapPaint;
						}else{
							paint = surface.secondLinePaint;
						}
						if (pi.x > p0.x) {
							canvas.drawCircle(pi.x, pi.y, circleRadius, paint);
						}

					}
				}
			}
			// These dots mark the segment end points, which the sampling loop never reaches.
			if(firstendPointF!=null)
				canvas.drawCircle(firstendPointF.x, firstendPointF.y, circleRadius, surface.firstLinePaint);
			if(secondendPointF!=null)
				canvas.drawCircle(secondendPointF.x, secondendPointF.y, circleRadius, surface.secondLinePaint);
			// Cleared per segment index, so samples are compared only between segments at the same
			// index.
			pointFs.clear();
		}
	}

	/**
	 * Scratch buffer shared between the two curve loops of drawLine; it is only valid within one
	 * segment index.
	 */
	ArrayList<PointF> pointFs = new ArrayList<PointF>();

	/**
	 * Linear scan. A match needs either a stored Y equal to colBottom while p.y also equals
	 * colBottom, or an identical X (a difference of at most 0 means equal) with Y within 0.1 px.
	 */
	public boolean findPointF(ArrayList<PointF> list,PointF p){
		boolean result = false;
		float x = p.x;
		float y = p.y;
		for(int i=0;i<list.size();i++){
			if(list.get(i).y==surface.colBottom && y==surface.colBottom){
				result = true;
				break;
			}else if(Math.abs(list.get(i).x-x)<=0){
				if(Math.abs(list.get(i).y-y)<=0.1f){
					result = true;
					break;
				}
			}
		}

		return result;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Stores the touched position in chart coordinates: with offset -200 and a touch at
			// 300, mPosX becomes 500.
			mPosX = event.getX() - mCurrentPosX;
			Log.e("onTouch", "ACTION_DOWN mCurrentPosX:"+mCurrentPosX+" mPosX:"+ mPosX);
			// Stops any pending tooltip reset, so a new touch keeps its own touchNodeIndex.
			Kit.stopTimer(tooltipTimer);

			// Adding half a column before the division rounds to the nearest column: with colWidth
			// 40, offSetX 55 gives 95 / 40 = index 2.
			double offSetX = (Math.abs(mPosX) - surface.leftPadding);//touch 的 x 值减去左边的 padding 值
			if (offSetX > 0) {
				touchNodeIndex = (int) (Math.abs(offSetX + surface.colWidth / 2) / surface.colWidth);
			} else {
				touchNodeIndex = -1;
			}
			Log.e("onTouch", "touchNodeIndex:" + touchNodeIndex);
			invalidate();// 重绘
		} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
			// Offset = finger X minus the anchor, so the chart follows the finger one-to-one.
			mCurrentPosX = event.getX() - mPosX;
			invalidate(); // 重绘
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// A new Timer clears the touched column after 2000 ms and repaints through
			// updateHandler on the view's thread.
			tooltipTimer = new Timer();
			tooltipTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					touchNodeIndex = -1;
					updateHandler.sendMessage(new Message());//更新视图
				}
			}, 2000);

			if(onCurveChartTouchListener!=null){
				// Only when a listener is set: a net shrink above 0.12 calls
				// onDecreaseScaleGesture and a net spread beyond -0.12 calls
				// onIncreaseScaleGesture. Both then return before the flip and clamp steps below.
				if(totalScale>0.12f){
					isExactlyScaleGesture = true;
					onCurveChartTouchListener.onDecreaseScaleGesture();
				}else if(totalScale<-0.12f){
					isExactlyScaleGesture = true;
					onCurveChartTouchListener.onIncreaseScaleGesture();
				}
				totalScale = 0;
				if(isExactlyScaleGesture){
					isExactlyScaleGesture = false;
					return true;
				}
			}

			// Dragging right past flipWidth requests the previous page. Dragging left more than
			// flipWidth beyond the scrollable range requests the next: with no extra range and
			// flipWidth 300 px, a drag to -320 calls onNext.
			if (mCurrentPosX > 0 && mCurrentPosX > surface.flipWidth) {
				if (onCurveChartTouchListener != null)
					onCurveChartTouchListener.onPrevious();
			} else if (mCurrentPosX < 0) {
				if(Math.abs(mCurrentPosX)-(surface.chartWidth-surface.width) > surface.flipWidth){
					if (onCurveChartTouchListener != null)
						onCurveChartTouchListener.onNext();
				}
			}


			// Same clamping as drawSelf, so the stored offset matches what was last drawn; mPosX
			// then takes the clamped value for the next gesture.
			if (mCurrentPosX > 0) {
				mCurrentPosX = 0;
			} else if (mCurrentPosX < surface.width - surface.chartWidth) {
				mCurrentPosX = surface.width - surface.chartWidth;
			}
			if (surface.chartWidth < surface.width) {
				mCurrentPosX = 0;
			}
			mPosX = mCurrentPosX;
		}
		return true;
	}

	/**
	 * Holds the grid geometry and all paints. The constructor turns dp sizes into pixels and sets
	 * up the paints; init derives row, column and chart sizes from width and height, which
	 * onMeasure must have set first.
	 */
	public class Surface {
		public static final int TestPointCount = 20;// 测试数据点个数
		public static final int Height_Title = 57; // 视图顶部布局 title
		public static final int Height_TopActionBar = 20; // 状态栏高度
		private static final int MIN_POINTCOUNT = 12;// 最小显示数据个数
		/**
		 * These defaults are overwritten by onMeasure before init is normally called.
		 */
		public int width = 500;
		public int height = 400;
		public int pointCount = MIN_POINTCOUNT;
		/**
		 * Grid width plus both paddings; drawSelf and the touch code compare it with width to find
		 * the scroll range.
		 */
		public float chartWidth = 0;//曲线图实际宽度
		public float tableWidth = 0;//表格实际宽度
		public int viewRight = 0;
		public int viewLeft = 0;

		// 左、右、上填充
		private final int MAX_LEFTPADDING = 43;
		private final int MAX_RIGHTPADDING = 10;
		private final int MAX_TOPPADDING = 15;
		public int leftPadding = MAX_LEFTPADDING;
		public int rightPadding = MAX_RIGHTPADDING;
		public int topPadding = MAX_TOPPADDING;

		private final int MAX_FLIPWIDTH = 100;    //翻页所需的滑动距离 (dp)
		/**
		 * Pixel drag distance past the chart edge that triggers onPrevious or onNext, from the 100
		 * dp constant.
		 */
		public float flipWidth = 0;

		public float colWidth = 0;//点跨度
		/**
		 * 25 rows with a dark line every 5 match the five-degree window, one dark band per degree.
		 */
		public int UnitRowCount = 25;// 表格横向格子的行数
		public float unitRowHeight = 0;
		public int Color_BG = 0xFFFFFFFF;// 白色

		// 设置 y 轴显示
		public final float Max_TextMarginLeft = 10f;
		public float textMarginLeft = Max_TextMarginLeft;
		public float tableHeight = 0;
		public float colBottom = 0;

		public final float Max_UnitTextSize = 12f;
		public float unitTextSize = Max_UnitTextSize;
		public Paint unitTextPaint = new Paint();

		public final float Max_LinePaintStrokeWidth = 1f;
		public float linePaintStrokeWidth = Max_LinePaintStrokeWidth;
		public LeftPaint firstLinePaint = new LeftPaint(Paint.ANTI_ALIAS_FLAG);
		public RightPaint secondLinePaint = new RightPaint(Paint.ANTI_ALIAS_FLAG);
		public RightPaint overlapPaint = new RightPaint(Paint.ANTI_ALIAS_FLAG);
		public Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint rPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public final float Max_CircleRadius = 1.2f;// 半径
		public float circleRadius = Max_CircleRadius;
		public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//点填充

		public Paint tablePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		public Paint tablePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

		public Bitmap tooltipUpBmp = null;
		public Bitmap tooltipDownBmp = null;

		public String unitYTemp = "";
		public String unitXTime = "时间/天";
		public float unitXTimeWidth = 0;


		private final int MaxTooltipDownLimit = 50;
		public int tooltipDownLimit = MaxTooltipDownLimit;

		/**
		 * Pixel height of the digit "1" above its baseline, used to nudge the top and bottom axis
		 * labels.
		 */
		int fontSize;

		public Surface(Context context) {
			Color_BG = getResources().getColor(R.color.bg_white);
			flipWidth = Kit.dp2px(MAX_FLIPWIDTH, getResources());
			leftPadding = Kit.dp2px(MAX_LEFTPADDING, getResources());
			rightPadding = Kit.dp2px(MAX_RIGHTPADDING, getResources());
			topPadding = Kit.dp2px(MAX_TOPPADDING, getResources());
			textMarginLeft = Kit.dp2px(Max_TextMarginLeft, getResources());
			pointPaint.setAntiAlias(true);
			// Units text paint
			unitTextPaint.setStyle(Paint.Style.FILL);
			unitTextPaint.setAntiAlias(true);
			unitTextPaint.setColor(getResources().getColor(R.color.text_curvechart));
			// Line paint
			circleRadius = Kit.dp2px(Max_CircleRadius, getResources());//半径
			linePaintStrokeWidth = Kit.dp2px(Max_LinePaintStrokeWidth,getResources());

			firstLinePaint.setAntiAlias(true);
			firstLinePaint.setColor(getResources().getColor(R.color.line_left));
			firstLinePaint.setStrokeWidth(linePaintStrokeWidth);//线宽

			secondLinePaint.setAntiAlias(true);
			secondLinePaint.setColor(getResources().getColor(R.color.line_right));
			secondLinePaint.setStrokeWidth(linePaintStrokeWidth);

			overlapPaint.setAntiAlias(true);
			overlapPaint.setColor(getResources().getColor(R.color.line_overl));
			overlapPaint.setAlpha(255);
			overlapPaint.setStrokeWidth(linePaintStrokeWidth);

			leftPaint.setAntiAlias(true);
			leftPaint.setColor(getResources().getColor(R.color.line_left));
			leftPaint.setAlpha(255);
			leftPaint.setStrokeWidth(linePaintStrokeWidth);

			rightPaint.setAntiAlias(true);
			rightPaint.setColor(getResources().getColor(R.color.line_right));
			rightPaint.setAlpha(255);
			rightPaint.setStrokeWidth(linePaintStrokeWidth);

			lPaint.setAntiAlias(true);
			lPaint.setColor(0xFFFFFFFF);
			lPaint.setStrokeWidth(linePaintStrokeWidth);
			// unitRowHeight is still 0 at this point; drawHintLeftRight sets the real badge text
			// size before drawing.
			lPaint.setTextSize(unitRowHeight);

			rPaint.setAntiAlias(true);
			rPaint.setColor(0xFFFFFFFF);
			rPaint.setStrokeWidth(linePaintStrokeWidth);
			rPaint.setTextSize(unitRowHeight);
			// Units text paint
			unitTextSize = Kit.dp2px(Max_UnitTextSize, getResources());
			unitTextPaint.setTextSize(unitTextSize);//坐标轴字体

			Rect rect = new Rect();
			unitTextPaint.getTextBounds("1",0,1,rect);
			fontSize = Math.abs(rect.top);
			unitXTimeWidth = unitTextPaint.measureText(unitXTime);
			// Table paint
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

			// ToolTip image style
			tooltipUpBmp = BitmapFactory.decodeResource(getResources(),R.drawable.bg_tooltip_up);
			tooltipDownBmp = BitmapFactory.decodeResource(getResources(),R.drawable.bg_tooltip_down);
			tooltipDownLimit = Kit.dp2px(MaxTooltipDownLimit, getResources());
		}

		public void init(int pointCount) {
			// Extra bottom margin in dp by screen width: up to 720 px gives 22, up to 1080 gives
			// 18, up to 2160 gives 22, and wider screens or edit mode keep 10.
			int bPIX = 10;
			if (!isInEditMode()) {
				if(app.widthPixels <= 720)
					bPIX = 22;
				else if(app.widthPixels <= 1080)
					bPIX = 18;
				else if(app.widthPixels <= 2160)
					bPIX = 22;
			}
			// Leaves room under the table for roughly 2.9 lines of axis text plus the width-based
			// margin.
			tableHeight = height - (topPadding + unitTextSize * 2.9f+Kit.dp2px(bPIX, getResources()));
			unitRowHeight = tableHeight / UnitRowCount;
			// A column is five rows wide, so the grid cells are square. Example: tableHeight 1000
			// gives rows of 40 px and columns of 200 px; width 1080 with 159 px of padding fits
			// 921 / 200 = 4 whole columns.
			this.colWidth = unitRowHeight * 5;//点的跨度
			this.pointCount = (int) ((width - (leftPadding + rightPadding)) / colWidth);//实际 Point 数量
			this.tableWidth = this.pointCount * colWidth;
			this.chartWidth = tableWidth + leftPadding + rightPadding;//chartWidth:曲线图实际宽度
			// The free space right of the grid, right padding included; it is reported through the
			// callback as arg1.
			this.viewRight = (int) (width - ((tableWidth + leftPadding)));
			this.viewLeft = leftPadding;
			// Runs inside setChartData, before colBottom below is updated, so the callback must
			// not rely on the new colBottom.
			if (mCallback != null) {
				Message msg = new Message();
				msg.arg1 = surface.viewRight;
				msg.arg2 = viewLeft;
				mCallback.handleMessage(msg);
			}
			// Pixel Y of the bottom grid line, where the lowest temperature and clamped spline
			// samples sit.
			this.colBottom = tableHeight + topPadding;
		}
	}

	public void setOnCurveChartTouchListener(ICurveChartTouchListener onCurveChartTouchListener) {
		this.onCurveChartTouchListener = onCurveChartTouchListener;
	}


	/** 单独的 LeftPaint*/
	class LeftPaint extends Paint
	{
		/**
		 * Only forwards to Paint; the subclass adds no behaviour and gives the first curve's paint
		 * its own type.
		 */
		public LeftPaint(){
			super();
		}
		public LeftPaint (int flags){
			super(flags);
		}
		public LeftPaint (Paint paint){
			super(paint);
		}
	}
	/** 单独的 RightPaint*/
	class RightPaint extends Paint
	{
		/**
		 * Only forwards to Paint; it gives the second curve's paint and the overlap paint their
		 * own type.
		 */
		public RightPaint(){
			super();
		}
		public RightPaint (int flags){
			super(flags);
		}
		public RightPaint (Paint paint){
			super(paint);
		}
	}
	/**
	 * 自定义手势缩放事件
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// A factor below 1 means the fingers are closing, which adds to totalScale: three
			// events at 0.95 sum to 0.15, above the 0.12 release threshold, so
			// onDecreaseScaleGesture follows.
			float scaleFactor = detector.getScaleFactor();
			totalScale = (float) (totalScale + (1.0 - scaleFactor));
			return true;
		}
	}
}
