/*
 * ListView with a zero-height header that grows as the user drags down at the top, and a clickable
 * footer that starts load more. onTouchEvent tracks raw Y between moves and resizes the header
 * with a 1.8 damping; releasing past mRefreshHeight sets mRefreshing, holds the header at that
 * height and calls onRefresh, and a shorter release collapses it. The footer appears only after
 * setPullLoadEnable(true). Hosts end each task with stopRefresh and stopLoadMore.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击底部加载更多的 ListView。
 * 头部（下拉出现）是第一个 header view，底部“查看更多”是 footer view。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * 悬浮菜单布局，由使用者赋值和控制显示
	 */
	public LinearLayout mLayout;

	private IXListViewListener mListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private TextView mFooterView;
	/**
	 * The text the footer returns to after loading ends.
	 */
	private String mFootText = "查看更多";
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;
	/**
	 * -1 means no gesture is being tracked; it is reset on up and cancel and re-read on the next
	 * event.
	 */
	private float mLastY = -1;
	// 松手即刷新的下拉高度
	private int mRefreshHeight;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mRefreshHeight = (int) (60 * density);
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextSize(12);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		mHeaderTime.setVisibility(View.GONE);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		// Added as the first header and not selectable, so it is position 0, which the
		// first-visible checks in onTouchEvent rely on.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		int padding = (int) (12 * density);
		mFooterView.setPadding(padding, padding, padding, padding);
		mFooterView.setText(mFootText);
		mFooterView.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Also resets loading; enabling restores the default footer text, while disabling keeps
		// any custom text and hides the footer.
		mLoading = false;
		if (enable) {
			mFootText = "查看更多";
		}
		mFooterView.setText(mFootText);
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 底部文字，如“查看更多”“没有更多数据了”
	 */
	public void setFootTextView(String text) {
		mFootText = text;
		mFooterView.setText(text);
	}

	/**
	 * 头部的刷新时间，空串则不显示
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
		mHeaderTime.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
	}

	public void stopRefresh() {
		// stopRefresh may be called while not refreshing; it still collapses the header.
		if (mRefreshing) {
			mRefreshing = false;
		}
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			// The custom text from setFootTextView, such as a no-more-data message, is restored
			// here.
			mFooterView.setText(mFootText);
		}
	}

	private void startLoadMore() {
		// Clicks are ignored while load is disabled or a load is still running.
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterView.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
		// A negative height is stored as 0, while the hint below still compares the raw value.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
		// While refreshing, the refreshing text set in onTouchEvent is kept.
		if (!mRefreshing) {
			mHeaderHint.setText(height > mRefreshHeight ? "松开刷新数据" : "下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header changes only when the first row is visible and it is either already open
			// or the finger moved down; once open, an upward move shrinks it.
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// 阻尼：手指移动 1.8 像素头部长 1 像素
				setHeaderHeight((int) (getHeaderHeight() + deltaY / 1.8f));
				// setSelection(0) keeps the header at the top of the list while its height
				// changes.
				setSelection(0);
			}
			break;
		// Up and cancel both land here, so a cancelled pull beyond the threshold also refreshes.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && !mRefreshing && getHeaderHeight() > 0) {
				if (mEnablePullRefresh && getHeaderHeight() > mRefreshHeight) {
					mRefreshing = true;
					mHeaderHint.setText("正在刷新...");
					setHeaderHeight(mRefreshHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The superclass still handles the event, so normal scrolling and clicks keep working
		// during a pull.
		return super.onTouchEvent(ev);
	}
}
