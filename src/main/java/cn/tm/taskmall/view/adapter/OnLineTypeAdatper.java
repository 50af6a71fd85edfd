/*
 * RecyclerView adapter that shows one radio button per label in mData, checked from the Boolean at
 * the same index of mChooseList. Clicks are only forwarded to the registered listener with the
 * row's current position. The adapter never changes the checked states itself, so the caller must
 * update mChooseList and notify the adapter.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import cn.tm.R;

import java.util.ArrayList;

public class OnLineTypeAdatper extends RecyclerView.Adapter<OnLineTypeAdatper.ViewHolder> {

	private Context context;
	/**
	 * 数据集合
	 */
	private ArrayList<String> mData;
	/**
	 * Checked state per row, matched to mData by index; it must be at least as long as mData or
	 * binding fails.
	 */
	private ArrayList<Boolean> mChooseList;
	private OnItemClickLitener mOnItemClickLitener;

	/**
	 * 构造函数初始化数据
	 */
	public OnLineTypeAdatper(Context context, ArrayList<String> mData,
			ArrayList<Boolean> mChooseList) {
		this.mData = mData;
		this.context = context;
		this.mChooseList = mChooseList;
	}

	public ArrayList<Boolean> getChooseList() {
		return mChooseList;
	}

	/**
	 * 创建ViewHolder
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_online_type, parent, false);
		return new ViewHolder(view);
	}

	/**
	 * 设置值
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.mRb.setText(mData.get(position));
		holder.mRb.setChecked(mChooseList.get(position));

		// 如果设置了回调，则设置点击事件
		if (mOnItemClickLitener != null) {
			holder.mRb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read at click time instead of using the bound position, so rows that moved
					// after binding report where they are now.
					int position = holder.getLayoutPosition();
					mOnItemClickLitener.onItemClick(holder.mRb, position);
				}
			});
		}
	}

	/**
	 * 自己定义一个回调接口来实现Click事件
	 * 
	 */
	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	/**
	 * 对外提供一个可设置的接口
	 */
	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	/**
	 * Replaces only the labels; the choose list must be updated to the same length by the caller.
	 */
	public void updateData(ArrayList<String> mData) {
		this.mData = mData;
		notifyDataSetChanged();
	}

	/**
	 * 获取数据的数量
	 */
	@Override
	public int getItemCount() {
		return mData == null ? 0 : mData.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		RadioButton mRb;

		public ViewHolder(View view) {
			super(view);
			mRb = (RadioButton) view.findViewById(R.id.item_rb);
		}
	}
}
