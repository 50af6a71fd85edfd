/*
 * Shows a payment screen for the top-ranking slots of one boost. It reads the boost id, title and
 * top-slot list from the launching Intent. It keeps the unpaid slots that match the boost id,
 * prices them into a total, and lists them in a grid with a header row. Pay compares the balance,
 * stored in hundredths, with the total. If the balance is short, a sliding dialog offers the
 * top-up screen (request code 3); otherwise the slots are posted as JSON, and on HTTP 204 the
 * local balance is reduced and saved.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.entity.POnLineBoostTops;
import cn.tm.taskmall.entity.Period;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POnLineBoostTopPayActvity extends BaseMenuDetailActivity implements View.OnClickListener {

	private SuspensionView suspensionView;
	private TextView titleText, moneyText, moneyTipText;
	private MyGridView gridView;
	private Button payButton;
	private TextView dialogContent, cancelButton, enterButton;

	private String boostId, title;
	private List<POnLineBoostTops> boostTops;
	/**
	 * Unpaid slots for this boost, in the order they were found; the grid reads them one row below
	 * the header, and submitPayment sends them as JSON.
	 */
	private List<Period> periods;

	// 合计价格
	private int totalPrice;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_ponlineboost_top_pay,
				null);
		this.titleText = (TextView) view.findViewById(R.id.tv_title);
		this.moneyText = (TextView) view.findViewById(R.id.tv_money);
		this.moneyTipText = (TextView) view.findViewById(R.id.tv_money_tip);
		this.gridView = (MyGridView) view.findViewById(R.id.gv_detail);
		this.payButton = (Button) view.findViewById(R.id.btn_pay);

		// 悬浮View
		View dialog_view = View.inflate(this, R.layout.standupanddown_dialog,
				null);
		((TextView) dialog_view.findViewById(R.id.tv_title)).setText("提示");
		// 关闭
		dialog_view.findViewById(R.id.ll_close).setOnClickListener(this);
		// 内容文本
		this.dialogContent = (TextView) dialog_view
				.findViewById(R.id.tv_content);
		// 取消
		this.cancelButton = (TextView) dialog_view.findViewById(R.id.tv_cancel);
		// 前往充值
		this.enterButton = (TextView) dialog_view.findViewById(R.id.tv_enter);
		this.enterButton.setText("前往充值");

		// The dialog is built only once and reused by onClick for the shortfall prompt.
		if (suspensionView == null) {
			suspensionView = new SuspensionView(this, dialog_view,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return view;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText(getResources().getString(
				R.string.onreviews));

		Intent intent = getIntent();
		boostId = intent.getStringExtra("boostId");
		boostTops = (List<POnLineBoostTops>) intent
				.getSerializableExtra("POnLineBoostTops");
		title = intent.getStringExtra("title");
		if (intent.getStringExtra("moduleType")!=null) {
			titleView.setText(getResources().getString(R.string.electricity));
		} else {
			titleView.setText(getResources().getString(R.string.onreviews));
		}


		users = getUsers(POnLineBoostTopPayActvity.this);
		titleText.setText(title);
		// The list is cleared and totalPrice reset so that running onViewsReady again rebuilds the
		// slots rather than duplicating them.
		if (periods == null) {
			periods = new ArrayList<Period>();
		} else {
			periods.clear();
		}
		totalPrice = 0;
		if (boostTops != null) {
			for (int i = 0; i < boostTops.size(); i++) {
				if (boostTops.get(i).positions != null) {
					for (int j = 0; j < boostTops.get(i).positions.size(); j++) {
						// A slot is kept only when its mid equals boostId and it is not yet paid,
						// so a null boostId selects nothing and the total stays 0.
						if (boostId != null
								&& boostId
										.equals(boostTops.get(i).positions
												.get(j).mid)
								&& !boostTops.get(i).positions.get(j).isPay) {
							Period period = new Period();
							period.date = boostTops.get(i).date;
							period.timePeriod = boostTops.get(i).timePeriod;
							period.position = boostTops.get(i).positions
									.get(j).position;
							periods.add(period);

							try {
								try {
									// The first character of the position code is dropped and the
									// rest is read as a 1-based rank: a remainder of "4" gives pos
									// 3, which adds 10. The period is already added above, so a
									// rank that fails to parse still shows in the grid but adds
									// nothing to the total.
									int pos = Integer
											.parseInt(boostTops.get(i).positions
													.get(j).position
													.substring(1)) - 1;
									// 0,1,2 20 3,4,5 10 6,7,8,9 8
									if (pos == 0 || pos == 1 || pos == 2) {
										totalPrice += 20;
										continue;
									}
									if (pos == 3 || pos == 4 || pos == 5) {
										totalPrice += 10;
										continue;
									} else {
										totalPrice += 8;
										continue;
									}
								} catch (NumberFormatException e) {
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
			// 设置金额
			moneyText.setText("￥" + totalPrice + "元");
			// 更新余额
			updateMoneyTip();
		}
		if (adapter == null) {
			adapter = new PeriodAdapter();
			gridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// 点击事件
		payButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		enterButton.setOnClickListener(this);
	}

	// 更新余额提示
	private void updateMoneyTip() {
		// The balance is converted from hundredths to yuan before formatting, so 5000 reads as 50
		// yuan.
		String text = "需支付费用" + DecimalMath.format2(totalPrice) + "元"
				+ "，您的余额"
				+ DecimalMath.format2(DecimalMath.divide2(users.remainingMoney, 100.0, 2))
				+ "元";
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// 支付费用 前景色
		style.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.personal_money)),
				text.indexOf("，") - (DecimalMath.format2(totalPrice).length() + 1), text.indexOf("，"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 余额 前景色
		style.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.personal_money)),
				text.length()
						- (DecimalMath.format2(DecimalMath.divide2(users.remainingMoney,
								100.0, 2)).length() + 1), text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		moneyTipText.setText(style);
	}

	// 提交支付方案
	private void submitPayment() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("boostId", boostId);
		// All selected periods are sent as one JSON array under a single form field.
		map.put("timePeriod", new Gson().toJson(periods));
		postResultData("/publishers/onlineboosts/payments/tops", map,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String responseString,
							int httpStatusCode) {
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismissImmediately();
						}
						// Only 204 counts as success; any other status only hides the progress
						// HUD.
						if (httpStatusCode == 204) {
							// 更新余额
							users.remainingMoney = DecimalMath.multiply2(DecimalMath.subtract2(
									DecimalMath.divide2(users.remainingMoney, 100.0, 2), totalPrice), 100.0);
							setUsers(users);
							updateMoneyTip();
							// Result code 1 tells the calling screen that the payment went
							// through.
							setResult(1);
							createWaitingView("支付成功");
						}
					}
				});
	}

	private PeriodAdapter adapter;

	class PeriodAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getPeriod(position);
		}

		@Override
		public int getCount() {
			// 第一行为表头
			return periods == null ? 1 : periods.size() + 1;
		}

		/**
		 * Position 0 is the header row, so rows map to periods shifted by one; calling this with 0
		 * would index -1.
		 */
		public Period getPeriod(int position) {
			return periods.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(POnLineBoostTopPayActvity.this,
						R.layout.item_period, null);
				holder = new ViewHolder();
				holder.periodText = (TextView) convertView
						.findViewById(R.id.tv_period);
				holder.locationText = (TextView) convertView
						.findViewById(R.id.tv_location);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == 0) {
				holder.periodText.setText("时段");
				holder.locationText.setText("排位");
			} else {
				Period period = getPeriod(position);
				String time = formatTimePeriod(period.timePeriod);
				// The day is the part of the longToDate string before its first space.
				String day = DateUtils.substring(
						longToDate(period.date),
						0,
						longToDate(period.date)
								.indexOf(" "));
				holder.periodText.setText(day + " " + time);
				// When a row has the same date as the row above, the day part (up to the first
				// space) is restyled through setTextColor with 0 as its last argument.
				if (position > 1
						&& period.date == getPeriod(position - 1).date) {
					String date = day + " " + time;
					holder.periodText.setText(setTextColor(date, 0,
							date.indexOf(" "), 0));
				}
				holder.locationText.setText(getLocation(period.position));
			}
			return convertView;
		}

		/**
		 * The rank is parsed as in onViewsReady; when parsing fails, key stays -1, the name lookup
		 * throws and leaves an empty name, and the label falls back to the 20 rate.
		 */
		private String getLocation(String p) {
			String position = "";
			int key = -1;
			try {
				key = Integer.parseInt(p.substring(1)) - 1;
			} catch (NumberFormatException e1) {
			} catch (Exception e) {
			}

			try {
				// Ranks past the tenth also throw here, giving an empty name with the 8 rate.
				position = getPositionNames().get(key);
			} catch (Exception e) {
				position = "";
			}

			if (key != -1) {
				if (key == 0 || key == 1 || key == 2) {
					position = position + " 20元/小时";
				} else if (key == 3 || key == 4 || key == 5) {
					position = position + " 10元/小时";
				} else {
					position = position + " 8元/小时";
				}
			} else {
				position = position + " 20元/小时";
			}

			return position;
		}

		private List<String> getPositionNames() {
			List<String> positionNames = new ArrayList<String>();
			positionNames.add("第一位");
			positionNames.add("第二位");
			positionNames.add("第三位");
			positionNames.add("第四位");
			positionNames.add("第五位");
			positionNames.add("第六位");
			positionNames.add("第七位");
			positionNames.add("第八位");
			positionNames.add("第九位");
			positionNames.add("第十位");
			return positionNames;
		}

		/**
		 * The number after the first character is the hour the slot ends, and the slot starts one
		 * hour earlier. For example, 5 gives "04:00-05:00", 10 gives "09:00-10:00", 15 gives
		 * "14:00-15:00" and 24 gives "23:00-00:00". A parse failure returns an empty string.
		 */
		private String formatTimePeriod(String string) {
			String format = "";
			try {
				int hour = Integer.parseInt(string.substring(1));
				if (hour < 10) {
					format = "0" + (hour - 1) + ":00-" + "0" + hour + ":00";
				} else if (hour == 10) {
					format = "0" + (hour - 1) + ":00-" + hour + ":00";
				} else if (hour == 24) {
					format = (hour - 1) + ":00-" + "00:00";
				} else {
					format = (hour - 1) + ":00-" + hour + ":00";
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			return format;
		}

		class ViewHolder {
			TextView periodText, locationText;
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 3 is the top-up screen started from the dialog, so the user is reloaded to pick up
		// any new balance.
		if (requestCode == 3) {
			// 更新余额
			users = getUsers(POnLineBoostTopPayActvity.this);
			updateMoneyTip();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:// 取消
		case R.id.ll_close:// 关闭suspensionView
			if (suspensionView != null && suspensionView.isShowing()) {
				suspensionView.dismiss();
			}
			break;
		case R.id.btn_pay:
			// The balance, stored in hundredths, is divided by 100 before it is compared with the
			// yuan total.
			if (DecimalMath.divide2(users.remainingMoney, 100.0, 2) < totalPrice) {// 余额不足
				// The shortfall text is refreshed only when the dialog is not already up, and it
				// reports total minus balance, e.g. 38 − 30 = 8 yuan.
				if (suspensionView != null && !suspensionView.isShowing()) {
					// 更新提示
					String content = "余额不足，完成支付还需"
							+ DecimalMath.format2(DecimalMath.subtract2
									(totalPrice,
											DecimalMath.divide2(users.remainingMoney, 100.0, 2)))
							+ "元，前往充值吗？";
					dialogContent.setText(content);
					// show
					suspensionView.show();
				}
			} else {
				// 提交支付方案
				submitPayment();
			}
			break;
		case R.id.tv_enter:// 前往充值
			// The dialog is closed after the top-up screen is launched; its result arrives in
			// onActivityResult.
			Intent intent = new Intent(this, TopUpGuideActivity.class);
			startActivityForResult(intent, 3);
			if (suspensionView != null && suspensionView.isShowing()) {
				suspensionView.dismiss();
			}
			break;
		default:
			break;
		}
	}

}
