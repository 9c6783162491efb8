/*
 * A frame whose right-side view is laid out just past its right edge and revealed by scrolling the
 * frame left by that view's width. A horizontal drag beyond touch slop is taken from the children
 * and the parent. The scroll follows the finger between 0 and that width, and on release the row
 * snaps open if more than half is shown, otherwise closed. del holds the open state, which
 * onLayout restores and smoothTo animates through the Scroller, with computeScroll driving each
 * frame.
 */
package com.renmenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.renmenia.android.mode.interfaces.ITouchClick;
import com.renmenia.android.mode.interfaces.OnDelListener;

/**
 * 可左滑删除的列表行：左滑露出右侧的删除视图，轻点调用 ITouchClick。
 * 手势改变状态时通知 OnDelListener；slideDel / slideGoneDelAnim 由代码打开、关闭，不通知。
 */
public class TouchDelView extends FrameLayout {

	private View slideViewRight;
	private OnDelListener delListener;
	private ITouchClick click;
	/**
	 * del is the target state. It changes when an animation starts, not when it ends.
	 */
	private boolean del;
	private final Scroller scroller;
	private final int touchSlop;
	private float downX, downY, lastX;
	private boolean dragging;

	public TouchDelView(Context context) {
		this(context, null);
	}

	public TouchDelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchDelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDelListener(OnDelListener delListener) {
		this.delListener = delListener;
	}

	public void setClick(ITouchClick click) {
		this.click = click;
	}

	public View getSlideViewRight() {
		return slideViewRight;
	}

	/**
	 * Replaces any earlier slide view. Its width wraps content and its height fills the row.
	 */
	public void setSlideViewRight(View view) {
		if (slideViewRight != null) {
			removeView(slideViewRight);
		}
		slideViewRight = view;
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isDel() {
		return del;
	}

	public void slideDel() {
		smoothTo(true);
	}

	public void slideGoneDelAnim() {
		smoothTo(false);
	}

	private int slideWidth() {
		// Uses the measured width, so the result is 0 before the first measure pass.
		return slideViewRight == null ? 0 : slideViewRight.getMeasuredWidth();
	}

	private void smoothTo(boolean open) {
		del = open;
		int target = open ? slideWidth() : 0;
		// Any running animation stops at its current offset, and a new 250 ms animation starts
		// from there.
		scroller.forceFinished(true);
		if (target != getScrollX()) {
			scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 250);
			invalidate();
		}
	}

	private void setDelByUser(boolean open) {
		// changed is taken before smoothTo overwrites del, so the listener hears only real
		// transitions.
		boolean changed = open != del;
		smoothTo(open);
		if (changed && delListener != null) {
			delListener.invokingUi(open);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (slideViewRight != null) {
			int w = right - left;
			// Placed from x = w to w + width, off screen until scrolled. In a 400 px wide row with
			// a 120 px slide view, it spans 400 to 520.
			slideViewRight.layout(w, 0, w + slideWidth(), bottom - top);
		}
		// The scroll is snapped to match del only when no animation runs, so a relayout keeps an
		// open row open without cutting an animation short.
		if (scroller.isFinished()) {
			scrollTo(del ? slideWidth() : 0, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			break;
		}
		// Returns true once dragging starts, which takes the rest of the gesture from the
		// children.
		return dragging;
	}

	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// A drag starts only when a slide view exists and the horizontal distance exceeds both the
		// slop and the vertical distance.
		if (!dragging && slideViewRight != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			dragging = true;
			lastX = ev.getX();
			scroller.forceFinished(true);
			// Stops the parent, such as a list, from taking over the gesture as a vertical scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			if (dragging) {
				// Moving the finger left raises the scroll, which is clamped to 0..slide width.
				int x = (int) (getScrollX() + lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, slideWidth())), 0);
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// More than half shown opens the row. With a 120 px view, a scroll of 61 opens it
				// and 60 closes it.
				setDelByUser(getScrollX() > slideWidth() / 2);
			} else if (Math.abs(ev.getY() - downY) <= touchSlop) {
				// A release without a drag and with little vertical travel counts as a tap. On an
				// open row it closes the row instead of clicking.
				if (del) {
					setDelByUser(false);
				} else if (click != null) {
					click.click();
				}
			}
			dragging = false;
			return true;
		// A cancel settles a drag like a release but never counts as a tap.
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				setDelByUser(getScrollX() > slideWidth() / 2);
			}
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
