/*
 * Shows one "other" task to an executor. It reads the task id, the caller's status string and a
 * serialized task from the launching intent, renders them, and fetches "/executors/others/{id}"
 * again on each resume while a user is signed in. The receive button opens a one-line enrollment
 * dialog; its text is posted as an enrollment and then sent to the publisher as a notification.
 * The abandon button reuses a second dialog to confirm quitting. Both dialogs share one click
 * handler, which tells them apart by which one is showing, and results return to the caller
 * through setResult codes 2 (enrolled) and 1 (quit).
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
import cn.tm.taskmall.entity.AOther;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.view.MyGridView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.adapter.OnLineSetpsAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class OtherDetailActivity extends BaseMenuDetailActivity implements
		OnClickListener, OnItemClickListener {
	private TextView questionTitleView;
	private TextView rewardView;
	private TextView descView;
	/**
	 * Task id from the intent, used in the fetch path and in the enroll and quit request bodies.
	 */
	private String otherId;
	private MyGridView imageGrid;

	/**
	 * Status string passed by the caller, kept apart from otherData.status; it alone decides the
	 * "ROBBED" and "CLOSED" cases and whether enrollment may start.
	 */
	private String taskStatus;
	/**
	 * Starts as the intent's serialized copy and is replaced by each successful fetch; onResume
	 * reads its status field, so it must be non-null by then.
	 */
	private AOther otherData;
	private LinearLayout tipLayout;
	private TextView tipView;
	private Button abandonButton;

	private LinearLayout imageLayout;
	private View imageLine;
	private OnLineSetpsAdapter stepsAdapter;
	private SuspensionView reportDialog;
	private EditText reportInput;
	private TextView abandonTitleView;
	private TextView abandonCancelView;
	private View abandonLine;
	private TextView abandonEnterView;
	private SuspensionView abandonDialog;
	private TextView abandonContentView;
	/**
	 * Set to true only when the abandon button opens the dialog; the enter handler quits the task
	 * only while it is true, so the same dialog shown as a notice after enrolling just closes.
	 */
	private boolean deleteFlag;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((DataApplication) getApplication()).setSdkLoaded(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no current user, flag stays false and no fetch is made, so the intent's copy stays
		// on screen.
		users = ((DataApplication) this.getApplication()).getCurrentUser();
		if (users != null) {
			flag = true;
		} else {
			flag = false;
		}
		if (flag) {
			if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("请稍候...");
			}

			// The request also carries otherData.status, read from whatever copy is currently
			// held.
			getData("/executors/others/" + otherId, otherData.status,
					new DataBackCallback() {

						@Override
						public void onDataBackListener(String data, int code) {
							if (code == 200) {
								Gson gson = new Gson();
								// If parsing throws, otherData keeps its previous value and
								// updateViews redraws that copy.
								try {
									otherData = gson.fromJson(data,
											AOther.class);
								} catch (JsonSyntaxException e1) {
									e1.printStackTrace();
								}
								if (otherData != null) {
									updateViews();
								}
							}
							// The spinner is dismissed for every reply code, not only 200.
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
		View view = View.inflate(this, R.layout.activity_other_detail, null);
		questionTitleView = (TextView) view.findViewById(R.id.tv_questiontitle);
		rewardView = (TextView) view.findViewById(R.id.tv_reward);
		descView = (TextView) view.findViewById(R.id.tv_desc);
		imageLayout = (LinearLayout) view.findViewById(R.id.ll_img);
		imageGrid = (MyGridView) view.findViewById(R.id.gv_img);
		imageLine = view.findViewById(R.id.img_line);

		tipLayout = (LinearLayout) view.findViewById(R.id.ll_tip);
		tipView = (TextView) view.findViewById(R.id.tv_tip);
		abandonButton = (Button) view.findViewById(R.id.btn_abandon);

		View reportView = View.inflate(this, R.layout.edittext_dialog, null);

		TextView titleText = (TextView) reportView.findViewById(R.id.tv_title);
		titleText.setText("一句话报名");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		reportView.findViewById(R.id.ll_close).setOnClickListener(this);

		reportInput = (EditText) reportView.findViewById(R.id.et_content);

		TextView cancelText = (TextView) reportView
				.findViewById(R.id.tv_cancel);
		cancelText.setText("取消");
		cancelText.setOnClickListener(this);
		TextView enterText = (TextView) reportView.findViewById(R.id.tv_enter);
		enterText.setText("确定");
		enterText.setOnClickListener(this);

		// The report dialog wraps the edittext layout; its tv_cancel, ll_close and tv_enter all
		// route to this activity's onClick.
		if (reportDialog == null) {
			reportDialog = new SuspensionView(this, reportView,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}

		// Title, content and button texts of this dialog are filled in later, either by the
		// abandon button or after a successful enrollment.
		View abandonView = View.inflate(this, R.layout.standupanddown_dialog,
				null);

		abandonTitleView = (TextView) abandonView.findViewById(R.id.tv_title);
		abandonTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		abandonView.findViewById(R.id.ll_close).setOnClickListener(this);

		abandonContentView = (TextView) abandonView
				.findViewById(R.id.tv_content);

		abandonCancelView = (TextView) abandonView
				.findViewById(R.id.tv_cancel);

		abandonLine = abandonView.findViewById(R.id.viewline);

		abandonEnterView = (TextView) abandonView.findViewById(R.id.tv_enter);
		abandonCancelView.setOnClickListener(this);
		abandonEnterView.setOnClickListener(this);

		if (abandonDialog == null) {
			abandonDialog = new SuspensionView(this, abandonView,
					SuspensionView.AnimDirectionType.DOWN2TOP,
					SVProgressHUD.SVProgressHUDMaskType.Black);
		}

		initFooter(view);
		return view;
	}

	@Override
	public void onViewsReady() {
		titleView.setText(getResources().getString(R.string.other));
		Intent intent = getIntent();
		otherId = intent.getStringExtra("otherId");
		taskStatus = intent.getStringExtra("status");
		otherData = (AOther) intent.getSerializableExtra("mAOther");

		users = getUsers(this);

		DataApplication mApp = (DataApplication) this.getApplication();
		// Clears the application's sdkLoaded flag; it is set true again on destroy and after a
		// successful enrollment.
		if (mApp.isSdkLoaded()) {
			mApp.setSdkLoaded(false);
		}
		updateViews();

		abandonButton.setOnClickListener(this);
		imageGrid.setOnItemClickListener(this);
		contactView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stays unclickable until the reply arrives, so repeated taps cannot start more
				// requests; it is re-enabled whatever the code.
				contactView.setClickable(false);
				getNotifications(otherData.publisher, new DataBackCallback() {

					@Override
					public void onDataBackListener(String data, int code) {

						if (code == 200) {
							// The chat opens only when the reply parses; the publisher id goes as
							// "uid" and the task title and description ride along in the chat
							// info.
							ChatUsersInfo info = parseChatUsersInfoData(data);
							if (info != null) {
							Intent intent = new Intent(OtherDetailActivity.this,
									ChatActivity.class);
							intent.putExtra("uid", otherData.publisher);
							info.taskTitle = otherData.title;
							info.taskDesc = otherData.description;
							Bundle bundle = new Bundle();
							bundle.putSerializable("chatInfo", info);
							intent.putExtras(bundle);
							LogUtils.logDebug("uid ---> "+otherData.publisher);
							startActivity(intent);
							}
						}
						contactView.setClickable(true);
					}
				});
			}
		});

		receiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users who are not signed in are sent to login; otherwise the dialog opens only
				// when the caller's status, not the fetched one, is "OPENED".
				if (getUsers(OtherDetailActivity.this) == null) {
					Login();
				} else {
					// 参加任务
					if (taskStatus.equals("OPENED") && users != null) {
						if (reportDialog != null && !reportDialog.isShowing()) {
							reportInput.setText("");
							reportDialog.show();
						}
					}
				}
			}
		});
	}

	/**
	 * Hides the abandon button first; only the INPROGRESS branch for the assigned executor shows
	 * it again.
	 */
	private void updateViews() {
		abandonButton.setVisibility(View.GONE);
		if (otherData.status.equals("OPENED")) {
			// Enrolling is allowed when there is no user id, no executor contact, or the user is
			// the executor, unless the caller said "ROBBED". Example: user "u1", contact set,
			// executor "u2" gives a disabled "被接单" button.
			if ((users == null
					|| TextUtils.isEmpty(users.id) || TextUtils
						.isEmpty(otherData.econtact)
					|| users.id.equals(otherData.executor))
					&& !"ROBBED".equals(taskStatus)) {
				receiveButton.setEnabled(true);
				receiveButton.setText(getResources().getString(R.string.partIn));
			} else {
				receiveButton.setEnabled(false);
				receiveButton.setText("被接单");
			}

			tipView.setText("小贴士：点击【参加任务】按钮报名，被发布者选中后方可执行任务。选择结果会通过站内信发放，请耐心等待。");
		} else if (otherData.status.equals("INPROGRESS")) {
			receiveButton.setEnabled(false);

			if (users != null && !TextUtils.isEmpty(users.id)
					&& users.id.equals(otherData.executor)) {
				receiveButton.setText("已接单");
				tipView.setText("若因个人原因无法完成任务，建议选择放弃任务，让其他用户接单，若因未完成任务而被发布者投诉会被降低信用度。");
				abandonButton.setVisibility(View.VISIBLE);
				// Call for the assigned executor; the receive button reads "已接单" and the tip
				// explains abandoning.
				DecimalMath.format2(DecimalMath.divide2(
						otherData.earnestMoney, 100.0,2));
			} else {
				tipView.setText("小贴士：点击【参加任务】按钮报名，被发布者选中后方可执行任务。选择结果会通过站内信发放，请耐心等待。");
				receiveButton.setText("已报名");
			}

		} else if (otherData.status.equals("FINISHED")) {
			receiveButton.setEnabled(false);
			// A caller status of "CLOSED" overrides a fetched "FINISHED", and the local copy is
			// rewritten to match.
			if (taskStatus.equals("CLOSED")) {
				otherData.status = "CLOSED";
				receiveButton
						.setText(getResources().getString(R.string.closed));
			} else {
				receiveButton.setText(getResources().getString(
						R.string.finishedtask));
			}

			footerView.setVisibility(View.GONE);
			tipLayout.setVisibility(View.GONE);
		} else if (otherData.status.equals("CLOSED")) {
			receiveButton.setEnabled(false);
			receiveButton.setText(getResources().getString(R.string.closed));
			footerView.setVisibility(View.GONE);
			tipLayout.setVisibility(View.GONE);
		}
		questionTitleView.setText(otherData.title);
		// telPhone is only assigned when a publisher contact exists; otherwise the phone view is
		// made unclickable.
		if (otherData.pcontact != null) {
			telPhone = otherData.pcontact;
		}else {
			telPhoneView.setClickable(false);
		}
		// The award is divided by 100 to two places before the 元 unit, so 1250 shows as 12.50.
		rewardView.setText("报酬：" + DecimalMath.divideToString(otherData.award,100.0,2) + "元");
		descView.setText(otherData.description);
		if (otherData.pics != null && otherData.pics.length > 0) {
			imageLayout.setVisibility(View.VISIBLE);
			imageLine.setVisibility(View.VISIBLE);
			// The adapter is built once with the first pics array; later calls only notify it.
			if (stepsAdapter == null) {
				stepsAdapter = new OnLineSetpsAdapter(this, otherData.pics,"OK");
				imageGrid.setAdapter(stepsAdapter);
			} else {
				stepsAdapter.notifyDataSetChanged();
			}
		}else {
			imageLayout.setVisibility(View.GONE);
			imageLine.setVisibility(View.GONE);
		}
	}

	private void submitEnroll(final String description) {

		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("otherId", otherId);
		params.put("description", description);

		postResultData("/executors/others/enrolls", params,
				new DataBackCallback() {

					@Override
					public void onDataBackListener(String data, int code) {
						if (mSVProgressHUD != null
								&& mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismissImmediately();
						}
						// Only 204 counts as success: result 2 carries earnestMoney and
						// "INPROGRESS", and the abandon dialog is reused as a single-button
						// notice.
						if (code == 204) {
							DataApplication mApp = (DataApplication) OtherDetailActivity.this
									.getApplication();
							mApp.setSdkLoaded(true);
							Intent intent = new Intent();
							intent.putExtra("earnestMoney",
									otherData.earnestMoney);
							intent.putExtra("status",
									"INPROGRESS");
							setResult(2, intent);
							abandonContentView.setText("若未被发布者选中，请不要提前完成任务哦！");
							abandonTitleView.setText("提示");
							abandonCancelView.setVisibility(View.GONE);
							abandonLine.setVisibility(View.GONE);
							abandonEnterView.setText("朕知道了");

							if (abandonDialog != null
									&& !abandonDialog.isShowing()) {
								abandonDialog.show();
							}
							receiveButton.setEnabled(false);
							receiveButton.setText("已报名");
							notifyPublisher(description);
						}

					}
				});
	}

	/**
	 * The reply is ignored.
	 */
	private void notifyPublisher(String content) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("toUid", otherData.publisher);
		params.put("content", content);

		postResultData("/notifications", params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int code) {

			}
		});
	}

	private void quitTask() {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("otherId", otherId);

		putResultData("/executors/others/quits", params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String data, int code) {
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismissImmediately();
				}
				// Both 204 and 200 count as success; result 1 reports deleteFlag to the caller.
				if (code == 204 || code == 200) {
					Intent intent = new Intent();
					intent.putExtra("delete", deleteFlag);
					setResult(1, intent);
					createWaitingView("操作成功");
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_abandon:
			abandonTitleView.setText("放弃任务");
			abandonCancelView.setVisibility(View.VISIBLE);
			abandonCancelView.setText("不放弃");
			abandonLine.setVisibility(View.VISIBLE);
			abandonEnterView.setText("放弃任务");
			abandonContentView.setText("确认放弃这次任务吗？主动放弃任务不会影响信用度。");
			if (abandonDialog != null && !abandonDialog.isShowing()) {
				deleteFlag = true;
				abandonDialog.show();
			}
			break;
		// Both dialogs use these ids, so whichever one is showing gets closed.
		case R.id.tv_cancel:
		case R.id.ll_close:
			if (reportDialog != null && reportDialog.isShowing()) {
				reportDialog.dismiss();
			}
			if (abandonDialog != null && abandonDialog.isShowing()) {
				abandonDialog.dismiss();
			}
			break;
		case R.id.tv_enter:
			if (reportDialog != null && reportDialog.isShowing()) {
				String desc = reportInput.getText().toString();
				String systemNewLine = System.getProperty("line.separator");
				// Empty text, or text with a backslash, double quote or apostrophe, shows a toast
				// and breaks out with the dialog still open.
				if (TextUtils.isEmpty(desc)) {
					ToastUtils.showMessage(this, "描述不能为空");
					break;
				} else if (desc.contains("\\")
						|| desc.contains("\"")
						|| desc.contains("'")) {
					ToastUtils.showMessage(this, "描述中不能包含\" ' \\ 符号");
					break;
				} else {
					// The platform line separator is used as a regex, and each match becomes a
					// literal backslash followed by n, so two lines reach the server as one.
					submitEnroll(desc.replaceAll(systemNewLine, "\\\\n"));
					reportDialog.dismiss();
				}

			}
			// Reached after the report branch too; since only one dialog shows at a time, this
			// handles only the abandon or notice case.
			if (abandonDialog != null && abandonDialog.isShowing()) {
				if (deleteFlag) {
					quitTask();
				}
				abandonDialog.dismiss();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes all pictures and the tapped index, so the zoom view can start at that picture.
		Intent intent = new Intent(this, ZoomActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("uri", otherData.pics);
		intent.putExtra("position", position);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
