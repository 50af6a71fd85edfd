/*
 * Shows the detail of one task of the "other" type from the publisher's side, and drives the
 * actions the publisher can take on it. onViewsReady reads the APOther entity, the task id and the
 * status from the launching intent. bindData then sets the progress steps, the texts and the
 * visibility of each button for that status. The main button pays for a draft, deletes a rejected
 * task, confirms an in-progress task as done, or opens the refund form. Other views list enrolled
 * users, file complaints, open a chat with the executor and zoom images. Server callbacks update
 * the buttons and call setResult(1, …) so the caller can refresh; otherInfo, status, executor and
 * payAmount are shared by all these paths.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import cn.tm.taskmall.entity.APOther;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.EnrollUsers;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SVProgressHUD.SVProgressHUDMaskType;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.SuspensionView.AnimDirectionType;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 其他类型
 */
public class POtherActivity extends BaseMenuDetailActivity implements OnClickListener,OnItemClickListener {

	private TextView questionTitle;
	private TextView rewardText ;
	private TextView descText ;
	private MyGridView imgGrid;
	private LinearLayout imgLayout;
	
	/**
	 * Task id, sent as the key in every request this screen makes and passed on to the refund,
	 * complaint and enrollment screens.
	 */
	private String otherId;
	/**
	 * Status taken from the intent; it chooses the button behaviour and is never updated here,
	 * even after a payment or confirmation succeeds.
	 */
	private String status;
	
	/**
	 * Held in the same units as otherInfo.award, because both are scaled by 0.01 before they are
	 * compared.
	 */
	private double remainingMoney;//用户剩余金额
	/**
	 * Set in yuan by the draft branch of the main button, then read by the confirm dialog's
	 * balance check and by payOrder.
	 */
	private double payAmount;//支付金额
	
	private APOther otherInfo;
	/**
	 * Id of the user chosen to carry out the task; null means nobody is chosen yet, so the contact
	 * view does nothing.
	 */
	private String executor ;
	private LinearLayout btnLayout ;
	private Button refundButton;//退款按钮
	private Button applyNumButton;//报名人数
	private TextView tipText;
	private View headerView,headLine;
	private View descLine,imgLine;
	private OnLineSetpsAdapter stepsAdapter;

	/***
	 * 支付成功后弹框显示
	 */
	private SuspensionView payDoneView;
	
	@Override
	public View createContentView() {
		View v = View.inflate(this, R.layout.activity_pother_detail, null);
		questionTitle = (TextView) v.findViewById(R.id.tv_questiontitle);
		rewardText = (TextView) v.findViewById(R.id.tv_reward);
		descText = (TextView) v.findViewById(R.id.tv_desc);
		imgGrid = (MyGridView) v.findViewById(R.id.gv_img);
		imgLayout = (LinearLayout) v.findViewById(R.id.ll_img);
		imgLine = v.findViewById(R.id.img_line);
		descLine = v.findViewById(R.id.desc_line);
		tipText = (TextView) v.findViewById(R.id.tv_tip);
		btnLayout = (LinearLayout) v.findViewById(R.id.ll_btn);
		refundButton = (Button) v.findViewById(R.id.btn_refund);
		applyNumButton = (Button) v.findViewById(R.id.btn_apply_num);
		// Reuses a progress HUD that already exists instead of creating a second one.
		if(mSVProgressHUD == null){
			mSVProgressHUD = new SVProgressHUD(this);
		}
		// Prompt shown after payment; its close area and confirm text both route clicks to this
		// activity's onClick, where they share one case.
		View v1 = View.inflate(this, R.layout.standupanddown_dialog, null);
		TextView title = (TextView) v1.findViewById(R.id.tv_title);
		title.setText("提示");
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		v1.findViewById(R.id.ll_close).setOnClickListener(this);
		v1.findViewById(R.id.viewline).setVisibility(View.GONE);
		final TextView msg = (TextView) v1.findViewById(R.id.tv_content);
		msg.setText("任务发布成功，审核通过后将开放给所有用户报名。请根据用户报名信息，选择一位用户参与任务。");
		TextView select = (TextView) v1.findViewById(R.id.tv_cancel);
		select.setVisibility(View.GONE);
		TextView select1 = (TextView) v1.findViewById(R.id.tv_enter);
		select1.setText("朕知道了");
		select1.setOnClickListener(this);
		
		if(payDoneView == null){
			payDoneView = new SuspensionView(this, v1, AnimDirectionType.DOWN2TOP, SVProgressHUDMaskType.Black);
		}
		
		headerView = v.findViewById(R.id.header);
		headLine = v.findViewById(R.id.head_line);
		// The header and footer of the base class are wired onto this same layout before it is
		// returned.
		initDeatilProgresssHeader(v);
		initFooter(v);
		return v;
	}


	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText(getResources().getString(R.string.other));
		Intent intent = getIntent() ;
		// The caller must supply status, because it is dereferenced directly below without a
		// check.
		otherId = intent.getStringExtra("otherId");
		status = intent.getStringExtra("status");
		remainingMoney = getUsers(this).remainingMoney;
		// bindData reads this entity without a null check, so the launching intent must carry it.
		otherInfo = (APOther) intent.getSerializableExtra("mAPOther");
		executor = intent.getStringExtra("executor");
		
		receiveButton.setText(getResources().getString(R.string.btnenterpay));
		selectUsersView.setVisibility(View.GONE);
		
		tipText.setVisibility(View.GONE);
		headerView.setVisibility(View.VISIBLE);
		headLine.setVisibility(View.VISIBLE);
		imgLine.setVisibility(View.VISIBLE);
		if(status.equals("INPROGRESS")){
			receiveButton.setText("确认完成");
		}
		// When the entity is present, its executor replaces the value from the intent extra.
		if(otherInfo != null){
			executor = otherInfo.executor;
		}
		imgGrid.setOnItemClickListener(this);
		applyNumButton.setOnClickListener(this);
		refundButton.setOnClickListener(this);
		selectUsersView.setOnClickListener(this);
		bindData();
		
		receiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The button is made non-clickable so a double tap cannot start two actions; each
				// branch restores it when its dialog closes or its request answers.
				receiveButton.setClickable(false);
				// Refund takes precedence over every status branch: while canRefund is true, a tap
				// always opens the refund form.
				if(otherInfo.canRefund != null && otherInfo.canRefund){
					// 跳转到填写退款界面
					Intent intent1 = new Intent(POtherActivity.this, DialogActivity.class);
					intent1.putExtra("complaints_type", "OTHER_REFUND");
					intent1.putExtra("relatedId", otherId);
					intent1.putExtra("type", "refund");
					startActivity(intent1);
					receiveButton.setClickable(true);
				}else if("EDITING".equals(status)){ //草稿
					// Award is kept in cents, so an award of 1500 becomes a payAmount of 15.0, and
					// the dialog shows 15.00 yuan.
					payAmount = DecimalMath.multiply2(otherInfo.award, 0.01);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(POtherActivity.this);
					builder.setTitle(getResources().getString(R.string.dialog_title));
					builder.setMessage("您需要支付［" + DecimalMath.format2(payAmount) + " 元],是否确认支付？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The balance is scaled the same way, so a remainingMoney of 1200
							// (12.0) against a payAmount of 15.0 shows the insufficient-balance
							// toast.
							if (payAmount > DecimalMath.multiply2(remainingMoney, 0.01)) {
								//用户余额不足
								ToastUtils.showMessage(POtherActivity.this, "余额不足，请充值");
								receiveButton.setClickable(true);
								
							}else {
								payOrder();
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							receiveButton.setClickable(true);
						}
					});
					
					Dialog dialog = builder.create();
					// The back key still cancels the dialog, and the cancel listener makes the
					// button clickable again; touches outside do not dismiss it.
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							receiveButton.setClickable(true);
						}
					});
					dialog.show();
					
				}else if("REJECTED".equals(otherInfo.status)){//被否决，点击删除按钮删除该任务
					// This branch tests the entity's own status, not the status from the intent,
					// unlike the draft and in-progress branches.
					if(mSVProgressHUD != null && !mSVProgressHUD.isShowing()){
						mSVProgressHUD.showWithStatus("请稍候...");
					}
					String url = "/publishers/others/" + otherId;
					Map<String, String> params = new HashMap<String, String>();
					params.put("status", "EDITING");
					// Sends a delete with status=EDITING; only a 204 counts as success, which
					// returns result code 1 with a delete flag so the caller drops the task.
					deleteResultData(url, params, new DataBackCallback() {
						
						@Override
						public void onDataBackListener(String result, int statusCode) {
							if(mSVProgressHUD != null && mSVProgressHUD.isShowing()){
								mSVProgressHUD.dismiss();
							}
							if(statusCode == 204){
								Intent intent = new Intent();
								intent.putExtra("delete", true);
								POtherActivity.this.setResult(1, intent);
								ToastUtils.showMessage(POtherActivity.this, "删除成功");
								finish(POtherActivity.this);
							}
						}
					});
				}else if("INPROGRESS".equals(status)){ //点击完成按钮
					AlertDialog.Builder builder = new AlertDialog.Builder(POtherActivity.this);
					builder.setTitle(getResources().getString(R.string.dialog_title));
					builder.setMessage("是否确认对方完成任务");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// confirmFinish is asynchronous, so clickability comes back at once;
							// on success its callback disables the button instead.
							confirmFinish();
							receiveButton.setClickable(true);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							receiveButton.setClickable(true);
						}
					});
					Dialog dialog = builder.create();
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							receiveButton.setClickable(true);
						}
					});
					dialog.show();
				}
			}
		});
		
		contactView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stays non-clickable until the IM info request answers, and is restored on every
				// outcome, including a missing executor.
				contactView.setClickable(false);
				if(executor != null){
					//获取用户IM相关信息
					getNotifications(executor, new DataBackCallback() {

						@Override
						public void onDataBackListener(String result, int statusCode) {
							if(statusCode == 200){
								// Only a 200 whose body parses into chat info opens the chat; the
								// task title and description are attached so the chat screen can
								// show them.
								ChatUsersInfo chatInfo = parseChatUsersInfoData(result);
								if (chatInfo != null) {
								// 进入聊天界面
								Intent i = new Intent(POtherActivity.this, ChatActivity.class);
								i.putExtra("uid", executor);
								chatInfo.taskTitle = otherInfo.title;
								chatInfo.taskDesc = otherInfo.description;
								Bundle bundle = new Bundle();
								bundle.putSerializable("chatInfo", chatInfo);
								i.putExtras(bundle);
								LogUtils.logDebug("uid ---> " + executor);
								startActivity(i);
								}
							}
							contactView.setClickable(true);
						}
					});
					
				}else{
					contactView.setClickable(true);
				}
				
			}
		});
	}


	/**
	 * Replays one progress step for each nonzero timestamp, treating 0 as a stage not yet reached,
	 * then fills the texts and sets the visibility of each view by status. It runs on start and
	 * again after the enrollment screen returns a chosen executor.
	 */
	private void bindData() {
		setProgressStep(longToDate(otherInfo.addTime), "publisher");
		if(otherInfo.payTime > 0){
			setProgressStep(longToDate(otherInfo.payTime), "pay");
		}
		if(otherInfo.checkTime > 0){
			setProgressStep(longToDate(otherInfo.checkTime), "audit");
		}
		if(otherInfo.acceptTime > 0){
			setProgressStep(longToDate(otherInfo.acceptTime), "accept");
		}
		if(otherInfo.finishTime > 0){
			setProgressStep(longToDate(otherInfo.finishTime), "finished");
		}
		questionTitle.setText(otherInfo.title);
		// Award is in cents, so 1500 is shown as "报酬：15.00".
		rewardText.setText("报酬：" + DecimalMath.divideToString(otherInfo.award , 100.0, 2));
		descText.setText(otherInfo.description);
		// Without an emergency contact the main button starts disabled, though the status branches
		// below may enable it again.
		if(otherInfo.econtact != null){
			receiveButton.setEnabled(true);
			telPhone = otherInfo.econtact;
		}else{
			receiveButton.setEnabled(false);
		}
		
		// Resets to a baseline layout first, so a repeat call after an executor is chosen does not
		// keep views hidden by the previous pass.
		btnLayout.setVisibility(View.GONE);
		footerView.setVisibility(View.VISIBLE);
		headerView.setVisibility(View.VISIBLE);
		headLine.setVisibility(View.VISIBLE);
		
		// Branch order matters: a draft status from the intent is checked before the entity's
		// rejected status.
		if("EDITING".equals(status)){
			setFooterVisible(false);
			receiveButton.setEnabled(true);
		}else if("REJECTED".equals(otherInfo.status)){
			setFooterVisible(false);
			receiveButton.setText("删除");
			receiveButton.setEnabled(true);
		}else if("PAID".equals(status)){
			updateReceiveCountdown(otherInfo.payTime, "publisher");
			receiveButton.setEnabled(false);
			setFooterVisible(false);
		}else if("INPROGRESS".equals(status)){
			// A finish time overrides the accept case: the button then reads "finished" and stays
			// disabled, and the footer is hidden.
			if(otherInfo.acceptTime != 0L){
				receiveButton.setEnabled(true);
			}
			if(otherInfo.finishTime != 0L){
				receiveButton.setText(getResources().getString(R.string.finishedtask));
				receiveButton.setEnabled(false);
				setFooterVisible(true);
				footerView.setVisibility(View.GONE);
			}
			
			// With nobody chosen yet, the header, footer and description line give way to a single
			// button that shows the enrollment count and opens the list.
			if(otherInfo.executor == null){//显示报名人数
				footerView.setVisibility(View.GONE);
				btnLayout.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.GONE);
				headLine.setVisibility(View.GONE);
				descLine.setVisibility(View.GONE);
				applyNumButton.setText("已有" + otherInfo.enrollNum + "人报名");
			}else{
				selectUsersView.setVisibility(View.VISIBLE);
				tipText.setVisibility(View.VISIBLE);
				descLine.setVisibility(View.VISIBLE);
				setFooterVisible(true);
				if(otherInfo.finishTime == 0L){
					receiveButton.setEnabled(true);
					receiveButton.setText("确认完成");
				}
			}
		}else if("FINISHED".equals(status)){
			receiveButton.setText(getResources().getString(R.string.finishedtask));
			receiveButton.setEnabled(false);
			descLine.setVisibility(View.GONE);
			setFooterVisible(true);
			footerView.setVisibility(View.GONE);
		}
		//设置配图
		if(otherInfo.pics != null && otherInfo.pics.length > 0){
			// The adapter is created once; later passes only notify it, since the pics array held
			// by otherInfo does not change here.
			if(stepsAdapter == null){
				stepsAdapter = new OnLineSetpsAdapter(this, otherInfo.pics, "OK");
				imgGrid.setAdapter(stepsAdapter);
			}else{
				stepsAdapter.notifyDataSetChanged();
			}
			imgLayout.setVisibility(View.VISIBLE);
			//隐藏最后一条分隔线
			if("FINISHED".equals(status)){
				imgLine.setVisibility(View.GONE);
			}else{
				if(!TextUtils.isEmpty(otherInfo.executor)){
					imgLine.setVisibility(View.VISIBLE);
				}else{
					imgLine.setVisibility(View.GONE);
				}
			}
			descLine.setVisibility(View.VISIBLE);
		}else{
			imgLayout.setVisibility(View.GONE);
			imgLine.setVisibility(View.GONE);
		}
		//设置退款按钮
		if(otherInfo.canRefund != null && otherInfo.canRefund){
			refundButton.setEnabled(true);
			selectUsersView.setEnabled(true);
		}else if(otherInfo.canRefund == null){
			refundButton.setEnabled(false);
			selectUsersView.setEnabled(true);
			selectUsersView.setText("投诉");
		}else{
			refundButton.setEnabled(false);
			selectUsersView.setEnabled(false);
			selectUsersView.setText("已投诉");
		}
		
	}


	/**
	 * 支付
	 */
	protected void payOrder() {
		// The button stays disabled while the request runs; it comes back only when the request
		// fails, so the user can try again.
		receiveButton.setEnabled(false);
		receiveButton.setText("正在支付，请稍候...");
		String url = "/publishers/others/payments";
		Map<String, String> params = new HashMap<String, String>();
		params.put("otherId", otherId);
		postResultData(url, params, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String result, int statusCode) {
				if(statusCode == 204){
					Intent intent = new Intent();
					// Converts the yuan amount back to cents for the caller, so a payAmount of
					// 15.0 returns a payMoney of 1500.
					intent.putExtra("payMoney", (int)DecimalMath.multiply2(payAmount, 100.0));
					intent.putExtra("type", "OTHER"); //跳转类型
					POtherActivity.this.setResult(1, intent);
					
					if (payDoneView != null && !payDoneView.isShowing()) {
						payDoneView.show();
					}
					receiveButton.setEnabled(false);
					receiveButton.setText(getResources().getString(R.string.pay));
				}else {
					receiveButton.setEnabled(true);
					receiveButton.setClickable(true);
					receiveButton.setText("马上支付");
				}
			}
		});
	}

	
	/**
	 * 确认完成
	 */
	private void confirmFinish() {
		if(mSVProgressHUD != null && !mSVProgressHUD.isShowing()){
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		String url = "/publishers/others/confirms";
		Map<String, String> params = new HashMap<String, String>();
		params.put("otherId", otherId);
		postResultData(url, params, new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int statusCode) {
				// On success the caller is told that nothing was paid (payMoney 0), and the
				// complaint view is hidden because the task is finished.
				if(statusCode == 204){
					Intent intent = new Intent();
					intent.putExtra("payMoney", 0);
					intent.putExtra("type", "OTHER"); //跳转类型
					POtherActivity.this.setResult(1, intent);
					receiveButton.setEnabled(false);
					receiveButton.setText(getResources().getString(R.string.finishedtask));
					selectUsersView.setVisibility(View.GONE);
				}
				// The HUD is dismissed whatever the status code, so a failed confirmation only
				// clears the spinner.
				if(mSVProgressHUD != null && mSVProgressHUD.isShowing()){
					mSVProgressHUD.dismiss();
				}
			}
		});
	}
	
	/**
	 * 查看报名人员
	 */
	private void showEnrollUsers() {
		if(mSVProgressHUD != null && !mSVProgressHUD.isShowing()){
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		String url = "/publishers/others/users";
		Map<String, String> params = new HashMap<String, String>();
		params.put("otherId", otherId);
		getResultData(url, params, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String result, int statusCode) {
				// A body that fails to parse still opens the list screen, with a null list;
				// request code 2 sends the chosen user back to onActivityResult.
				if(statusCode == 200){
					Gson gson = new Gson();
					List<EnrollUsers> users = null;
					try {
						users = gson.fromJson(result, new TypeToken<List<EnrollUsers>>(){ }.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(POtherActivity.this, EnrollNumActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EnrollUsers", (Serializable)users);
					intent.putExtras(bundle);
					intent.putExtra("type", "OTHER");
					intent.putExtra("taskId", otherId);
					startActivityForResult(intent, 2);
				}else if(statusCode == 404){
					//暂无人员报名
					ToastUtils.showMessage(POtherActivity.this, "暂无人员报名");
				}
				
				if(mSVProgressHUD != null && mSVProgressHUD.isShowing()){
					mSVProgressHUD.dismiss();
				}
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the complaint screen, successful or not, makes the complaint view
		// clickable again.
		if(requestCode == 5){
			selectUsersView.setClickable(true);
		}
		// The enrollment screen returns the chosen user's uid; storing it in both places and
		// rebinding switches the layout to the state where an executor is assigned.
		if(requestCode == 2 && resultCode == 1){
			if (data != null) {
				String uid = data.getStringExtra("uid");
				otherInfo.executor = uid;
				executor = uid;
				bindData();
				
			}
		}else if (requestCode == 5 && resultCode == 1) {
			//显示投诉成功窗口
			final SuspensionView waitingDialogView = createWaitingDialogView("投诉成功");
			waitingDialogView.show();
			CallbackHandler callback = new CallbackHandler(POtherActivity.this);
			// After 1500 ms the success dialog closes, and canRefund becomes false, the same state
			// that bindData shows as "already complained".
			callback.postDelayed(new Runnable() {

				@Override
				public void run() {
					waitingDialogView.dismiss();
					selectUsersView.setText("已投诉");
					selectUsersView.setEnabled(false);
					otherInfo.canRefund = false;
				}
			}, 1500);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The whole image array goes to the zoom screen, together with the tapped position, so the
		// user can page between images.
		Intent intent = new Intent(this, ZoomActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("uri", otherInfo.pics);
		intent.putExtra("position", position);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_selUsers:
			// Clicks stay off until the complaint screen returns; onActivityResult turns them back
			// on, and disables the view outright after a success.
			selectUsersView.setClickable(false);
			//跳转投诉界面
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("complaints_type", "OTHER_COMPLAINT");
			intent.putExtra("relatedId", otherId);
			intent.putExtra("type", "complaints");
			// 弹出投诉成功后提示界面
			startActivityForResult(intent, 5);
			break;
		// Opens the same refund form as the main button's refund branch, without toggling any
		// clickability.
		case R.id.btn_refund:
			Intent intent1 = new Intent(this, DialogActivity.class);
			intent1.putExtra("complaints_type", "OTHER_REFUND");
			intent1.putExtra("relatedId", otherId);
			intent1.putExtra("type", "refund");
			startActivity(intent1);
			break;
		case R.id.btn_apply_num:
			showEnrollUsers();
			break;
		// The confirm text and the close area of the payment prompt both just dismiss it.
		case R.id.tv_enter:
		case R.id.ll_close:
			if(payDoneView != null && payDoneView.isShowing()){
				payDoneView.dismiss();
			}
			break;
		}
	}
	
	
}
