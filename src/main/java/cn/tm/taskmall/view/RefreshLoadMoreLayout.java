/*
 * Wraps the first child, normally a list, in a vertical layout with a header that changes height
 * above it and a footer below it. init must run after that child is attached: it takes child 0 as
 * the content, inserts the header at index 0, appends the footer and, for an AbsListView, hooks
 * the scroll listener used for auto load. A downward drag at the top is intercepted and grows the
 * header by half the finger travel; releasing past refreshHeight calls onRefresh. An upward drag
 * at the bottom, or an idle scroll at the bottom in auto mode, calls onLoadMore. The host ends
 * each task with stopRefresh or stopLoadMore, which clear the busy flags that block repeat calls.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 包裹一个列表（第一个子视图）：在顶部下拉松手刷新，滑到底部加载更多。
 * 用法：init(new Config(callBack).canRefresh(true).canLoadMore(true)...)
 */
public class RefreshLoadMoreLayout extends LinearLayout {

	public interface CallBack {
		void onRefresh();

		void onLoadMore();
	}

	public static class Config {
		CallBack callBack;
		boolean canRefresh = true;
		boolean canLoadMore;
		boolean autoLoadMore;
		boolean multiTask;
		/**
		 * Null means no refresh time is shown or saved; showLastRefreshTime sets it to a class
		 * name, so each screen keeps its own entry in the "refresh_time" preferences.
		 */
		String timeKey;
		String datePattern;

		public Config(CallBack callBack) {
			this.callBack = callBack;
		}

		public Config canRefresh(boolean canRefresh) {
			this.canRefresh = canRefresh;
			return this;
		}

		public Config canLoadMore(boolean canLoadMore) {
			this.canLoadMore = canLoadMore;
			return this;
		}

		/**
		 * 滚动到底部时自动加载更多（否则需在底部上拉）
		 */
		public Config autoLoadMore() {
			autoLoadMore = true;
			return this;
		}

		/**
		 * 下拉时显示上次刷新时间，按 clazz 分别记录
		 */
		public Config showLastRefreshTime(Class<?> clazz, String datePattern) {
			this.timeKey = clazz.getName();
			this.datePattern = datePattern;
			return this;
		}

		/**
		 * 刷新和加载更多可以同时进行
		 */
		public Config multiTask() {
			multiTask = true;
			return this;
		}
	}

	private Config config;
	private View contentView;
	private TextView headerView;
	private TextView footerView;
	/**
	 * Stays true from the onRefresh call until stopRefresh; canStart reads it to keep load more
	 * from starting meanwhile unless multiTask is set.
	 */
	private boolean refreshing;
	/**
	 * Stays true from the onLoadMore call until stopLoadMore; it blocks repeat load calls and,
	 * unless multiTask is set, a refresh.
	 */
	private boolean loading;
	private float downY;
	private int touchSlop;
	private int refreshHeight;

	public RefreshLoadMoreLayout(Context context) {
		this(context, null);
	}

	public RefreshLoadMoreLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels, used both as the header height held while refreshing and as the pull
		// threshold; e.g. at density 2 it is 120 px, so the finger must travel more than 240 px
		// because the pull is halved.
		refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setVisibility(GONE);
		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(0, refreshHeight / 5, 0, refreshHeight / 5);
		footerView.setText("正在加载...");
		footerView.setVisibility(GONE);
	}

	public void init(Config config) {
		this.config = config;
		// getChildAt(0) is read before the header is inserted at index 0, so it is the original
		// first child; calling init before the content is attached leaves it null.
		contentView = getChildAt(0);
		// The header starts at height 0; all later size changes go through setHeaderHeight.
		addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (contentView instanceof AbsListView) {
			((AbsListView) contentView).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Auto load fires only when scrolling comes to rest at the bottom, not on
					// every scroll frame.
					if (scrollState == SCROLL_STATE_IDLE && RefreshLoadMoreLayout.this.config.autoLoadMore
							&& RefreshLoadMoreUtil.isContentToBottom(view)) {
						startLoadMore();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences("refresh_time", Context.MODE_PRIVATE);
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		lp.height = height;
		headerView.setLayoutParams(lp);
		// A zero height also hides the header, so no empty strip is left after stopRefresh.
		headerView.setVisibility(height > 0 ? VISIBLE : GONE);
		if (refreshing) {
			headerView.setText("正在刷新...");
			return;
		}
		String text = height > refreshHeight ? "松开刷新" : "下拉刷新";
		// Reads the time saved by an earlier stopRefresh for this screen; the second line appears
		// only once a time has been stored.
		String time = config.timeKey == null ? null : getPreferences().getString(config.timeKey, null);
		headerView.setText(time == null ? text : text + "\n上次刷新：" + time);
	}

	private boolean canStart(boolean other) {
		// True when a config exists and either multiTask allows overlap or the other task is idle;
		// refresh passes loading and load more passes refreshing.
		return config != null && (config.multiTask || !other);
	}

	private void startLoadMore() {
		if (config.canLoadMore && !loading && canStart(refreshing)) {
			loading = true;
			footerView.setVisibility(VISIBLE);
			config.callBack.onLoadMore();
		}
	}

	public void stopRefresh() {
		// Saves a time only when a refresh was really running, so an idle call does not overwrite
		// it; datePattern is set together with timeKey by showLastRefreshTime.
		if (refreshing && config.timeKey != null) {
			getPreferences().edit().putString(config.timeKey,
					new SimpleDateFormat(config.datePattern).format(new Date())).apply();
		}
		refreshing = false;
		// Collapsing after refreshing is cleared makes the header switch from the refreshing text
		// back to the pull hint.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (config == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// Takes the gesture from the child only for a downward drag beyond touch slop while
			// the content is at its top; returning true sends the rest of the gesture to
			// onTouchEvent here.
			if (dy > touchSlop && config.canRefresh && !refreshing && canStart(loading)
					&& RefreshLoadMoreUtil.isContentToTop(contentView)) {
				return true;
			}
			// An upward drag at the bottom starts loading directly while the child keeps the
			// gesture; in auto mode the scroll listener does this instead.
			if (dy < -touchSlop && !config.autoLoadMore && RefreshLoadMoreUtil.isContentToBottom(contentView)) {
				startLoadMore();
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (config == null) {
			return super.onTouchEvent(ev);
		}
		// Half the distance from the down position recorded in onInterceptTouchEvent, a 2:1
		// resistance; e.g. a 300 px drag gives a 150 px header.
		int pulled = (int) ((ev.getY() - downY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(Math.max(0, pulled));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture never refreshes, even when pulled far enough.
			if (pulled > refreshHeight && ev.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				setHeaderHeight(refreshHeight);
				config.callBack.onRefresh();
			} else {
				setHeaderHeight(0);
			}
			break;
		}
		// Once configured, every event reaching here is consumed so the pull can be followed to
		// its end.
		return true;
	}
}
