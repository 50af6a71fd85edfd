/*
 * Feeds a grid of picture slots: the URLs in pics, followed by one trailing add slot, capped at 9
 * slots. The status string decides the layout: "OK" and "EXPIRED" show only the pictures, and any
 * other value or null adds the add slot. Delete icons are hidden when the status is "OK",
 * "EXPIRED" or "ENABLED", and "ENABLED" also shows a disabled add image. Deleting a picture
 * compacts the array and rebinds, so callers should read the result back through getOnlineSteps.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.tm.R;
import cn.tm.taskmall.util.LogUtils;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class OnLineSetpsAdapter extends BaseAdapter {

	private Context context;
	private BitmapUtils utils;
	private String[] pics;
	/**
	 * Status string that controls slot count, delete icons and the add-slot image.
	 */
	private String status;

	public void setOnLineSteps(String[] pics) {
		this.pics = pics;
	}

	public String[] getOnlineSteps() {
		return pics;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public OnLineSetpsAdapter(Context context, String[] pics, String status) {
		this.context = context;
		this.status = status;
		this.pics = pics;
	}

	@Override
	public int getCount() {
		// A null array yields only the add slot.
		int size = 1;
		if (pics != null) {
			if (status != null) {
				if (status.equals("OK")
						|| status.equals("EXPIRED")) {
					// No add slot: 3 pictures give 3, and an empty array gives 0.
					size = pics.length;
				} else if (status.equals("ENABLED")) {
					// Pictures plus the add slot, capped at 9: 3 pictures give 4, and 9 pictures
					// give 9 with no room left for the add slot.
					size = pics.length + 1 <= 9 ? pics.length + 1 : 9;
				} else {
					size = pics.length + 1 <= 9 ? pics.length + 1 : 9;
				}
			} else {
				size = pics.length + 1 <= 9 ? pics.length + 1 : 9;
			}
		}

		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_online_addimage,
					null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
			holder.del = (ImageView) convertView.findViewById(R.id.iv_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Logs the parent's current child count on every bind.
		LogUtils.logInfo(parent.getChildCount() + "");
		if (pics != null) {
			if (position < pics.length) {
				holder.imageView.setScaleType(ScaleType.CENTER_CROP);
				// Created once and then reused for every picture bind.
				if (utils == null) {
					utils = new BitmapUtils(
							context);
				}
				utils.configDefaultLoadFailedImage(R.drawable.failed);
				if (pics.length > 0) {
					if (status != null) {
						if (status.equals("OK")
								|| status.equals("EXPIRED")
								|| status.equals("ENABLED")) {
							holder.del.setVisibility(View.GONE);
						} else {
							holder.del.setVisibility(View.VISIBLE);
						}
					} else {
						holder.del.setVisibility(View.VISIBLE);
					}
					utils.display(holder.imageView, pics[position]);
				}
			} else {
				holder.del.setVisibility(View.GONE);
				holder.imageView.setScaleType(ScaleType.FIT_XY);
				holder.imageView.setImageResource(R.drawable.add_image);
				// "ENABLED" swaps in the disabled add image.
				if (status != null
						&& status.equals("ENABLED")) {
					holder.imageView
							.setImageResource(R.drawable.item_addimg_false);
				}

			}
		} else {
			holder.del.setVisibility(View.GONE);
			holder.imageView.setScaleType(ScaleType.FIT_XY);
			holder.imageView.setImageResource(R.drawable.add_image);
			if (status != null && status.equals("ENABLED")) {
				holder.imageView.setImageResource(R.drawable.item_addimg_false);
			}
		}
		// Set on every row, but only picture rows show the icon, so only they can be clicked.
		holder.del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<String> list = new ArrayList<String>();
				// Nulls the slot, then copies the rest into a new shorter array; for example,
				// deleting position 1 of {a,b,c} leaves {a,c}, and the add slot reappears if the
				// count had hit the cap.
				pics[position] = null;
				for (int i = 0; i < pics.length; i++) {
					if (pics[i] != null) {
						list.add(pics[i]);
					}
				}
				// The field now points at a new array; the array passed in earlier still holds the
				// null.
				pics = new String[list.size()];
				for (int j = 0; j < list.size(); j++) {
					pics[j] = list.get(j);
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		ImageView del;

	}

}
