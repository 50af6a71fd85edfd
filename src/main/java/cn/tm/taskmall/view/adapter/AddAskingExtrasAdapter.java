/*
 * Binds a list of AskingExtras follow-ups to item_add_asking rows, one row per list entry. The
 * adapter-level type decides how each row is labelled. With "EXECUTORS", answer rows get a fixed
 * label and hide imgLayout, while ask rows honour anonymity. Otherwise, answer rows use the
 * adapter-level portrait and name. Every row also shows an optional tip line, a date, the text, a
 * picture grid that opens ZoomActivity, and a voice list built from audio. The context must be a
 * BaseActivity because getView casts it, and the setters only swap fields without refreshing the
 * list.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.ZoomActivity;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.entity.Recorder;
import cn.tm.taskmall.fragment.AskingExtras;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.MyGridView;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class AddAskingExtrasAdapter extends BaseAdapter {
	/**
	 * The rows to display; null is treated as empty by getCount, but getItem and the tip line read
	 * it directly.
	 */
	private List<AskingExtras> mAskingExtrases;
	private Context context;
	private String name;
	private List<Recorder> mDatas = new ArrayList<Recorder>();
	private String portrait;
	/**
	 * Viewer role compared with "EXECUTORS" in getView; any other value, null included, takes the
	 * non-executor branches.
	 */
	private String type;

	public AddAskingExtrasAdapter(Context context, List<AskingExtras> mAskingExtrases, String portrait, String name,
			String type) {
		this.context = context;
		this.mAskingExtrases = mAskingExtrases;
		this.portrait = portrait;
		this.name = name;
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	/**
	 * Returns the same list object the adapter reads, so edits to it change what later getView
	 * calls draw.
	 */
	public List<AskingExtras> getApUsersAnswers() {
		return mAskingExtrases;
	}

	public void setApUsersAnswers(List<AskingExtras> mAskingExtrases) {
		this.mAskingExtrases = mAskingExtrases;
	}

	@Override
	public int getCount() {
		return mAskingExtrases == null ? 0 : mAskingExtrases.size();
	}

	@Override
	public AskingExtras getItem(int position) {
		return mAskingExtrases.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Views are looked up once per inflated row and cached in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_add_asking, null);
			holder.nickImg = (CircleImageView) convertView.findViewById(R.id.iv_nickimage);
			holder.nickName = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.imgLayout = (LinearLayout) convertView.findViewById(R.id.ll_nums);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.exceptional = (TextView) convertView.findViewById(R.id.tv_exceptional);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.gv = (MyGridView) convertView.findViewById(R.id.gv);
			holder.voiceList = (ListViewToScrollView) convertView.findViewById(R.id.lv_voice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final AskingExtras askingExtras = getItem(position);
		// A recycled row may have had this layout hidden by an earlier executor answer, so it is
		// shown again before branching.
		holder.imgLayout.setVisibility(View.VISIBLE);
		// Rows whose type is neither "ANSWER" nor "ASK" keep whatever avatar and name the recycled
		// view last held.
		if ("ANSWER".equals(askingExtras.type)) {
			if ("EXECUTORS".equals(type)) {
				holder.imgLayout.setVisibility(View.GONE);
				holder.nickName.setText("我的回答：");
			} else {
				// A new BitmapUtils is built on each bind; if loading the URL fails, the default
				// head portrait is shown instead.
				if (portrait != null) {
					BitmapUtils bitmapUtils = new BitmapUtils(context);
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
					bitmapUtils.display(holder.nickImg, portrait);
				} else {
					holder.nickImg.setImageResource(R.drawable.head_portrait);
				}
				holder.nickName.setText(name + "的追答");
			}
		} else if ("ASK".equals(askingExtras.type)) {
			if ("EXECUTORS".equals(type)) {
				// Only the exact string "YES" hides identity; any other value, null included,
				// shows the asker's nickname and portrait.
				if ("YES".equals(askingExtras.isAnonymity)) {
					holder.nickImg.setImageResource(R.drawable.anonymity);
					holder.nickName.setText("匿名用户的追问");
				} else {
					if (askingExtras.portrait != null) {
						BitmapUtils bitmapUtils = new BitmapUtils(context);
						bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
						bitmapUtils.display(holder.nickImg, askingExtras.portrait);
					} else {
						holder.nickImg.setImageResource(R.drawable.head_portrait);
					}
					holder.nickName.setText(askingExtras.nickname + "的追问");
				}
			} else {
				if (askingExtras.portrait != null) {
					BitmapUtils bitmapUtils = new BitmapUtils(context);
					bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
					bitmapUtils.display(holder.nickImg, askingExtras.portrait);
				} else {
					holder.nickImg.setImageResource(R.drawable.head_portrait);
				}
				holder.nickName.setText(askingExtras.nickname + "的追问");
			}

		}
		if (askingExtras.awardPoint != 0) {
			holder.exceptional.setVisibility(View.VISIBLE);
			// The tipper name comes from the first list entry, not from this row. For nickname
			// "abc" and 5 points the text has length 10, so the colored span runs from 6 to 8,
			// covering the amount and the character after it.
			String textResult = mAskingExtrases.get(0).nickname + "打赏了" + askingExtras.awardPoint + "个猫豆";
			holder.exceptional.setText(((BaseActivity) context).setTextColor(textResult,
					mAskingExtrases.get(0).nickname.length() + 3, textResult.length() - 2,
					context.getResources().getColor(R.color.personal_money)));
		} else {
			holder.exceptional.setVisibility(View.GONE);
		}
		// Keeps the part of the formatted addTime before its first space; longToDate is called
		// twice with the same input.
		holder.date.setText(DateUtils.substring(((BaseActivity) context).longToDate(askingExtras.addTime), 0,
				((BaseActivity) context).longToDate(askingExtras.addTime).indexOf(" ")));
		holder.desc.setText(askingExtras.content);
		if (askingExtras.pics != null) {
			holder.gv.setVisibility(View.VISIBLE);
			holder.gv.setAdapter(new OnLineSetpsAdapter(context, askingExtras.pics, "OK"));
		} else {
			holder.gv.setVisibility(View.GONE);
		}
		// 给gridview设置点击监听
		holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(context, ZoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("uri", askingExtras.pics);
				intent.putExtra("position", arg2);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		if (askingExtras.audio != null) {
			// mDatas is given a new list here, so each row keeps its own, then filled with this
			// row's audio.
			mDatas = new ArrayList<Recorder>();
			for (int i = 0; i < askingExtras.audio.length; i++) {
				mDatas.add(new Recorder(0, askingExtras.audio[i]));
			}
			holder.voiceList.setVisibility(View.VISIBLE);
			RecorderAdapter rAdapter = new RecorderAdapter(context, mDatas, "sel");
			holder.voiceList.setAdapter(rAdapter);
		} else {
			holder.voiceList.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		CircleImageView nickImg;
		TextView nickName;
		LinearLayout imgLayout;
		TextView date;
		TextView exceptional;
		TextView desc;
		MyGridView gv;
		ListViewToScrollView voiceList;
	}
}
