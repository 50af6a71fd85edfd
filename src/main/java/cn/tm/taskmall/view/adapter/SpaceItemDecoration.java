/*
 * Adds space pixels to the left of every item except adapter position 0, giving gaps between
 * neighbouring items and none before the first.
 */
package cn.tm.taskmall.view.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView 条目间距：除第一项外，每项左边留出 space 像素
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

	private int space;

	public SpaceItemDecoration(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (parent.getChildAdapterPosition(view) != 0) {
			outRect.left = space;
		}
	}
}
