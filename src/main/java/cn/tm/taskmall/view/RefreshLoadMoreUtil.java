/*
 * Static checks for whether a ScrollView or AbsListView is scrolled fully to its top or bottom
 * edge. Any other View counts as being at both edges.
 */
package cn.tm.taskmall.view;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

public class RefreshLoadMoreUtil {

	/**
	 * 是否滚动到顶部
	 */
	public static boolean isContentToTop(View view) {
		if (view instanceof ScrollView) {
			if (((ScrollView) view).getScrollY() == 0) {
				return true;
			}
		} else if (view instanceof AbsListView) {
			// 没有元素时视为已在顶部
			if (((AbsListView) view).getCount() == 0) {
				return true;
			} else {
				// 第一个可见条目是否完全贴住顶端
				if (((AbsListView) view).getFirstVisiblePosition() == 0) {
					View firstVisibleItemView = ((AbsListView) view).getChildAt(0);
					// A first row scrolled partly out of view has a negative top, such as -12, so
					// only an exact 0 counts as the top.
					return firstVisibleItemView != null && firstVisibleItemView.getTop() == 0;
				}
			}
		} else if (view instanceof View) {
			// Views that cannot scroll are always treated as at the top.
			return true;
		}
		return false;
	}

	/**
	 * 是否滚动到底部
	 */
	public static boolean isContentToBottom(View view) {
		if (view instanceof ScrollView) {
			// At the bottom when scroll offset plus viewport height reaches the content height,
			// e.g. scrollY 600 + height 400 >= child height 1000.
			if (((ScrollView) view).getScrollY() + ((ScrollView) view).getHeight() >= ((ScrollView) view)
					.getChildAt(0).getMeasuredHeight()) {
				return true;
			}
		} else if (view instanceof AbsListView) {

			// Unlike the top check, an empty list does not count as being at the bottom.
			if (((AbsListView) view).getCount() == 0) {
				return false;
			}
			if (((AbsListView) view).getLastVisiblePosition() == (((AbsListView) view).getCount() - 1)) {
				// The last child is the last visible row; it must end within the list's height
				// rather than be clipped below it.
				View lastVisibleItemView = ((AbsListView) view).getChildAt(((AbsListView) view).getChildCount() - 1);
				if (lastVisibleItemView != null && lastVisibleItemView.getBottom() <= ((AbsListView) view).getHeight()) {
					return true;
				}
			}
		} else if (view instanceof View) {
			return true;
		}
		return false;
	}
}
