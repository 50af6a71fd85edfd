/*
 * SwipeRefreshLayout subclass that adds no behavior of its own, only the two standard view
 * constructors for creation in code and from XML.
 */
package cn.tm.taskmall.view.PullRefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新布局（聊天记录下拉加载更早的消息）。
 * setOnRefreshListener / setRefreshing 及 OnRefreshListener 接口继承自 SwipeRefreshLayout。
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

	public PullRefreshLayout(Context context) {
		super(context);
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
