/*
 * Abstract list adapter over a mutable List it shares with its creator, with helpers that change
 * it in place and refresh. update moves an item for drag sorting, and myListener deletes a row
 * after starting to close its swipe menu. sort is only a flag for subclasses and callers.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import cn.tm.taskmall.view.SwipeItemLayout;

import java.util.List;

/**
 * SwipeListView 的适配器：条目可左滑删除（myListener），排序模式下可拖动换位（update）。
 * 子类只需实现 getView。
 */
public abstract class SwipeAdapter<T> extends BaseAdapter {

	protected Context context;
	protected List<T> list;
	// 是否处于排序状态
	private boolean sort;

	public SwipeAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isSort() {
		return sort;
	}

	public void setSort(boolean sort) {
		this.sort = sort;
	}

	/**
	 * 拖动排序：把 from 位置的条目移到 to 位置
	 */
	public void update(int from, int to) {
		// remove shifts later items before the insert; e.g. [a, b, c, d] with update(0, 2) gives
		// [b, c, a, d].
		list.add(to, list.remove(from));
		notifyDataSetChanged();
	}

	/**
	 * 侧滑菜单的删除按钮：关闭菜单并删除该条目
	 */
	public class myListener implements View.OnClickListener {

		private View row;
		/**
		 * The index removed on click, fixed when the listener is created.
		 */
		private int position;

		public myListener(View row, int position) {
			this.row = row;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (row instanceof SwipeItemLayout) {
				((SwipeItemLayout) row).smoothCloseMenu();
			}
			// The row is removed right away; its close animation starts but is not awaited.
			list.remove(position);
			notifyDataSetChanged();
		}
	}
}
