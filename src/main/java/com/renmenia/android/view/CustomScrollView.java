/*
 * Wraps a list child and builds a header above it and a footer below it in code. The header sits
 * off screen through a negative top margin, and both bars are revealed by scrolling this layout.
 * onInterceptTouchEvent takes over a move only when startPull finds the list at its top or bottom.
 * onTouchEvent then scrolls by half the finger distance and, on a release past the bar height,
 * enters a refreshing state and calls the listener. pullState tracks the current gesture, and
 * refreshState tracks the running refresh, which only pullShow clears.
 */
package com.renmenia.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmenia.android.mode.interfaces.OnRefreshFooterListener;
import com.renmenia.android.mode.interfaces.OnRefreshHeadListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的容器，包裹一个列表（AbsListView 直接子视图）。
 * 列表在顶部时下拉超过头部高度松开则调用 headRefresh()；setFootView(true) 后，列表在底部时上拉超过底部高度松开则调用
 * refreshFooter()。数据返回后调用 pullShow() 收起。上次刷新时间按 setModelName 的名称保存。
 */
public class CustomScrollView extends LinearLayout {

	/**
	 * Values for pullState and refreshState; 0 means none.
	 */
	private static final int PULL_DOWN = 1, PULL_UP = 2;

	private AbsListView listView;
	private TextView headerHint, headerTime, footerHint;
	private ProgressBar headerProgress, footerProgress;
	private int headerHeight, footerHeight;
	private OnRefreshHeadListener headListener;
	private OnRefreshFooterListener footerListener;
	private boolean footEnabled;
	private String modelName = "";
	/**
	 * pullState is reset on every down event. refreshState blocks any new pull until pullShow is
	 * called.
	 */
	private int pullState, refreshState;
	private float downY;
	private final int touchSlop;

	public CustomScrollView(Context context) {
		this(context, null);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several children are lists, the last one is used. With none, listView stays null and
		// startPull never starts a pull.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				listView = (AbsListView) getChildAt(i);
			}
		}
		float dp = getResources().getDisplayMetrics().density;
		// Converted from dp to pixels; at density 3 this gives 180 and 150.
		headerHeight = (int) (60 * dp);
		footerHeight = (int) (50 * dp);
		LinearLayout header = bar();
		headerProgress = progress(header);
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER);
		header.addView(texts);
		headerHint = text(texts);
		headerTime = text(texts);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// A negative top margin equal to the header's height puts it just above the visible area,
		// so a scroll of -headerHeight shows it fully.
		lp.topMargin = -headerHeight;
		addView(header, 0, lp);
		LinearLayout footer = bar();
		footerProgress = progress(footer);
		footerHint = text(footer);
		// Added last so it follows the list. It is revealed by scrolling this layout upward.
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
		resetBars();
	}

	private LinearLayout bar() {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setGravity(Gravity.CENTER);
		return bar;
	}

	private ProgressBar progress(LinearLayout parent) {
		ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		parent.addView(progress);
		return progress;
	}

	private TextView text(LinearLayout parent) {
		TextView text = new TextView(getContext());
		text.setTextColor(0xFF999999);
		text.setTextSize(13);
		text.setPadding(10, 0, 10, 0);
		parent.addView(text);
		return text;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setOnRefreshHeadListener(OnRefreshHeadListener headListener) {
		this.headListener = headListener;
	}

	public void setOnRefreshFooterListener(OnRefreshFooterListener footerListener) {
		this.footerListener = footerListener;
	}

	public void setFootView(boolean footEnabled) {
		this.footEnabled = footEnabled;
	}

	/** Ends any refreshing and hides header and footer. */
	public void pullShow() {
		if (refreshState == PULL_DOWN) {
			// Only a finished pull-down records the time, under modelName, so pull-up loads leave
			// the shown last-update time alone. Views that keep the default empty name share one
			// key.
			prefs().edit().putLong(modelName, System.currentTimeMillis()).commit();
		}
		refreshState = 0;
		// Scrolling back to 0 hides both bars again.
		scrollTo(0, 0);
		resetBars();
	}

	private SharedPreferences prefs() {
		return getContext().getSharedPreferences("CustomScrollView", Context.MODE_PRIVATE);
	}

	private void resetBars() {
		headerProgress.setVisibility(GONE);
		footerProgress.setVisibility(GONE);
		headerHint.setText("下拉刷新");
		footerHint.setText("上拉加载更多");
	}

	private boolean atTop() {
		// An empty list counts as being at both its top and its bottom.
		return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	private boolean atBottom() {
		int n = listView.getChildCount();
		// The list is at its bottom when the last adapter item is visible and its bottom edge lies
		// within the padded height.
		return n == 0 || (listView.getLastVisiblePosition() == listView.getCount() - 1
				&& listView.getChildAt(n - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom());
	}

	/** Decides from a move whether a pull starts. */
	private boolean startPull(MotionEvent ev) {
		float dy = ev.getY() - downY;
		// No pull can start while a refresh runs or when no list child was found.
		if (refreshState != 0 || listView == null) {
			return false;
		}
		// Moves within touchSlop start nothing; with a slop of 24 px, the finger must travel more
		// than 24 px down. The stored time is read as the pull begins, and the time line is left
		// empty when none is stored.
		if (dy > touchSlop && atTop()) {
			pullState = PULL_DOWN;
			long time = prefs().getLong(modelName, 0);
			headerTime.setText(time == 0 ? "" : "最后更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
		} else if (dy < -touchSlop && footEnabled && atBottom()) {
			pullState = PULL_UP;
		}
		return pullState != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pullState = 0;
			return false;
		}
		// Once a pull is under way, every later move is intercepted, so the list stops receiving
		// that gesture.
		return ev.getAction() == MotionEvent.ACTION_MOVE && (pullState != 0 || startPull(ev));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// Reached when no child consumed the down event.
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullState = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pullState == 0 && !startPull(ev)) {
				return true;
			}
			// Half the finger distance, as a scroll offset. A 300 px drag downward gives -150, and
			// a drag upward gives a positive value.
			int scroll = (int) ((downY - ev.getY()) / 2);
			if (pullState == PULL_DOWN) {
				// Clamping keeps a pull-down at 0 or above the top, and a pull-up at 0 or below
				// it, so the opposite bar never shows.
				scrollTo(0, Math.min(0, scroll));
				// The hint flips once the header is fully shown; with a 180 px header, that takes
				// a 360 px drag.
				headerHint.setText(-getScrollY() >= headerHeight ? "松开刷新" : "下拉刷新");
			} else {
				scrollTo(0, Math.max(0, scroll));
				footerHint.setText(getScrollY() >= footerHeight ? "松开加载更多" : "上拉加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release beyond the bar height starts a refresh and parks the bar fully shown. The
			// listener for that direction must be set before a pull can complete.
			if (pullState == PULL_DOWN && -getScrollY() >= headerHeight) {
				refreshState = PULL_DOWN;
				scrollTo(0, -headerHeight);
				headerHint.setText("正在刷新...");
				headerProgress.setVisibility(VISIBLE);
				headListener.headRefresh();
			} else if (pullState == PULL_UP && getScrollY() >= footerHeight) {
				refreshState = PULL_UP;
				scrollTo(0, footerHeight);
				footerHint.setText("正在加载...");
				footerProgress.setVisibility(VISIBLE);
				footerListener.refreshFooter();
			} else if (refreshState == 0) {
				scrollTo(0, 0);
			}
			pullState = 0;
			return true;
		}
		// Other actions, such as extra pointers, go to the default handling.
		return super.onTouchEvent(ev);
	}
}
