/*
 * Shows Additions entries as item_additions rows. Each row is labelled with one shared nickname
 * plus a fixed suffix, and shows the part of addTime before its first space, the answer text and a
 * fixed icon. ArrayAdapter supplies the count and items from the same list held in mDatas, while
 * getView does its own inflation.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.entity.Additions;
import cn.tm.taskmall.view.CircleImageView;

import java.util.List;

public class AdditionsAdapter extends ArrayAdapter<Additions> {
	private LayoutInflater inflater;
	private List<Additions> mDatas;
	private Context context;
	private String nickName;

	/**
	 * Changes the label only for rows bound afterwards; visible rows keep the old text until
	 * redrawn.
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public AdditionsAdapter(Context context, List<Additions> mDatas, String nickName) {
		// Resource -1 is passed because getView inflates item_additions itself and never uses the
		// superclass view creation.
		super(context, -1, mDatas);
		this.context = context;
		this.mDatas = mDatas;
		this.nickName = nickName;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_additions, parent, false);
			holder = new ViewHolder();
			holder.nickImg = (CircleImageView) convertView.findViewById(R.id.iv_nickimage);
			holder.tip = (TextView) convertView.findViewById(R.id.tv_tip);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.additions = (TextView) convertView.findViewById(R.id.tv_additions);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tip.setText(nickName + "的追答");
		// The context is cast to BaseActivity, so any other context type makes this line throw.
		String currentTime = ((BaseActivity) context).longToDate(mDatas.get(position).addTime);
		holder.date.setText(DateUtils.substring(currentTime, 0, currentTime.indexOf(" ")));
		holder.additions.setText(mDatas.get(position).answer);
		holder.nickImg.setImageResource(R.drawable.answers_additions);
		return convertView;
	}

	class ViewHolder {
		CircleImageView nickImg;
		TextView tip;
		TextView date;
		TextView additions;
	}
}
