/*
 * Shows one offline activity, first from the "mAFamous" intent extra and then, on each resume with
 * a logged-in user, from "/executors/offlineboosts/<boostId>". updateViews rebuilds every widget
 * from the famous object, and the status and canComplaint fields pick the label and state of the
 * receive button. The receive button either opens the complaint dialog with request 5 or, after a
 * phone check and a confirm dialog, posts the enrollment. A successful post stores the returned
 * task code and sets result 2 for the caller. The contact view opens a chat with the publisher.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AFamous;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.view.SuspensionView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情
 *
 */
public class FamousDetailActivity extends BaseMenuDetailActivity {

	private TextView questionTitleView; // 任务标题

	private TextView cityView; // 城市
	private TextView locationMapView; // 地图显示
	private TextView rewardView; // 报酬
	private TextView timeView; // 时间
	private TextView descView; // 任务描述
	/**
	 * Status given by the caller; updateViews reads it only to show a FINISHED activity as CLOSED.
	 */
	private String status; // 任务详情的不同状态
	private AFamous famous; // 活动
	private String boostId; // 活动id
	private TextView receiveMethodView; // 领取任务码方式
	private LinearLayout codeLayout;
	private LinearLayout contactLayout; // 联系
	private LinearLayout locationLayout; // 地图位置
	private TextView codeView; // 任务码
	private EditText contactEdit; // 报名联系方式
	private WebView contentWebView; // 活动内容
	private LinearLayout contentLayout;

	@Override
	protected void onDestroy() {
		// Sets the application's SDK-loaded flag, which onViewsReady clears on entry, so the flag
		// is true again once this screen closes.
		super.onDestroy();
		((DataApplication)getApplication()).setSdkLoaded(true);
	}

	@Override
	protected void onResume(){
		super.onResume();
		users = ((DataApplication) getApplication()).getCurrentUser();
		if (users != null) {
			flag = true;
		} else {
			flag = false;
		}
		if (flag) {
			if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("请稍候...");
			}
			// Reads famous.status before any request, so famous must already be set from the
			// intent extra by this point.
			getData("/executors/offlineboosts/" + boostId, famous.status,
					new DataBackCallback() {

						@Override
						public void onDataBackListener(String result, int status) {
							if (status == 0x0c8) {
								Gson gson = new Gson();
								try {
									// If parsing throws, famous keeps its previous value and
									// updateViews below still redraws from that value.
									famous = gson
											.fromJson(result, AFamous.class);

								} catch (JsonSyntaxException e1) {
									e1.printStackTrace();
								}
								if (famous != null) {
									updateViews();
								}
							}
							if (mSVProgressHUD != null
									&& mSVProgressHUD.isShowing()) {
								mSVProgressHUD.dismiss();
							}
						}
					});
		}
	}

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_famous_detail, null);
		questionTitleView = (TextView) view.findViewById(R.id.tv_questiontitle);
		cityView = (TextView) view.findViewById(R.id.tv_city);
		locationMapView = (TextView) view.findViewById(R.id.tv_locationmap);
		rewardView = (TextView) view.findViewById(R.id.tv_reward);
		timeView = (TextView) view.findViewById(R.id.tv_time);
		descView = (TextView) view.findViewById(R.id.tv_desc);
		contentWebView = (WebView) view.findViewById(R.id.web_content);
		contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);

		receiveMethodView = (TextView) view
				.findViewById(R.id.tv_receiveMethod);
		codeLayout = (LinearLayout) view.findViewById(R.id.ll_code);
		contactLayout = (LinearLayout) view.findViewById(R.id.ll_contact);
		locationLayout = (LinearLayout) view.findViewById(R.id.ll_locationmap);
		// 任务码
		codeView = (TextView) view.findViewById(R.id.tv_code);
		// 报名联系方式
		contactEdit = (EditText) view.findViewById(R.id.et_contact);
		initFooter(view);
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText(getResources().getString(R.string.famous));
		Intent intent = getIntent();
		boostId = intent.getStringExtra("boostId");
		status = intent.getStringExtra("status");
		users = ((DataApplication)getApplication()).getCurrentUser();
		if(users != null){
			contactEdit.setText(users.username);
		}
		famous = (AFamous) intent.getSerializableExtra("mAFamous");
		final DataApplication application =
                (DataApplication)FamousDetailActivity.this.getApplication();
		if(application.isSdkLoaded()){
			application.setSdkLoaded(false);
		}

		updateViews();

		locationMapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FamousDetailActivity.this, BasicMapActivity.class);
				intent.putExtra("longitude", famous.longitude);
				intent.putExtra("latitude", famous.latitude);
				startActivity(intent);
			}
		});

		// 发起人
		contactView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// Clicks are blocked while the lookup runs, so repeated taps send no duplicate
				// requests; they are allowed again after any response.
				contactView.setClickable(false);
				getNotifications(famous.publisher, new DataBackCallback() {
					@Override
					public void onDataBackListener(String result, int status) {
						if (status == 0x0c8) {
							ChatUsersInfo info = null;
							try {
								info = parseChatUsersInfoData(result);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (info != null) {
							Intent intent = new Intent(
									FamousDetailActivity.this,
									ChatActivity.class);
							intent.putExtra("uid", famous.publisher);
							// The parsed chat info gets this activity's title and description
							// attached before it is handed to ChatActivity.
							info.taskTitle = famous.title;
							info.taskDesc = famous.discription;
							Bundle bundle = new Bundle();
							bundle.putSerializable("chatInfo", info);
							intent.putExtras(bundle);
							LogUtils.logDebug("uid ---> " + famous.publisher);
							startActivity(intent);
							}
						}
						contactView.setClickable(true);
					}
				});
			}
		});

		receiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// 联系方式
				final String contact = contactEdit
						.getText().toString().trim();


				// The checks run in a fixed order: login first, then complaint mode (which skips
				// the phone checks), then an empty contact, then phone format, and only then the
				// confirm dialog.
				if (getUsers(FamousDetailActivity.this) == null) {
					Login();
				} else {
					if(famous.canComplaint) // 投诉
					{
						Intent intent = new Intent(FamousDetailActivity.this,
								DialogActivity.class);
						intent.putExtra("complaints_type",
								"OFFLINEBOOST_COMPLAINT");
						intent.putExtra("relatedId", boostId);
						intent.putExtra("type", "complaints");
						startActivityForResult(intent, 5);
					}else if(TextUtils.isEmpty(contact)) {
						ToastUtils.showMessage(FamousDetailActivity.this, "请填写手机号");
					}else {
						if(!RegexUtils.isValidPhone(contact)){
							ToastUtils.showMessage(FamousDetailActivity.this, "手机号格式不正确");
						}else{

							AlertDialog.Builder builder = new AlertDialog.Builder(FamousDetailActivity.this);
							builder.setTitle(getResources().getString(R.string.dialog_title));
							builder.setMessage("限时任务，请务必在规定时间内完成。");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// A user whose credit is below the activity's required credit
									// is turned away here; a null user skips this check and goes
									// on to submit.
									if (users != null && users.credit < famous.credit){
										ToastUtils.showMessage(FamousDetailActivity.this, "信用度过低，无法参与");
										dialog.dismiss();
									}else {
										submitEnroll();
									}
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}
					}

				}
			}
		});
	}

	// UI更新
	private void updateViews() {
		// Picks the button text and state from the server status; the canComplaint block further
		// down runs later and can override these.
		if (famous.status.equals("OPENED")) { // 立即报名
			contactLayout.setVisibility(View.VISIBLE);
			receiveButton.setEnabled(true);
			receiveButton.setText(getResources().getString(R.string.partIn));
			// A full activity is checked before an expired one, so one that is both full and past
			// its stop time shows "任务已被抢完".
			if (famous.sampleNum == famous.enrollNum) {
				receiveButton.setText("任务已被抢完");
				receiveButton.setEnabled(false);
			} else if (famous.stopTime < TimeUtils.currentMillis()) {
				receiveButton.setText("已结束");
				receiveButton.setEnabled(false);
			}
		} else if (famous.status.equals("INPROGRESS")) {
			contactLayout.setVisibility(View.GONE);
			receiveButton.setEnabled(false);
			updateReceiveCountdown(famous.stopTime, "EXECUTOR");
		} else if (famous.status.equals("FINISHED")) {
			contactLayout.setVisibility(View.GONE);
			receiveButton.setEnabled(false);
			// Here the caller's status replaces a FINISHED server status with CLOSED, and the
			// footer is hidden the same way as for CLOSED.
			if (status.equals("CLOSED")) {
				famous.status = "CLOSED";
				receiveButton.setText(getResources().getString(R.string.closed));
			} else {
				receiveButton.setText(getResources().getString(
						R.string.finishedtask));
			}
			footerView.setVisibility(View.GONE);
		} else if (famous.status.equals("CLOSED")) {
			contactLayout.setVisibility(View.GONE);
			receiveButton.setEnabled(false);
			receiveButton.setText(getResources().getString(R.string.closed));
			footerView.setVisibility(View.GONE);
		}

		questionTitleView.setText(famous.title);

		if (famous.contact != null) { // 手机
			telPhone = famous.contact;
		} else {
			telPhoneView.setClickable(false);
		}

		if (famous.city != null) {// 地区
			cityView.setText("任务地点：" + famous.city);
		} else {// 全国
			cityView.setText("任务地点：" + "全国");
		}
		// The award is divided by 100.0 and shown to two decimal places.
		rewardView.setText("报酬：" + DecimalMath.divideToString(famous.award, 100.0,2) + "元");
		String date = DateUtils.formatDate(longToDate(famous.startTime), true);
		String date2 = DateUtils.formatDate(longToDate(famous.stopTime), true);
		timeView.setText("时间：" + date + " 至 " + date2);
		descView.setText(famous.discription);
		if (famous.content != null) {
			contentLayout.setVisibility(View.VISIBLE);
			// The HTML is wrapped with a style that limits images to the view width and sets the
			// text colour, and the wrapped text is saved back into famous.content.
			famous.content = "<style>img{max-width:100%;height:auto}</style><div style=\"color:#5d5d5d\">"
					+ famous.content
					+ "</div>";
			contentWebView.loadDataWithBaseURL(null, famous.content, "text/html",
					"UTF-8", null);
			contentWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Links that pass the URL check open in an external viewer after every "%20"
					// is removed; any other link reloads the original content. Returning true
					// keeps the WebView from navigating by itself.
					if(RegexUtils.isValidUrl(url)){
						Uri uri = Uri.parse(url.replaceAll("%20", ""));
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						view.loadDataWithBaseURL(null, famous.content, "text/html",
								"UTF-8", null);
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
		} else {
			contentLayout.setVisibility(View.GONE);
		}

		receiveMethodView.setText("任务码接收方式：" + famous.receiveMethod); // 任务码
		if (famous.code != null) {
			codeLayout.setVisibility(View.VISIBLE);
			codeView.setText("任务码：" + famous.code);
		} else {
			codeLayout.setVisibility(View.GONE);
		}
		// Complaint mode turns the button back on and relabels it, whatever the status branches
		// above set.
		if(famous.canComplaint){
			receiveButton.setEnabled(true);
			receiveButton.setText("投 诉");
		}
		try{
			// The map row is hidden when a coordinate is null, parses to 0.0, or cannot be parsed
			// at all.
			if (famous.longitude == null ||
					famous.latitude == null ||
					Double.parseDouble(famous.latitude) ==
							0.0 || Double.parseDouble(famous.longitude) == 0.0) {
				locationLayout.setVisibility(View.GONE);
			}
		}
		catch(NumberFormatException e){
			locationLayout.setVisibility(View.GONE);
		}
	}

	// 提交报名信息
	private void submitEnroll() {
		String url = "/executors/offlineboosts/" + boostId;
		// The trimmed phone number is read again at submit time, so edits made while the dialog
		// was open are the ones sent.
		String contact = contactEdit.getText().toString().trim();
		Map<String, String> params = new HashMap<String, String>();
		params.put("contact", contact);
		postResultData(url, params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int status) {
				if (status == 0x0c8) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// The code comes from the response's "code" field; if that field is
						// missing, JSONException skips all the success handling below.
						famous.code = jsonObject.getString("code");
						((DataApplication)getApplication()).setSdkLoaded(true);
						Intent intent = new Intent();
						intent.putExtra("earnestMoney", famous.earnestMoney);
						intent.putExtra("status", "INPROGRESS");
						// Result code 2 tells the caller the activity is now INPROGRESS and passes
						// the earnest money.
						setResult(2, intent);
						receiveButton.setEnabled(false);
						contactEdit.setEnabled(false);
						receiveButton.setText(getResources().getString(R.string.inprogress));
						DialogUtils.showDialog(FamousDetailActivity.this,
								"恭喜您报名成功，任务码"
										+ famous.code
										+ "。请主动联系发布者，确认任务详情。任务完成后请提交任务码给发布者领取报酬。",
								null);
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && resultCode == 1) { // 投诉成功
			// A complaint the dialog reports as successful shows a notice for 1500 ms; it is
			// dismissed only if the handler's activityRef still returns the activity.
			final SuspensionView waitingView = createWaitingDialogView("投诉成功");
			waitingView.show();
			final CallbackHandler handler = new CallbackHandler(this);
			handler.postDelayed(new Runnable() {
				public void run() {
					FamousDetailActivity activity = (FamousDetailActivity) handler.activityRef.get();
					if(activity != null) {
						waitingView.dismiss();
					}
				};
			}, 1500);

		}
	}
}
