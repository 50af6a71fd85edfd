/*
 * Shows a publisher's view of one errand and drives the next action from its state.
 * createContentView inflates the layout, caches the widgets and builds a tip panel. onViewsReady
 * reads the errand id, status, serialized errand and executor from the intent, then calls
 * bindErrandData to fill text and choose button labels and visibility, and finally wires the
 * listeners. The shared receiveButton dispatches on the same state to refund, payment, deletion or
 * completion. Server calls go through inherited helpers with DataBackCallback, and outcomes reach
 * the caller through setResult(1, ...). Child screens return on request codes 2 (enrollee choice)
 * and 5 (complaint), which update errand and the views.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APErrands;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.EnrollUsers;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布者跑腿待审核、已开工、已结束任务详情页面
 */
public class PErrandsActivity extends BaseMenuDetailActivity implements OnClickListener,
		OnItemClickListener {

	private TextView tvStartLocation;
	private TextView tvStartLocationMap;
	private TextView tvEndLocation;
	private TextView tvEndLocationMap;
	private TextView tvReward;
	private TextView tvDesc;
	/**
	 * errandId is the path segment or parameter of every request here; errandStatus comes from the
	 * intent and drives the EDITING, PAID, INPROGRESS and FINISHED branches, while the rejected
	 * case is read from errand.status instead.
	 */
	private String errandId;
	private String errandStatus;

	private APErrands errand;
	/**
	 * remainingMoney is read once in onViewsReady and is not refreshed here; payMoney is set in
	 * the pay branch and reused by payErrand when building its result intent.
	 */
	private double remainingMoney;
	private double payMoney;
	private LinearLayout llStartMap;
	private LinearLayout llStopMap;
	/**
	 * Uid of the chosen user; the contact button does nothing while it is null, and
	 * onActivityResult updates it after a user is picked.
	 */
	private String executor;
	private TextView tvTitle;
	private MyGridView gvImg;
	private LinearLayout llImg;
	/**
	 * Built on the first bind that finds pictures; later binds only call notifyDataSetChanged on
	 * it.
	 */
	private OnLineSetpsAdapter picsAdapter;
	private View imgLine;
	private LinearLayout llBtn;
	private Button btnRefund;
	private Button btnApplyNum;
	private TextView tvTip;
	private View header;
	private View headLine;
	private View descLine;
	/**
	 * Tip panel shown after a successful payment; its close and confirm views route to onClick,
	 * which dismisses it.
	 */
	private SuspensionView suspensionView;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_perrands_detail,
				null);
		tvTitle = (TextView) view.findViewById(R.id.tv_questiontitle);
		tvStartLocation = (TextView) view.findViewById(R.id.tv_startLocation);
		tvStartLocationMap = (TextView) view
				.findViewById(R.id.tv_startLocationmap);
		tvEndLocation = (TextView) view.findViewById(R.id.tv_endLocation);
		tvEndLocationMap = (TextView) view.findViewById(R.id.tv_endLoactionmap);
		tvReward = (TextView) view.findViewById(R.id.tv_reward);
		tvDesc = (TextView) view.findViewById(R.id.tv_desc);
		llStartMap = (LinearLayout) view.findViewById(R.id.ll_startMap);
		llStopMap = (LinearLayout) view.findViewById(R.id.ll_stopMap);
		gvImg = (MyGridView) view.findViewById(R.id.gv_img);
		llImg = (LinearLayout) view.findViewById(R.id.ll_img);
		imgLine = view.findViewById(R.id.img_line);
		descLine = view.findViewById(R.id.desc_line);

		tvTip = (TextView) view.findViewById(R.id.tv_tip);

		// 报名人数和申请退款视图
		llBtn = (LinearLayout) view.findViewById(R.id.ll_btn);
		btnRefund = (Button) view.findViewById(R.id.btn_refund);
		btnApplyNum = (Button) view.findViewById(R.id.btn_apply_num);

		// The HUD is created only if none exists yet, so the null checks before each
		// showWithStatus call depend on this step.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}

		// 初始化等待审核视图
		View viewSuspension = View.inflate(this,R.layout.standupanddown_dialog, null);
		// This local tvTitle shadows the field and belongs to the tip panel, not to the page's
		// title.
		TextView tvTitle = (TextView) viewSuspension.findViewById(R.id.tv_title);
		tvTitle.setText("提示");
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Both the close area and the confirm text use this activity as their listener; the
		// ll_close and tv_enter cases in onClick hide the panel.
		viewSuspension.findViewById(R.id.ll_close).setOnClickListener(this);
		viewSuspension.findViewById(R.id.viewline).setVisibility(View.GONE);
		TextView tvcontent = (TextView) viewSuspension.findViewById(R.id.tv_content);
		tvcontent.setText("任务发布成功，审核通过后将开放给所有用户报名。请根据用户报名信息，选择一位用户参与任务。");

		viewSuspension.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
		TextView tvEnter = (TextView) viewSuspension.findViewById(R.id.tv_enter);
		tvEnter.setText("朕知道了");
		tvEnter.setOnClickListener(this);

		if(suspensionView == null){
			suspensionView = new SuspensionView(this, viewSuspension,SuspensionView.AnimDirectionType.DOWN2TOP,SVProgressHUD.SVProgressHUDMaskType.Black);
		}

		// 头部的标题头像
		header = view.findViewById(R.id.header);
		headLine = view.findViewById(R.id.head_line);

		// Both inherited init calls receive the inflated content view before it is returned to the
		// base class.
		initDeatilProgresssHeader(view);

		initFooter(view);
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText(getResources().getString(R.string.errands));
		Intent mIntent = getIntent();
		errandId = mIntent.getStringExtra("errandId");
		errandStatus = mIntent.getStringExtra("status");
		// Snapshot of the user's balance at entry, used later by the insufficient-balance check in
		// the pay dialog.
		remainingMoney = getUsers(this).remainingMoney;

		errand = (APErrands) mIntent.getSerializableExtra("mAPErrands");
		executor = mIntent.getStringExtra("executor");

		selectUsersView.setVisibility(View.GONE);
		tvTip.setVisibility(View.GONE);

		header.setVisibility(View.VISIBLE);
		headLine.setVisibility(View.VISIBLE);
		imgLine.setVisibility(View.VISIBLE);

		// When the serialized errand is present, its executor overrides the executor extra read
		// above.
		if (errand != null) {
			executor = errand.executor;
		}
		// 初始化视图数据
		bindErrandData();

		gvImg.setOnItemClickListener(this);
		// 点击查看报名人员
		btnApplyNum.setOnClickListener(this);

		btnRefund.setOnClickListener(this);
		// 点击投诉
		selectUsersView.setOnClickListener(this);

		receiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button is made unclickable first to block repeated taps; each dialog path
				// (cancel, back, insufficient balance) sets it clickable again, and the refund
				// path does so right after launching its screen.
				receiveButton.setClickable(false);

				// canRefund true is checked first, so it takes priority over every status branch
				// below.
				if (errand.canRefund != null && errand.canRefund == true) {
					Intent intent = new Intent(PErrandsActivity.this,DialogActivity.class);
					intent.putExtra("complaints_type", "ERRAND_REFUND");
					intent.putExtra("relatedId",errandId);
					intent.putExtra("type", "refund");
					startActivity(intent);
					receiveButton.setClickable(true);
				// 等待审核，进入任务支付
				} else if ("EDITING".equals(errandStatus)) {
					// The award is scaled by 0.01 to get the amount to pay; for example an award
					// of 1500 gives payMoney 15.0, which format2 renders in the dialog message.
					payMoney = DecimalMath.multiply2(errand.award, 0.01);
					Builder dialog = new AlertDialog.Builder(PErrandsActivity.this);
					dialog.setTitle(getResources().getString(R.string.dialog_title));
					dialog.setMessage("您需要支付［" + DecimalMath.format2(payMoney) + " 元],是否确认支付？");
					dialog.setPositiveButton("确认",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// 点击支付
									if (payMoney > DecimalMath.multiply2(remainingMoney, 0.01)) {
										ToastUtils.showMessage(PErrandsActivity.this, "余额不足，请充值");
										receiveButton.setClickable(true);
									} else {
										payErrand();
									}
								}
							});
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
							receiveButton.setClickable(true);
						}
					});
					Dialog dialogshow = dialog.create();
					// Back cancels the dialog but an outside touch does not, and the cancel
					// listener restores clickability because neither button fires on back.
					dialogshow.setCancelable(true);
					dialogshow.setCanceledOnTouchOutside(false);
					dialogshow.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							receiveButton.setClickable(true);
						}
					});
					dialogshow.show();

				} else if ("REJECTED".equals(errand.status)) {
					if (mSVProgressHUD != null	&& !mSVProgressHUD.isShowing()) {
						mSVProgressHUD.showWithStatus("请稍候...");
					}
					// Sends a delete request for this errand with status=EDITING; on 204 the
					// caller receives a "delete" flag through setResult(1, ...) and the screen
					// closes, while other codes only dismiss the HUD.
					String uri = "/publishers/errands/" + errandId;
					Map<String, String> params = new HashMap<String, String>();
					params.put("status", "EDITING");
					deleteResultData(uri, params, new DataBackCallback() {
						@Override
						public void onDataBackListener(String result, int statusCode) {
							if (mSVProgressHUD != null	&& mSVProgressHUD.isShowing()) {
								mSVProgressHUD.dismiss();
							}

							if (statusCode == 204) {
								// 删除成功之后返回到任务列表页面
								Intent resultIntent = new Intent();
								resultIntent.putExtra("delete", true);
								setResult(1, resultIntent);
								ToastUtils.showMessage(PErrandsActivity.this,"删除成功");
								finish(PErrandsActivity.this);
							}

						}
					});

				} else if ("INPROGRESS".equals(errandStatus)) {
					// The positive button calls confirmCompletion and re-enables clicks at once;
					// the button becomes disabled only when confirmCompletion gets a 204.
					Builder dialog = new AlertDialog.Builder(PErrandsActivity.this);
					dialog.setTitle(getResources().getString(R.string.dialog_title));
					dialog.setMessage("是否确认对方完成任务");
					dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									confirmCompletion();// 确定完成任务
									receiveButton.setClickable(true);
								}
							});
					dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									receiveButton.setClickable(true);
								}
							});
					Dialog dialogShow = dialog.create();
					dialogShow.setCancelable(true);
					dialogShow.setCanceledOnTouchOutside(false);
					dialogShow
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									receiveButton.setClickable(true);
								}
							});
					dialogShow.show();
				}
			}
		});
		// 跳转到起始地地图页面
		tvStartLocationMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PErrandsActivity.this,BasicMapActivity.class);
				// Coordinates are passed as the errand's raw strings; bindErrandData hides this
				// row when they are null, zero or not parseable.
				intent.putExtra("longitude", errand.startLongitude);
				intent.putExtra("latitude", errand.startLatitude);
				startActivity(intent);
			}
		});

		// 跳转到目的地页面
		tvEndLocationMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PErrandsActivity.this,
						BasicMapActivity.class);
				intent.putExtra("longitude", errand.stopLongitude);
				intent.putExtra("latitude", errand.stopLatitude);
				startActivity(intent);
			}
		});

		// 点击联系另一方按钮
		contactView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks stay blocked until the callback ends; on 200 with parsed info, the
				// errand's title and description are attached before ChatActivity opens, and
				// clickability returns for any status code.
				contactView.setClickable(false);
				if (executor != null) {
					getNotifications(executor, new DataBackCallback() {
						@Override
						public void onDataBackListener(String result, int statusCode) {
							if (statusCode == 200) {
								ChatUsersInfo info = parseChatUsersInfoData(result);
								if (info != null) {
								Intent intent = new Intent(PErrandsActivity.this,ChatActivity.class);
								intent.putExtra("uid", executor);
								info.taskTitle = errand.title;
								info.taskDesc = errand.description;
								Bundle bundle = new Bundle();
								bundle.putSerializable("chatInfo", info);
								intent.putExtras(bundle);
								LogUtils.logDebug("uid ---> " + executor);
								startActivity(intent);
								}
							}

							contactView.setClickable(true);
						}
					});

				} else {
					contactView.setClickable(true);
				}

			}
		});
	}

	/**
	 * 支付任务金额(errand)
	 */
	protected void payErrand() {
		// Disabled with a waiting label while the request runs so the payment cannot be sent
		// twice.
		receiveButton.setEnabled(false);
		receiveButton.setText("正在支付，请稍候...");
		Map<String, String> params = new HashMap<String, String>();
		params.put("errandId", errandId);

		postResultData("/publishers/errands/payments", params,
				new DataBackCallback() {
					@Override
					public void onDataBackListener(String result, int statusCode) {

						if (statusCode == 204) {
							Intent resultIntent = new Intent();
							// The amount goes back in hundredths as an int, so payMoney 15.0
							// becomes 1500, matching the award's units.
							resultIntent.putExtra("payMoney", (int) DecimalMath.multiply2(payMoney, 100));
							resultIntent.putExtra("type", "ERRAND");
							setResult(1, resultIntent);

							// After a 204 the tip panel explains the review step and the button
							// stays disabled; any other status restores the pay label and
							// clickability for a retry.
							if (suspensionView != null && !suspensionView.isShowing()) {
								suspensionView.show();
							}

							receiveButton.setEnabled(false);
							receiveButton.setText(getResources().getString(R.string.pay));

						} else {
							receiveButton.setEnabled(true);
							receiveButton.setClickable(true);
							receiveButton.setText("马上支付");
						}

					}
				});
	}

	/**
	 * Fills the views from errand and chooses the layout for the current state; it runs on entry
	 * and again after an enrollee is chosen, so it first resets the default visibility for the
	 * button bar, footer and header before the state branches.
	 */
	private void bindErrandData() {

		// 起始地点的坐标
		try {
			// The start map row is hidden if either coordinate is null, parses to 0, or is not a
			// number (the catch), for example "0" or "abc"; valid values leave its visibility
			// unchanged.
			if (null == errand.startLatitude || null == errand.startLongitude
					|| Double.parseDouble(errand.startLatitude) == 0
					|| Double.parseDouble(errand.startLongitude) == 0) {
				llStartMap.setVisibility(View.GONE);
			}
		} catch (NumberFormatException e) {
			llStartMap.setVisibility(View.GONE);
		}

		// 目的地的坐标
		try {
			if (null == errand.stopLatitude || null == errand.stopLongitude
					|| Double.parseDouble(errand.stopLatitude) == 0
					|| Double.parseDouble(errand.stopLongitude) == 0) {
				llStopMap.setVisibility(View.GONE);
			}
		} catch (NumberFormatException e) {
			llStopMap.setVisibility(View.GONE);
		}

		// 流程进度条的时间
		setProgressStep(longToDate(errand.addTime), "publisher");
		// The publish step is always filled from addTime; later steps are filled only when their
		// timestamp is above zero, so zero means the step has not happened yet.
		if (errand.payTime > 0) {
			setProgressStep(longToDate(errand.payTime), "pay");
		}
		// 待审核
		if (errand.checkTime > 0) {
			setProgressStep(longToDate(errand.checkTime), "audit");

		}
		// 进行中
		if (errand.acceptTime > 0) {
			setProgressStep(longToDate(errand.acceptTime), "accept");
		}
		// 已完成
		if (errand.finishTime > 0) {
			setProgressStep(longToDate(errand.finishTime), "finished");
		}

		tvTitle.setText(errand.title);
		// The award is divided by 100 and shown to two decimals, so 1500 becomes 15.00.
		tvReward.setText("报酬："+ DecimalMath.divideToString(errand.award, 100d, 2));
		tvDesc.setText(errand.description);
		// A null city falls back to a nationwide label on each end.
		if (errand.startCity != null) {
			tvStartLocation.setText("起始地：" + errand.startCity);
		} else {
			tvStartLocation.setText("起始地：全国");
		}
		if (errand.stopCity != null) {
			tvEndLocation.setText("目的地：" + errand.stopCity);
		} else {
			tvEndLocation.setText("目的地：全国");
		}

		// A present contact enables the button and stores the number in the inherited telPhone;
		// the state branches below may change the enabled flag again.
		if (errand.econtact != null) {
			receiveButton.setEnabled(true);
			telPhone = errand.econtact;
		} else {
			receiveButton.setEnabled(false);
		}

		// 默认进度条，不显示底部按钮和line
		llBtn.setVisibility(View.GONE);
		footerView.setVisibility(View.VISIBLE);
		header.setVisibility(View.VISIBLE);
		headLine.setVisibility(View.VISIBLE);

		/************ 初始化按钮文字和时间 ************/
		// 等待审核
		if ("EDITING".equals(errandStatus)) {
			// Waiting for payment: the pay label is shown with the footer hidden; the rejected
			// case reuses the button as delete, and PAID starts a countdown from payTime with the
			// button disabled.
			setFooterVisible(false);
			receiveButton.setText("付款");
			receiveButton.setEnabled(true);
		} else if ("REJECTED".equals(errand.status)) {
			// 被拒绝
			setFooterVisible(false);
			receiveButton.setText("删除");
			receiveButton.setEnabled(true);
		} else if ("PAID".equals(errandStatus)) {
			// 已开工，待接收
			updateReceiveCountdown(errand.payTime, "publisher");
			receiveButton.setEnabled(false);
			setFooterVisible(false);
		} else if ("INPROGRESS".equals(errandStatus)) {
			// 进行中
			if (errand.acceptTime != 0) {
				receiveButton.setEnabled(true);
			}
			// 进行中已完成
			if (errand.finishTime != 0) {
				receiveButton.setText(getResources().getString(R.string.finishedtask));
				receiveButton.setEnabled(false);
				setFooterVisible(true);
				footerView.setVisibility(View.GONE);
			}
			// 进行中，还没有人报名
			if (errand.executor == null) {
				footerView.setVisibility(View.GONE);
				llBtn.setVisibility(View.VISIBLE);
				imgLine.setVisibility(View.GONE);
				descLine.setVisibility(View.GONE);
				// The button shows the enrollment count; tapping it calls loadEnrollUsers.
				btnApplyNum.setText("已有" + errand.enrollNum + "人报名");
				header.setVisibility(View.GONE);
				headLine.setVisibility(View.GONE);
			} else {
				// 已选用户接收任务
				selectUsersView.setVisibility(View.VISIBLE);
				tvTip.setVisibility(View.VISIBLE);
				descLine.setVisibility(View.VISIBLE);
				if (errand.finishTime == 0) {
					receiveButton.setText("确认完成");
					receiveButton.setEnabled(true);
				}
				setFooterVisible(true);
			}

		} else {
			if ("FINISHED".equals(errandStatus)) {
				// 已完成状态
				receiveButton.setText(getResources().getString(R.string.finishedtask));
				receiveButton.setEnabled(false);
				setFooterVisible(true);
				descLine.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
			}
		}

		// imgLine is hidden for FINISHED or when no executor is set, and descLine is forced
		// visible whenever pictures exist, overriding earlier state branches.
		if (errand.pics != null && errand.pics.length > 0) {
			if (picsAdapter == null) {
				picsAdapter = new OnLineSetpsAdapter(this, errand.pics, "OK");
				gvImg.setAdapter(picsAdapter);
			} else {
				picsAdapter.notifyDataSetChanged();
			}
			llImg.setVisibility(View.VISIBLE);
			if ("FINISHED".equals(errandStatus)){
				imgLine.setVisibility(View.GONE);
			}else{
				if (!TextUtils.isEmpty(errand.executor)) {
					imgLine.setVisibility(View.VISIBLE);
				} else{
					imgLine.setVisibility(View.GONE);
				}
			}

			descLine.setVisibility(View.VISIBLE);
		} else {
			llImg.setVisibility(View.GONE);
			imgLine.setVisibility(View.GONE);
		}


		// 判断canrefund 的状态（true:可申请退款　null:可投诉　false：显示已投诉）
		if (errand.canRefund != null && errand.canRefund == true) {
			btnRefund.setEnabled(true);
			selectUsersView.setEnabled(true);
		} else if (errand.canRefund == null) {
			btnRefund.setEnabled(false);
			selectUsersView.setEnabled(true);
			selectUsersView.setText("投诉");
		} else {
			btnRefund.setEnabled(false);
			selectUsersView.setEnabled(false);
			selectUsersView.setText("已投诉");
		}

	}

	/**
	 * 确认任务完成(errand)
	 */
	private void confirmCompletion() {
		// On 204 the caller gets payMoney 0 with type ERRAND, the button shows the finished label
		// and the complaint view is hidden; the HUD is dismissed for any status code.
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("errandId", errandId);

		postResultData("/publishers/errands/confirms", params,new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int statusCode) {

				if (statusCode == 204) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("payMoney", 0);
					resultIntent.putExtra("type", "ERRAND");
					setResult(1, resultIntent);

					receiveButton.setEnabled(false);
					receiveButton.setText(getResources().getString(R.string.finishedtask));
					selectUsersView.setVisibility(View.GONE);
				}
				if (mSVProgressHUD != null	&& mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});
	}

	private void loadEnrollUsers() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("errandId", errandId);

		// Fetches the users who enrolled; a 200 opens EnrollNumActivity with request code 2 and a
		// 404 shows a no-enrollees toast.
		getResultData("/publishers/errands/users", params,new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {

				if (statusCode == 200) {
					Gson gson = new Gson();
					List<EnrollUsers> enrollUsers = null;
					try {
						// Invalid JSON leaves enrollUsers null, and the next screen still opens
						// with that null list.
						enrollUsers = gson.fromJson(result,new TypeToken<List<EnrollUsers>>() {}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

					// 跳转到人员报名页面
					Intent intent = new Intent(PErrandsActivity.this,EnrollNumActivity.class);
					Bundle bundle = new Bundle();
					// Gson builds an ArrayList for a List type, which allows the cast to
					// Serializable for the bundle.
					bundle.putSerializable("EnrollUsers", (Serializable) enrollUsers);
					intent.putExtras(bundle);
					intent.putExtra("type", "ERRAND");
					intent.putExtra("taskId", errandId);
					startActivityForResult(intent, 2);

				} else if (statusCode == 404) {
					ToastUtils.showMessage(PErrandsActivity.this, "暂无人员报名");
				}

				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});
	}

	// 重写onActivityResult方法
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从报名人员页面返回
		if (requestCode == 2 && resultCode == 1) {
			if (data != null) {
				String uid = data.getStringExtra("uid");
				errand.executor = uid;
				executor = uid;
				bindErrandData();
			}
		} else if (requestCode == 5 && resultCode == 1) {
			// 显示弹框
			final SuspensionView waitingView = createWaitingDialogView("投诉成功");
			waitingView.show();

			final CallbackHandler<PErrandsActivity> handler = new CallbackHandler<PErrandsActivity>(this);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed update is skipped if the handler's activity reference has been
					// cleared; otherwise canRefund is set to false so state matches the
					// already-complained case in bindErrandData.
					if (handler.activityRef.get() != null) {
						waitingView.dismiss();
						selectUsersView.setText("已投诉");
						selectUsersView.setEnabled(false);
						errand.canRefund = false;
					}
				}
			}, 1500);
		}
	}

	protected void onResume() {
		super.onResume();
		// onClick makes the complaint view unclickable before opening the complaint screen, so
		// returning here makes it clickable again.
		selectUsersView.setClickable(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the zoom screen with every picture and the tapped position so it can start at that
		// image.
		Intent intent = new Intent(this, ZoomActivity.class);
		Bundle mbundle = new Bundle();
		mbundle.putSerializable("uri", errand.pics);
		intent.putExtra("position", position);
		intent.putExtras(mbundle);
		startActivity(intent);
	}

	// 点击事件
	@Override
	public void onClick(View v) {

		// Dispatches clicks from the complaint view, the refund and enrollment buttons, and the
		// tip panel's close and confirm views.
		switch (v.getId()) {
		case R.id.tv_selUsers: // 跳转到任务投诉页面
			selectUsersView.setClickable(false);
			Intent intentCom = new Intent(PErrandsActivity.this,DialogActivity.class);
			intentCom.putExtra("complaints_type", "ERRAND_COMPLAINT");
			intentCom.putExtra("relatedId",errandId);
			intentCom.putExtra("type", "complaints");
			// Started for result with code 5 so that onActivityResult can mark the errand as
			// complained.
			startActivityForResult(intentCom, 5);
			break;
		// 申请退款（errand）
		case R.id.btn_refund:
			Intent intent = new Intent(PErrandsActivity.this,DialogActivity.class);
			intent.putExtra("complaints_type", "ERRAND_REFUND");
			intent.putExtra("relatedId",errandId);
			intent.putExtra("type", "refund");
			startActivity(intent);
			break;
		// 已有n人报名
		case R.id.btn_apply_num:
			loadEnrollUsers();
			break;
		case R.id.ll_close:
		case R.id.tv_enter:
			if(suspensionView != null && suspensionView.isShowing()){
				suspensionView.dismiss();
			}
			break;
		default:
			break;
		}

	}
}
