/*
 * A ListView that measures to its full content height so it can sit inside a ScrollView.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 用来解决ListView与ScrollView冲突的问题 ScrollView已经占据ListView的滚动事件
 */
public class ListViewToScrollView extends ListView {
	public ListViewToScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public ListViewToScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public ListViewToScrollView(Context context) {
		super(context);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to
		// fit. AT_MOST with this bound lets the list take the height of all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
