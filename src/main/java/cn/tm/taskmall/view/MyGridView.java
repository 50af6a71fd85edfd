/*
 * A GridView that measures to the height of all its rows, for use inside a scrolling parent.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * This class scale down the scrollview conflicted
 * 
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyGridView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because MeasureSpec stores its mode in the top two
		// bits. AT_MOST lets the grid grow to fit its content.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
