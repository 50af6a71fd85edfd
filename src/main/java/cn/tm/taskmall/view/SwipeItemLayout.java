/*
 * Holds a content view and a menu view side by side in one list row, with the menu laid out just
 * past the right edge. SwipeListView feeds touch events to onSwipe. Moves shift both children left
 * by the swipe distance, clamped to the menu width, and release opens or closes with a 350 ms
 * Scroller animation driven by computeScroll. mOpen chooses which scroller computeScroll reads and
 * which offset onLayout restores after a relayout.
 */
package cn.tm.taskmall.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 列表条目：内容视图右侧藏着菜单视图（如删除），左滑露出菜单。
 * 触摸事件由 SwipeListView 通过 onSwipe 传入。
 */
public class SwipeItemLayout extends FrameLayout {

	private View mContentView;
	private View mMenuView;
	private boolean mOpen;
	private float mDownX;
	// 关闭动画开始时已滑出的距离
	private int mBaseX;
	private Scroller mOpenScroller;
	private Scroller mCloseScroller;

	public SwipeItemLayout(View contentView, View menuView, Interpolator closeInterpolator,
			Interpolator openInterpolator) {
		super(contentView.getContext());
		mContentView = contentView;
		mMenuView = menuView;
		mCloseScroller = new Scroller(getContext(), closeInterpolator);
		mOpenScroller = new Scroller(getContext(), openInterpolator);
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * 处理一次滑动事件；左滑超过菜单宽度一半松手则打开，否则关闭
	 */
	public boolean onSwipe(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance swiped left since the down event; when the menu is already open the count
			// starts from the menu width, so a rightward move reduces the offset from fully open.
			int dis = (int) (mDownX - event.getX());
			if (mOpen) {
				dis += mMenuView.getWidth();
			}
			swipe(dis);
			break;
		case MotionEvent.ACTION_UP:
			if (mDownX - event.getX() > mMenuView.getWidth() / 2) {
				smoothOpenMenu();
			} else {
				smoothCloseMenu();
				// Only a release that closes returns false.
				return false;
			}
			break;
		}
		return true;
	}

	private void swipe(int dis) {
		// Clamped to 0..menu width; e.g. with a 200 px menu, 260 becomes 200 and -30 becomes 0.
		dis = Math.max(0, Math.min(dis, mMenuView.getWidth()));
		int width = getWidth();
		// Moves the children directly without requesting layout, so the offset holds until the
		// next onLayout, which resets it from mOpen.
		mContentView.layout(-dis, mContentView.getTop(), width - dis, mContentView.getBottom());
		mMenuView.layout(width - dis, mMenuView.getTop(), width - dis + mMenuView.getWidth(), mMenuView.getBottom());
	}

	@Override
	public void computeScroll() {
		if (mOpen) {
			if (mOpenScroller.computeScrollOffset()) {
				swipe(mOpenScroller.getCurrX());
				postInvalidate();
			}
		} else if (mCloseScroller.computeScrollOffset()) {
			// The close scroller runs from 0 to mBaseX, so the offset falls from mBaseX to 0; e.g.
			// from 150 it is at 100 when currX is 50.
			swipe(mBaseX - mCloseScroller.getCurrX());
			postInvalidate();
		}
	}

	public void smoothCloseMenu() {
		mOpen = false;
		// The content's left is negative when slid, so its negation is the current offset.
		mBaseX = -mContentView.getLeft();
		mCloseScroller.startScroll(0, 0, mBaseX, 0, 350);
		postInvalidate();
	}

	public void smoothOpenMenu() {
		mOpen = true;
		int from = -mContentView.getLeft();
		// Scrolls from the current offset to the full menu width; e.g. released at 80 with a 200
		// px menu, it moves 120 more.
		mOpenScroller.startScroll(from, 0, mMenuView.getWidth() - from, 0, 350);
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 高度取内容的高度，菜单与内容等高
		setMeasuredDimension(getMeasuredWidth(), mContentView.getMeasuredHeight());
		mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = getMeasuredWidth();
		int offset = mOpen ? mMenuView.getMeasuredWidth() : 0;
		int height = mContentView.getMeasuredHeight();
		mContentView.layout(-offset, 0, width - offset, height);
		mMenuView.layout(width - offset, 0, width - offset + mMenuView.getMeasuredWidth(), height);
	}
}
