/*
 * XListView in this package with the three standard view constructors so layouts can name it; it
 * adds no behaviour.
 */
package cn.tm.taskmall.view.lib;

import android.content.Context;
import android.util.AttributeSet;

import cn.tm.taskmall.view.XListView;

/**
 * 我的发布列表：与 XListView 相同的下拉刷新和加载更多
 */
public class SwipeMenuListView extends XListView {

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
