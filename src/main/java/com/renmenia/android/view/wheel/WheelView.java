/*
 * Vertical picker that keeps a window of adapter items in an off-screen LinearLayout and draws it
 * shifted by scrollingOffset. Touch moves feed doScroll, which turns the accumulated pixels into
 * whole-item changes of currentItem through changeItem and keeps the remainder in scrollingOffset.
 * On release, either a Scroller fling drives computeScroll, which keeps calling doScroll, or
 * justify starts a short scroll to the nearest item. Adapter notifications only mark the items
 * dirty; buildItems refills the layout on the next measure or draw, and the item height is read
 * from the first measured child and cached.
 */
package com.renmenia.android.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-cyclic vertical picker wheel. Items come from a WheelViewAdapter; dragging or flinging
 * scrolls them, the wheel snaps to an item and reports every change of the centred item to its
 * changing listeners.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	/**
	 * Pixel shift of the items from rest, positive when they are moved down; away from the ends,
	 * doScroll leaves its magnitude below one item height.
	 */
	private int scrollingOffset;
	/**
	 * Cached once non-zero; setViewAdapter does not reset it.
	 */
	private int itemHeight;
	/**
	 * True when itemsLayout's children no longer match the adapter and must be rebuilt.
	 */
	private boolean itemsDirty = true;
	/**
	 * Adapter index of itemsLayout's first child, used by onDraw to place the centred item.
	 */
	private int firstItem;
	/**
	 * Never attached to a window; this view measures, lays out and draws it itself.
	 */
	private final LinearLayout itemsLayout;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	/**
	 * Scroller position at the previous computeScroll, so each frame applies only the difference;
	 * set to 0 before every startScroll and fling, both of which start at y 0.
	 */
	private int lastScrollY;
	private final int minFlingVelocity;
	private final Paint linePaint = new Paint();

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only marks and redraws; the rebuild happens later in buildItems.
			itemsDirty = true;
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		linePaint.setColor(0xFFDDDDDD);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
			// Clamps currentItem into the new range without notifying listeners; an empty adapter
			// gives 0.
			if (currentItem >= adapter.getItemsCount()) {
				currentItem = Math.max(0, adapter.getItemsCount() - 1);
			}
		}
		itemsLayout.removeAllViews();
		scrollingOffset = 0;
		itemsDirty = true;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Centres the item at index; an index outside the adapter's range is ignored. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		// Stops any fling or snap so computeScroll does not move away from the new item.
		scroller.forceFinished(true);
		scrollingOffset = 0;
		changeItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void changeItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		// Iterates over a copy, so a listener that adds listeners during the callback does not
		// disturb the loop.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/** Moves the items by delta pixels (positive moves them down), changing the centred item. */
	private boolean doScroll(int delta) {
		int height = getItemHeight();
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		// Returning true makes computeScroll stop a running fling.
		if (count == 0) {
			return true;
		}
		// Example: height 40, currentItem 5, offset 0 and delta 90 give offset 90 and pos 5 - 2 =
		// 3; the offset then becomes 90 - 80 = 10 and item 3 is centred, so moving items down
		// brings lower indices to the centre.
		scrollingOffset += delta;
		int pos = currentItem - scrollingOffset / height;
		boolean atEdge = false;
		if (pos < 0) {
			pos = 0;
			atEdge = true;
		} else if (pos >= count) {
			pos = count - 1;
			atEdge = true;
		}
		scrollingOffset -= (currentItem - pos) * height;
		changeItem(pos);
		// At the first or last item the wheel cannot be pulled past the end, so the overshoot is
		// dropped and the edge reported.
		if ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
			atEdge = true;
		}
		invalidate();
		return atEdge;
	}

	/** Snaps to the nearest item. */
	private void justify() {
		int height = getItemHeight();
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		// By default the scroll returns to offset 0; past half an item it completes the move to
		// the neighbour, when one exists. Example: height 40, offset 25 and currentItem 3 give
		// delta 15, and doScroll then centres item 2 with offset 0.
		int delta = -scrollingOffset;
		if (scrollingOffset > height / 2 && currentItem > 0) {
			delta = height - scrollingOffset;
		} else if (scrollingOffset < -height / 2 && currentItem < count - 1) {
			delta = -height - scrollingOffset;
		}
		if (delta != 0) {
			lastScrollY = 0;
			// A 300 ms scroll from 0 to delta, applied frame by frame by computeScroll.
			scroller.startScroll(0, 0, 0, delta, 300);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (!scroller.computeScrollOffset()) {
			return;
		}
		int y = scroller.getCurrY();
		// The Scroller reports absolute positions; the difference from lastScrollY is the step to
		// apply.
		boolean atEdge = doScroll(y - lastScrollY);
		lastScrollY = y;
		if (atEdge) {
			scroller.forceFinished(true);
		}
		// Once the fling or snap ends, justify may start a final snap; it does nothing when the
		// offset is already 0.
		if (scroller.isFinished()) {
			justify();
		} else {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Truncated to whole pixels, and lastTouchY moves only by the applied amount, so the
			// fraction carries into the next move.
			int dy = (int) (event.getY() - lastTouchY);
			if (dy != 0) {
				doScroll(dy);
				lastTouchY += dy;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Pixels per second; above the platform's minimum fling speed the Scroller takes over,
			// otherwise the wheel snaps at once.
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (Math.abs(velocity) > minFlingVelocity) {
				lastScrollY = 0;
				// Bounds of ±Integer.MAX_VALUE/2 leave the fling open in practice; doScroll
				// reporting an edge ends it at the first or last item.
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	private int getItemHeight() {
		if (itemHeight == 0 && itemsLayout.getChildCount() > 0) {
			itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
		// Before any child is measured, falls back to 40 dp, e.g. 80 px at density 2.0.
		return itemHeight > 0 ? itemHeight : (int) (40 * getResources().getDisplayMetrics().density);
	}

	/** Fills itemsLayout with the items around the centred one and measures them to width. */
	private void buildItems(int width) {
		if (viewAdapter == null) {
			return;
		}
		// Items kept on each side of the centre: half the rows that fit plus two spare, e.g. view
		// height 200 and item height 40 give 200 / 40 / 2 + 2 = 4; before measurement, 5 / 2 + 2 =
		// 4.
		int half = itemHeight > 0 && getHeight() > 0 ? getHeight() / itemHeight / 2 + 2 : VISIBLE_ITEMS / 2 + 2;
		int first = Math.max(0, currentItem - half);
		int last = Math.min(viewAdapter.getItemsCount() - 1, currentItem + half);
		// Rebuilds only when the data changed or the window moved or changed size; the old
		// children go back to the adapter in order as convert views.
		if (itemsDirty || first != firstItem || itemsLayout.getChildCount() != last - first + 1) {
			List<View> cache = new ArrayList<View>();
			for (int i = 0; i < itemsLayout.getChildCount(); i++) {
				cache.add(itemsLayout.getChildAt(i));
			}
			itemsLayout.removeAllViews();
			for (int i = first; i <= last; i++) {
				View view = viewAdapter.getItem(i, cache.isEmpty() ? null : cache.remove(0), itemsLayout);
				itemsLayout.addView(view);
			}
			firstItem = first;
			itemsDirty = false;
		}
		// A width of 0, passed by onMeasure, measures the children unconstrained to find their
		// natural width; onDraw passes the real content width. The height is always unconstrained
		// so the whole window is laid out.
		itemsLayout.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Builds and measures the items first so the content width and the item height are known.
		buildItems(0);
		int width = resolveSize(itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		// Asks for five item heights, e.g. 5 × 40 = 200 px.
		int height = resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		buildItems(getWidth() - getPaddingLeft() - getPaddingRight());
		int height = getItemHeight();
		int centerTop = (getHeight() - height) / 2;
		canvas.save();
		// Moves the layout so the child of currentItem sits at centerTop plus the drag offset;
		// e.g. height 40, currentItem 10 and firstItem 6 shift it up by 160 px.
		canvas.translate(getPaddingLeft(), centerTop + scrollingOffset - (currentItem - firstItem) * height);
		itemsLayout.draw(canvas);
		canvas.restore();
		// The two lines frame the centred row.
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + height, getWidth(), centerTop + height, linePaint);
	}
}
