/*
 * Binds a list of APUsersAnswers to item_answers rows: avatar, nickname, answer text, an
 * "addition" icon and up to three preview pictures that open ZoomActivity when tapped. The
 * tv_adopt label depends on the adapter-wide status. With "ADOPTED" it is hidden, with "FINISHED"
 * it shows the date part of addTime, and with null it shows an adopted or not-adopted icon and
 * works as a toggle. The toggle calls BaseActivity to add or remove the satisfaction, and a 204
 * reply updates the item, tells the listener and redraws. The context must be a BaseActivity,
 * because the constructor casts it.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.ZoomActivity;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.entity.APUsersAnswers;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.MyGridView;

import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswersAdapter extends BaseAdapter {
	/**
	 * The same object as context, cast once in the constructor, so a context that is not a
	 * BaseActivity throws ClassCastException there.
	 */
	private BaseActivity baseActivity;
	private Context context;
	private List<APUsersAnswers> mApUsersAnswers;
	/**
	 * A null status makes every row's label an adopt toggle. taskType is only tested for null,
	 * which is what allows the addition icon. askingId goes into the satisfaction request path.
	 */
	private String status, askingId, taskType;
	/**
	 * Told the new adopted state only after a request returns 204.
	 */
	private OnItemClickLitener mOnItemClickLitener;

	public List<APUsersAnswers> getApUsersAnswers() {
		return mApUsersAnswers;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for rows to refresh.
	 */
	public void setApUsersAnswers(List<APUsersAnswers> mApUsersAnswers) {
		this.mApUsersAnswers = mApUsersAnswers;
	}

	public AnswersAdapter(Context context, List<APUsersAnswers> mApUsersAnswers, String status, String taskType, String askingId) {
		this.context = context;
		this.mApUsersAnswers = mApUsersAnswers;
		this.status = status;
		this.taskType = taskType;
		this.askingId = askingId;
		baseActivity = (BaseActivity) context;
	}

	@Override
	public int getCount() {
		// A null list shows zero rows instead of failing.
		return mApUsersAnswers == null ? 0 : mApUsersAnswers.size();
	}

	@Override
	public APUsersAnswers getItem(int position) {
		return mApUsersAnswers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		CircleImageView nickImg;
		ImageView icon;
		TextView nickName;
		TextView adopt;
		TextView desc;
		MyGridView gv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_answers, null);
			holder.nickImg = (CircleImageView) convertView.findViewById(R.id.iv_nickimage);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_zhuida_icon);
			holder.nickName = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.adopt = (TextView) convertView.findViewById(R.id.tv_adopt);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.gv = (MyGridView) convertView.findViewById(R.id.gv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every branch below sets or clears each view, because the holder may come from a recycled
		// row bound to another answer.
		final APUsersAnswers answers = getItem(position);
		// With a portrait URL, a new BitmapUtils loads it with head_portrait as the failure image;
		// without one, the default is set directly.
		if (answers.portrait != null) {
			BitmapUtils utils = new BitmapUtils(context);
			utils.configDefaultLoadFailedImage(R.drawable.head_portrait);
			utils.display(holder.nickImg, answers.portrait);
		} else {
			holder.nickImg.setImageResource(R.drawable.head_portrait);
		}
		holder.desc.setText(answers.answer);
		holder.nickName.setText(answers.nickname);
		// A status that is neither "ADOPTED" nor "FINISHED" leaves the label as the layout or
		// recycled row last set it.
		if (status != null) {
			if (status.equals("ADOPTED")) {
				holder.adopt.setVisibility(View.GONE);
			} else if (status.equals("FINISHED")) {
				// longToDate is cut at its first space, so for a value shaped "D T" only "D" is
				// shown.
				holder.adopt.setText(DateUtils.substring(((BaseActivity) context).longToDate(answers.addTime), 0,
						((BaseActivity) context).longToDate(answers.addTime).indexOf(" ")));
				holder.adopt.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
				// Clears any icon a recycled row may still carry from the toggle branch.
				holder.adopt.setCompoundDrawables(null, null, null, null);
			}
		} else {
			// Only the exact string "YES" counts as adopted; null or any other value gets the
			// not-adopted icon and dark text.
			if ("YES".equals(answers.satisfied)) {
				Drawable drawable = context.getResources().getDrawable(R.drawable.answers_adopt);
				// setCompoundDrawables draws with the drawable's own bounds, so they are set by
				// hand to an x25-by-x25 square.
				drawable.setBounds(0, 0, (int) context.getResources().getDimension(R.dimen.x25),
						(int) context.getResources().getDimension(R.dimen.x25));
				holder.adopt.setCompoundDrawables(null, null, drawable, null);
				holder.adopt.setTextColor(context.getResources().getColor(R.color.personal_money));
				holder.adopt.setCompoundDrawablePadding(
						(int) context.getResources().getDimension(R.dimen.x10));
			} else {
				Drawable drawable = context.getResources().getDrawable(R.drawable.answers_not_adopt);
				drawable.setBounds(0, 0, (int) context.getResources().getDimension(R.dimen.x25),
						(int) context.getResources().getDimension(R.dimen.x25));
				holder.adopt.setCompoundDrawables(null, null, drawable, null);
				holder.adopt.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
				holder.adopt.setCompoundDrawablePadding(
						(int) context.getResources().getDimension(R.dimen.x10));
			}
		}
		// The icon shows only when taskType is null and isAddition is "YES"; setting GONE
		// otherwise resets recycled rows.
		if (taskType == null && "YES".equals(answers.isAddition)) {
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		if (answers.commitPic != null) {
			holder.gv.setVisibility(View.VISIBLE);
			String[] strs;
			// At most the first three pictures are previewed: five URLs give a three-element array
			// holding indexes 0 to 2, and two URLs give two.
			if (answers.commitPic.length > 3) {
				strs = new String[3];
			} else {
				strs = new String[answers.commitPic.length];
			}
			for (int i = 0; i < strs.length; i++) {
				strs[i] = answers.commitPic[i];
			}

			holder.gv.setAdapter(new OnLineSetpsAdapter(context, strs, "OK"));
		} else {
			holder.gv.setVisibility(View.GONE);
		}
		// status is fixed per adapter, so either every row gets this toggle or none does.
		if (status == null) {
			holder.adopt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The HUD is dismissed in both callbacks whatever the reply code, so it never
					// stays open after a response.
					baseActivity.mSVProgressHUD.showWithStatus("请稍候...");
					if ("YES".equals(answers.satisfied)) {// 调用接口取消
						baseActivity.deleteSatisfactionsAnswers(askingId, answers.uid, new BaseActivity.DataBackCallback() {

							@Override
							public void onDataBackListener(String data, int status) {
								// Only 204 counts as success; any other code leaves satisfied
								// unchanged but still dismisses the HUD and redraws.
								if (status == 204) {
									answers.satisfied = "NO";
									// answers is the same object already held at this position, so
									// the set keeps the list and the mutated item in step.
									mApUsersAnswers.set(position, answers);
									if (mOnItemClickLitener != null) {
										mOnItemClickLitener.onItemClick(false);

									}
								}
								baseActivity.mSVProgressHUD.dismiss();
								// Rebinding runs the satisfied branch again, so the label's icon
								// and colour switch to the new state.
								notifyDataSetChanged();
							}
						});
					} else {// 调用接口批准
						// The answer's uid is sent as the "uid" parameter to a path built from
						// askingId.
						String url = "/publishers/askings/" + askingId + "/satisfactions/answers";
						Map<String, String> parmas = new HashMap<String, String>();
						parmas.put("uid", answers.uid);
						baseActivity.Payments(url, parmas, new BaseActivity.DataBackCallback() {

							@Override
							public void onDataBackListener(String data, int status) {
								if (status == 204) {
									answers.satisfied = "YES";
									mApUsersAnswers.set(position, answers);
									if (mOnItemClickLitener != null) {
										mOnItemClickLitener.onItemClick(true);
									}
								}
								baseActivity.mSVProgressHUD.dismiss();
								notifyDataSetChanged();
							}
						});
					}
				}
			});
		}
		holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(context, ZoomActivity.class);
				Bundle bundle = new Bundle();
				// The whole commitPic array is passed, not the three-item preview. pos is still
				// correct because preview index i holds commitPic[i].
				bundle.putSerializable("uri", answers.commitPic);
				intent.putExtra("position", pos);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}

		});

		return convertView;
	}

	public interface OnItemClickLitener {
		public void onItemClick(boolean isAdopt);
	}

	public void setOnItemClickLitener(OnItemClickLitener Listener) {
		this.mOnItemClickLitener = Listener;
	}
}
