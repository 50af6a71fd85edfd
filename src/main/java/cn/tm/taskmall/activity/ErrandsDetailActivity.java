/*
 * Shows one errand to a would-be executor and lets them enroll, abandon it, contact the publisher,
 * open the start or stop point on a map, or enlarge its pictures. onViewsReady takes the errand
 * id, a launch status and an errand snapshot from the intent and draws them through refreshView.
 * When a user is logged in, onResume fetches the errand again from the server and redraws it.
 * Enrolling posts a one-line description, then notifies the publisher and shows a notice.
 * Abandoning asks for confirmation in the same confirm sheet and then calls the quit endpoint. The
 * caller gets result code 2 after an enrollment and 1 after a quit.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AErrands;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * 跑腿详情界面
 */
public class ErrandsDetailActivity extends BaseMenuDetailActivity implements
		OnClickListener, OnItemClickListener {

	private TextView startLocationText;
	private TextView startLocationMapText;
	private TextView endLocationText;
	private TextView endLocationMapText;
	private TextView rewardText;
	private TextView descText;
	/**
	 * Server id of the errand; the fetch, enroll and quit requests all key on it.
	 */
	private String errandId;
	/**
	 * Status handed in by the launching screen, kept apart from errand.status: "OPENED" lets the
	 * receive button open enrollment, "ROBBED" disables joining, and "CLOSED" relabels a finished
	 * errand as closed.
	 */
	private String status;
	/**
	 * Starts as the intent snapshot and is replaced by each successfully parsed fetch in onResume;
	 * all handlers read whichever object is current.
	 */
	private AErrands errand;
	private LinearLayout startMapLayout;
	private LinearLayout stopMapLayout;
	private EditText inputEdit;
	private SuspensionView inputDialog;
	private LinearLayout picsLayout;
	private TextView titleText;
	private MyGridView picsGrid;
	private View picsLine;
	private OnLineSetpsAdapter stepsAdapter;
	/**
	 * One sheet plays two roles, the single-button notice after enrollment and the two-button
	 * abandon prompt, so its texts and button visibility are rewritten before each show.
	 */
	private SuspensionView confirmDialog;
	private TextView tipContentText;
	private TextView tipText;
	private Button abandonButton;
	private LinearLayout tipLayout;
	private TextView dialogTitle;
	private View dialogLine;
	private TextView dialogEnterText;
	private TextView dialogCancelText;
	/**
	 * Set when the abandon prompt opens and never cleared here; the confirm sheet's enter button
	 * quits the errand only while it is true, and it is returned to the caller as the "delete"
	 * extra.
	 */
	private boolean abandoned;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((DataApplication) getApplication()).setSdkLoaded(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		users = ((DataApplication) ErrandsDetailActivity.this.getApplication())
				.getCurrentUser();
		if (users != null) {
			flag = true;
		} else {
			flag = false;
		}
		// The flag is true exactly when a current user exists, so anonymous visitors keep the
		// intent snapshot and get no refetch.
		if (flag) {
			if (null != mSVProgressHUD && !mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("请稍候...");
			}
			// errand.status is read here, so errand must already hold the snapshot assigned in
			// onViewsReady.
			getData(
					"/executors/errands/" + errandId,
					errand.status,
					new DataBackCallback() {

						@Override
						public void onDataBackListener(String value, int respCode) {
							if (respCode == 200) {
								Gson gson = new Gson();
								// On malformed JSON the exception is swallowed and errand keeps
								// its previous value; a null parse result leaves errand null, and
								// the check below then skips the redraw.
								try {
									errand = gson.fromJson(value,
											AErrands.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
								if (ErrandsDetailActivity.this.errand != null) {
									refreshView();
								}
							}
							// The HUD is dismissed for every response code, so a failed fetch
							// still clears the spinner.
							if (null != mSVProgressHUD
									&& mSVProgressHUD.isShowing()) {
								mSVProgressHUD.dismiss();
							}
						}

					});
		}
	}

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_errands_detail, null);
		titleText = (TextView) view.findViewById(R.id.tv_questiontitle);
		startLocationText = (TextView) view
				.findViewById(R.id.tv_startLocation);
		startLocationMapText = (TextView) view
				.findViewById(R.id.tv_startLocationmap);
		endLocationText = (TextView) view
				.findViewById(R.id.tv_endLocation);
		endLocationMapText = (TextView) view
				.findViewById(R.id.tv_endLoactionmap);
		rewardText = (TextView) view.findViewById(R.id.tv_reward);
		descText = (TextView) view.findViewById(R.id.tv_desc);
		startMapLayout = (LinearLayout) view
				.findViewById(R.id.ll_startMap);
		stopMapLayout = (LinearLayout) view
				.findViewById(R.id.ll_stopMap);
		picsLayout = (LinearLayout) view.findViewById(R.id.ll_img);
		picsGrid = (MyGridView) view.findViewById(R.id.gv_img);
		picsLine = view.findViewById(R.id.img_line);
		tipLayout = (LinearLayout) view.findViewById(R.id.ll_tip);
		tipText = (TextView) view.findViewById(R.id.tv_tip);
		abandonButton = (Button) view.findViewById(R.id.btn_abandon);
		// Both sheets use the ids tv_cancel, tv_enter and ll_close, so onClick handles them
		// through shared cases and tells them apart by which sheet is showing.
		View dialog = View.inflate(this, R.layout.edittext_dialog, null);
		TextView inputTitle = (TextView) dialog
				.findViewById(R.id.tv_title);
		inputTitle.setText("一句话报名");
		inputTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		dialog.findViewById(R.id.ll_close).setOnClickListener(this);
		inputEdit = (EditText) dialog
				.findViewById(R.id.et_content);
		TextView dialogCancelButton = (TextView) dialog
				.findViewById(R.id.tv_cancel);
		dialogCancelButton.setText("取消");
		dialogCancelButton.setOnClickListener(this);
		TextView dialogEnterButton = (TextView) dialog.findViewById(R.id.tv_enter);
		dialogEnterButton.setText("确定");
		dialogEnterButton.setOnClickListener(this);
		// Each sheet is built only if not yet present.
		if (inputDialog == null) {
			inputDialog = new SuspensionView(this, dialog,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		View confirmView = View.inflate(this, R.layout.standupanddown_dialog, null);
		dialogTitle = (TextView) confirmView.findViewById(R.id.tv_title);
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		confirmView.findViewById(R.id.ll_close).setOnClickListener(this);
		tipContentText = (TextView) confirmView
				.findViewById(R.id.tv_content);
		dialogCancelText = (TextView) confirmView.findViewById(R.id.tv_cancel);
		dialogLine = confirmView.findViewById(R.id.viewline);
		dialogEnterText = (TextView) confirmView.findViewById(R.id.tv_enter);
		dialogCancelText.setOnClickListener(this);
		dialogEnterText.setOnClickListener(this);
		if (confirmDialog == null) {
			confirmDialog = new SuspensionView(this, confirmView,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		initFooter(view);
		return view;
	}

	@Override
	public void onViewsReady() {
		titleView.setText(getResources().getString(R.string.errands));
		Intent intent = getIntent();
		errandId = intent.getStringExtra("errandId");
		status = intent.getStringExtra("status");
		// The snapshot lets the page render before any network reply arrives.
		errand = (AErrands) intent.getSerializableExtra("mAErrands");
		DataApplication application = (DataApplication) getApplication();
		users = getUsers(this);
		// Cleared on entry; onDestroy and a successful enrollment set it again.
		if (application.isSdkLoaded()) {
			application.setSdkLoaded(false);
		}
		refreshView();
		abandonButton.setOnClickListener(this);
		picsGrid.setOnItemClickListener(this);
		receiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Login is checked again at tap time; the enrollment sheet opens only for an
				// "OPENED" launch status, with its text emptied first.
				if (getUsers(ErrandsDetailActivity.this) == null) {
					Login();
				} else {
					if (status.equals("OPENED") && users != null
							&& inputDialog != null
							&& !inputDialog.isShowing()) {
						inputEdit.setText("");
						inputDialog.show();
					}
				}
			}
		});
		startLocationMapText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ErrandsDetailActivity.this, BasicMapActivity.class);
				// Coordinates are forwarded unchanged as strings; refreshView hides this link when
				// they are missing, zero or unparsable.
				LogUtils.logError("LocationUtils", errand.startLongitude);
				LogUtils.logError("LocationUtils", errand.startLatitude);
				intent.putExtra("longitude", errand.startLongitude);
				intent.putExtra("latitude", errand.startLatitude);
				startActivity(intent);
			}
		});

		endLocationMapText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ErrandsDetailActivity.this, BasicMapActivity.class);
				intent.putExtra("longitude", errand.stopLongitude);
				intent.putExtra("latitude", errand.stopLatitude);
				startActivity(intent);
			}
		});
		
		contactView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled until the lookup answers so repeated taps send no extra requests; it is
				// re-enabled for every response code, even when parsing yields nothing.
				contactView.setClickable(false);
				getNotifications(errand.publisher, new DataBackCallback() {
					@Override
					public void onDataBackListener(String value, int respCode) {
						if (respCode == 200) {
							ChatUsersInfo userInfo = parseChatUsersInfoData(value);
							if (userInfo != null) {
							Intent intent = new Intent(ErrandsDetailActivity.this, ChatActivity.class);
							intent.putExtra("uid", errand.publisher);
							// The chat screen receives the task title and description alongside
							// the publisher's chat info.
							userInfo.taskTitle = errand.title;
							userInfo.taskDesc = errand.description;
							Bundle bundle = new Bundle();
							bundle.putSerializable("chatInfo", userInfo);
							intent.putExtras(bundle);
							LogUtils.logDebug("uid ---> " + errand.publisher);
							startActivity(intent);
							}
						}
						contactView.setClickable(true);
					}
				});
			}
		});
	}

	private void refreshView() {

		// Hidden first so that only the INPROGRESS branch for the assigned executor can show it.
		abandonButton.setVisibility(View.GONE);
		if ("OPENED".equals(errand.status)) {
			// Example: a logged-in user with a non-empty id, a non-empty econtact and no match
			// with executor takes the else branch and sees a disabled "被接单"; an anonymous visitor
			// gets the enabled join button unless the launch status is "ROBBED".
			if ((users == null
					|| TextUtils.isEmpty(users.id) || TextUtils.isEmpty(errand.econtact)
					|| users.id.equals(errand.executor))
					&& !"ROBBED".equals(status)) {
				receiveButton.setEnabled(true);
				receiveButton.setText(getResources()
						.getString(R.string.partIn));
			} else {
				receiveButton.setEnabled(false);
				receiveButton.setText("被接单");
			}
			tipText.setText("小贴士：点击【参加任务】按钮报名，被发布者选中后方可执行任务。选择结果会通过站内信发放，请耐心等待。");
		} else if ("INPROGRESS".equals(errand.status)) {
			receiveButton.setEnabled(false);
			// Only the executor, matched by user id, gets the abandon button and the warning about
			// credit.
			if (users != null
					&& !TextUtils.isEmpty(users.id)
					&& users.id.equals(errand.executor)) {
				// 是否是接单执行人
				receiveButton.setText("已接单");
				tipText.setText("若因个人原因无法完成任务，建议选择放弃任务，让其他用户接单，若因未完成任务而被发布者投诉会被降低信用度。");
				abandonButton.setVisibility(View.VISIBLE);
				DecimalMath.format2(
						DecimalMath.divide2(errand.earnestMoney, 100.0, 2));
			} else {
				// Other users see "被接单" once an executor is set, otherwise "已报名".
				if (!TextUtils.isEmpty(errand.executor)) {
					receiveButton.setText("被接单");
					tipText.setText("小贴士：点击【参加任务】按钮报名，被发布者选中后方可执行任务。选择结果会通过站内信发放，请耐心等待。");
				} else {
					tipText.setText("小贴士：点击【参加任务】按钮报名，被发布者选中后方可执行任务。选择结果会通过站内信发放，请耐心等待。");
					receiveButton.setText("已报名");
				}
			}
		} else if ("FINISHED".equals(errand.status)) {
			receiveButton.setEnabled(false);
			// For a FINISHED errand launched as "CLOSED", errand.status itself is rewritten, so
			// later reads of this object see CLOSED.
			if (status.equals("CLOSED")) {
				errand.status = "CLOSED";
				receiveButton.setText(getResources().getString(R.string.closed));
			} else {
				receiveButton.setText(getResources().getString(R.string.finishedtask));
			}
			// Finished and closed errands hide the footer and tips; any status outside these four
			// branches leaves the button as it was.
			footerView.setVisibility(View.GONE);
			tipLayout.setVisibility(View.GONE);
		} else if ("CLOSED".equals(errand.status)) {
			receiveButton.setEnabled(false);
			receiveButton.setText(getResources().getString(R.string.closed));
			footerView.setVisibility(View.GONE);
			tipLayout.setVisibility(View.GONE);
		}
		try {
			// Example: "0" parses to 0.0 and hides the link, "abc" throws and hides it, "31.2"
			// keeps it; these layouts are only ever hidden here, never shown again.
			if (errand.startLatitude == null || errand.startLongitude == null
					|| Double.parseDouble(errand.startLatitude) == 0.0
					|| Double.parseDouble(errand.startLongitude) == 0.0) {
				startMapLayout.setVisibility(View.GONE);
			}
		} catch (NumberFormatException e) {
			startMapLayout.setVisibility(View.GONE);
		}
		try {
			if (errand.stopLatitude == null || errand.stopLongitude == null
					|| Double.parseDouble(errand.stopLatitude) == 0.0
					|| Double.parseDouble(errand.stopLongitude) == 0.0) {
				stopMapLayout.setVisibility(View.GONE);
			}			
		} catch (NumberFormatException e) {
			stopMapLayout.setVisibility(View.GONE);
		}
		
		// Without a publisher contact the phone view stops responding and telPhone keeps whatever
		// value it had.
		if (errand.pcontact != null)
			telPhone = errand.pcontact;
		else{
			telPhoneView.setClickable(false);
		}
		titleText.setText(errand.title);
		// The award is held in hundredths and divided by 100 to two decimals, so 1250 gives 12.5.
		rewardText.setText("报酬："
				+ DecimalMath.divideToString(errand.award, 100.0, 2) + "元");
		descText.setText(errand.description);
		// A missing city is shown as nationwide.
		if (errand.startCity != null) {
			startLocationText.setText("起始地：" + errand.startCity);
		} else {
			startLocationText.setText("起始地：全国");
		}
		if (errand.stopCity != null) {
			endLocationText.setText("目的地：" + errand.stopCity);
		} else {
			endLocationText.setText("目的地：全国");
		}
		if (errand.pics != null && errand.pics.length > 0) {
			picsLayout.setVisibility(View.VISIBLE);
			picsLine.setVisibility(View.VISIBLE);
			// The adapter is built once, bound to the pictures array of that refresh; later
			// refreshes only notify it.
			if (stepsAdapter == null) {
				stepsAdapter = new OnLineSetpsAdapter(this, errand.pics, "OK");
				picsGrid.setAdapter(stepsAdapter);
			} else {
				stepsAdapter.notifyDataSetChanged();
			}
		} else {
			picsLayout.setVisibility(View.GONE);
			picsLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the enrollment and, on success, reports it to the caller, shows a notice and alerts
	 * the publisher.
	 */
	private void applyForErrand(final String description) {
		if (null != mSVProgressHUD && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("errandId", errandId);
		map.put("description", description);
		postResultData("/executors/errands/enrolls", map,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String value, int respCode) {
						if (null != mSVProgressHUD
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismissImmediately();
						}
						// Only 204 counts as success; any other code leaves the button and sheets
						// unchanged and shows nothing.
						if (respCode == 204) {
							((DataApplication) getApplication()).setSdkLoaded(true);
							Intent intent = new Intent();
							// Result code 2 tells the caller the errand is now INPROGRESS for this
							// user, along with its earnest money.
							intent.putExtra("earnestMoney", errand.earnestMoney);
							intent.putExtra("status", "INPROGRESS");
							ErrandsDetailActivity.this.setResult(2, intent);
							tipContentText.setText("若未被发布者选中，请不要提前完成任务哦！");
							dialogTitle.setText("提示");
							// Cancel and its divider are hidden so the sheet acts as a one-button
							// notice.
							dialogCancelText.setVisibility(View.GONE);
							dialogLine.setVisibility(View.GONE);
							dialogEnterText.setText("朕知道了");
							if (confirmDialog != null && !confirmDialog.isShowing()) {
								confirmDialog.show();
							}
							receiveButton.setEnabled(false);
							receiveButton.setText("已报名");
							// The publisher receives the same escaped description that was
							// enrolled.
							notifyPublisher(description);
						}
					}
				});
	}

	/**
	 * 发送站内信通知发布者
	 * @param content 通知内容
	 */
	private void notifyPublisher(String content) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("toUid", errand.publisher);
		map.put("content", content);
		// The response is ignored; a failed notification does not undo the enrollment.
		postResultData("/notifications", map, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String value, int respCode) {
			}
		});
	}
	/**
	 * 退单
	 */
	private void quitErrand() {
		// Sends the quit request; only reached from the abandon prompt, so abandoned is true here.
		if (null != mSVProgressHUD && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("errandId", errandId);
		putResultData("/executors/errands/quits", map, new DataBackCallback() {
			
			@Override
			public void onDataBackListener(String value, int respCode) {
				if (null != mSVProgressHUD && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismissImmediately();
				}
				// Both 204 and 200 count as success; result code 1 carries the abandoned flag as
				// "delete".
				if (respCode == 204 || respCode == 200) {
					Intent intent = new Intent();
					intent.putExtra("delete", abandoned);
					ErrandsDetailActivity.this.setResult(1, intent);
					createWaitingView("操作成功");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The shared sheet is switched to the two-button abandon prompt; abandoned is set only if
		// the sheet actually opens.
		case R.id.btn_abandon:
			dialogTitle.setText("放弃任务");
			dialogCancelText.setVisibility(View.VISIBLE);
			dialogCancelText.setText("不放弃");
			dialogLine.setVisibility(View.VISIBLE);
			dialogEnterText.setText("放弃任务");
			tipContentText.setText("确认放弃这次任务吗？主动放弃任务不会影响信用度。");
			if (confirmDialog != null && !confirmDialog.isShowing()) {
				abandoned = true;
				confirmDialog.show();
			}
			break;
		case R.id.tv_cancel:
		case R.id.ll_close:
			// Cancel or close dismisses whichever sheet is showing; abandoned is left as it is.
			if (inputDialog != null && inputDialog.isShowing()) {
				inputDialog.dismiss();
			}
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}
			break;
		case R.id.tv_enter:
			// The input sheet's enter validates the description before anything is sent.
			if (inputDialog != null && inputDialog.isShowing()) {
				String inputContent = inputEdit.getText().toString();
				String line = System.getProperty("line.separator");
				if (TextUtils.isEmpty(inputContent)) {
					ToastUtils.showMessage(this, "描述不能为空");
					break;
				} else if (inputContent.contains("\\") || inputContent.contains("\"") || inputContent.contains("'")) {
					ToastUtils.showMessage(this, "描述中不能包含\" ' \\ 符号");
					break;
				} else {
					// Each line separator is replaced by a backslash followed by n, so typed lines
					// "a" and "b" are sent as the four characters a\nb; the separator is used as a
					// regex.
					applyForErrand(inputContent.replaceAll(line, "\\\\n"));
					inputDialog.dismiss();
				}
			}
			// applyForErrand shows its notice only after the server replies, so this branch does
			// not fire in the same tap as an enrollment.
			if (confirmDialog != null && confirmDialog.isShowing()) {
				if (abandoned) {
					quitErrand();
				}
				confirmDialog.dismiss();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The zoom screen receives the full pictures array plus the tapped position to start from.
		Intent intent = new Intent(this, ZoomActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("uri", this.errand.pics);
		intent.putExtra("position", position);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
