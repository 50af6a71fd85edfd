/*
 * Binds Additions entries to item_adddesc rows. Each row shows the description if present, a
 * picture grid whose taps open ZoomActivity at the tapped picture, and a status badge. The list
 * comes from the constructor or setAdditions. setAdditions only swaps the reference, so rows
 * change only after the caller notifies the adapter.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.ZoomActivity;
import cn.tm.taskmall.entity.Additions;
import cn.tm.taskmall.view.MyGridView;

import java.util.List;

public class AddDescAdapter extends BaseAdapter {
	private List<Additions> mAdditions;
	private Context context;

	public void setAdditions(List<Additions> mAdditions) {
		this.mAdditions = mAdditions;
	}

	public AddDescAdapter(Context context, List<Additions> mAdditions) {
		this.context = context;
		this.mAdditions = mAdditions;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, but getItem would fail on it.
		return mAdditions == null ? 0 : mAdditions.size();
	}

	@Override
	public Additions getItem(int position) {
		return mAdditions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_adddesc, null);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_add_desc);
			holder.gv = (MyGridView) convertView.findViewById(R.id.gv);
			holder.additionStatus = (ImageView) convertView.findViewById(R.id.iv_addition_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Additions additions = getItem(position);
		// Visibility is set in both branches so a recycled row never shows the previous item's
		// description.
		if (additions.description != null) {
			holder.desc.setText(additions.description);
			holder.desc.setVisibility(View.VISIBLE);
		} else {
			holder.desc.setVisibility(View.GONE);
		}
		if (additions.pics != null) {
			holder.gv.setVisibility(View.VISIBLE);
			holder.gv.setAdapter(new OnLineSetpsAdapter(context, additions.pics, "OK"));
			// 给gridview设置点击监听
			holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Intent intent = new Intent(context, ZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("uri", additions.pics);
					intent.putExtra("position", arg2);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		} else {
			holder.gv.setVisibility(View.GONE);
		}
		// Reset first, since a recycled row may arrive with the badge hidden.
		holder.additionStatus.setVisibility(View.VISIBLE);
		// "REJECTED" and "PENDING" each get their own badge; "OK", null and any other status hide
		// it.
		if ("REJECTED".equals(additions.status)) {
			holder.additionStatus.setImageResource(R.drawable.additions_reject);
		} else if ("PENDING".equals(additions.status)) {
			holder.additionStatus.setImageResource(R.drawable.additions_check);
		} else if ("OK".equals(additions.status)) {
			holder.additionStatus.setVisibility(View.GONE);
		}else{
			holder.additionStatus.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView desc;
		MyGridView gv;
		ImageView additionStatus;
	}

}
