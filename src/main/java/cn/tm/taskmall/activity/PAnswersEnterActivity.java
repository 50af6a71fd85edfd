/*
 * Lets a publisher review the answers to one asking, choose which to adopt and pick who may view
 * them (public, paid or private), then posts that choice to the server. The answer list and asking
 * id come in through the intent, and the adapter reports each checkbox change back so the confirm
 * button shows a running count. A 204 reply opens DialogActivity with request code 3. Its result
 * is read in onActivityResult, which hides the footer buttons and, once the status is FINISHED,
 * makes the menu button also close any PAnswersActivity. Leaving by the left button, the menu
 * button or the back key sets result code 2 with the answers marked "NO".
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APUsersAnswers;
import cn.tm.taskmall.view.ListViewToScrollView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.adapter.AnswersAdapter;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PAnswersEnterActivity extends BaseMenuDetailActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListViewToScrollView listView;
	private List<APUsersAnswers> answers;
	private AnswersAdapter adapter;
	private RadioButton rbPublic;
	private RadioButton rbPay;
	private RadioButton rbPrivate;
	private TextView tvDesc;
	private Button btnLeft;
	private Button btnRight;
	/**
	 * Number of checked answers shown on the confirm button; it starts at the full list size and
	 * moves by one on each adapter check change, so with 3 answers and one unchecked it reads 2.
	 */
	private int selectedCount;
	private String askingId;
	/**
	 * Visibility picked by the radio buttons, one of PUBLIC, PAY or PRIVATE, and sent as showType
	 * on submit; it stays PUBLIC unless the user picks another.
	 */
	private String showType;
	private LinearLayout footerLayout;
	/**
	 * Null until the dialog opened after a successful submit returns a status; read by the menu
	 * button.
	 */
	private String status;
	private ImageView instructionsIcon;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_panswers_enter, null);
		listView = (ListViewToScrollView) view.findViewById(R.id.lv_detail);
		rbPublic = (RadioButton) view.findViewById(R.id.rb_public);
		rbPay = (RadioButton) view.findViewById(R.id.rb_pay);
		rbPrivate = (RadioButton) view.findViewById(R.id.rb_private);
		tvDesc = (TextView) view.findViewById(R.id.tv_desc);
		btnLeft = (Button) view.findViewById(R.id.btn_answers_detail_left);
		btnRight = (Button) view.findViewById(R.id.btn_answers_detail_right);
		footerLayout = (LinearLayout) view.findViewById(R.id.ll_footer_btn);
		instructionsIcon = (ImageView) view.findViewById(R.id.iv_instructions);
		mSVProgressHUD = new SVProgressHUD(this);
		return view;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		titleView.setText(getResources().getString(R.string.answers));

		Intent intent = getIntent();
		// The intent must carry a non-null answer list under this key, since its size is read
		// below without a check.
		answers = (List<APUsersAnswers>) intent.getSerializableExtra("APUsersAnswers");
		askingId = intent.getStringExtra("askingId");
		if (adapter == null) {
			adapter = new AnswersAdapter(this, answers, null, null , askingId);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		rbPublic.setChecked(true);
		tvDesc.setText("所有用户可免费查看，发布者可获得10猫豆奖励");
		showType = "PUBLIC";
		// Every answer counts as selected at the start, and the adapter callback then raises or
		// lowers this count.
		selectedCount = answers.size();

		rbPublic.setOnClickListener(this);
		rbPay.setOnClickListener(this);
		rbPrivate.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		instructionsIcon.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		adapter.setOnItemClickLitener(new AnswersAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(boolean isCheck) {
				if (isCheck) {
					selectedCount++;
				} else {
					selectedCount--;
				}
				btnRight.setText("确认回答(" + selectedCount + ")");
			}
		});
		btnRight.setText("确认回答(" + selectedCount + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_answers_detail_left:
			returnSelectedAnswers();
			finish(this);
			break;
		case R.id.btn_answers_detail_right:
			if (selectedCount == 0) {
				ToastUtils.showMessage(this, "请至少选择一个满意回答");
			} else {
				submitAdoption();
			}
			break;
		case R.id.btn_menu:
			// Once the asking is FINISHED, every PAnswersActivity still in the activity stack is
			// closed too, so leaving here does not return to it.
			if (status != null && status.equals("FINISHED")) {
				List<Activity> activities = ActivityStack.getInstance().activities;
				for (Activity activity : activities) {
					if (activity instanceof PAnswersActivity) {
						((PAnswersActivity) activity).finish((PAnswersActivity) activity);
					}
				}
			}

			returnSelectedAnswers();
			finish(this);
			break;
		case R.id.iv_instructions:
			Intent intent = new Intent(this, InnerHTMLActivity.class);
			intent.putExtra("title", getResources().getString(R.string.publisher_answers_instructions_tip));
			intent.putExtra("url", "https://wapdev.example-app.example/#/app_asking_handbook");
			startActivity(intent);
			break;
		case R.id.rb_public:
			showType = "PUBLIC";
			tvDesc.setText("所有用户可免费查看，发布者可获得10猫豆奖励");
			break;
		case R.id.rb_pay:
			tvDesc.setText("其他用户需付费查看回答，费用由平台、提问者和回答者分成");
			showType = "PAY";
			break;
		case R.id.rb_private:
			tvDesc.setText("仅对问题的提问者和回答者可见");
			showType = "PRIVATE";
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before super handles the key, so it is already in place when the
			// back key closes the activity.
			returnSelectedAnswers();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Gathers the answers whose satisfied field is "NO" and hands them back under the same extra
	 * key with result code 2; it runs before each exit by the left button, the menu button or the
	 * back key.
	 */
	private void returnSelectedAnswers() {
		List<APUsersAnswers> selectedAnswers = new ArrayList<APUsersAnswers>();
		for (int i = 0; i < answers.size(); i++) {
			String tag = answers.get(i).satisfied;
			if ("NO".equals(tag)) {
				selectedAnswers.add(answers.get(i));
			}
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("APUsersAnswers", (Serializable) selectedAnswers);
		intent.putExtras(bundle);
		setResult(2, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 任务已结束时隐藏底部按钮
		if (requestCode == 3 && resultCode == 3) {
			// Request 3 is the dialog started after a 204 reply to submitAdoption; data is read
			// without a null check.
			status = data.getStringExtra("status");
			if ("FINISHED".equals(status)) {
				footerLayout.setVisibility(View.GONE);
			}
		}
	}

	// 确认回答
	private void submitAdoption() {
		mSVProgressHUD.showWithStatus("请稍候...");
		String url = "/publishers/askings/" + askingId + "/adopted";
		String token = getToken();
		Map<String, String> parmas = new HashMap<String, String>();
		// A uid is taken from every answer still checked (satisfied is not "NO") and sent as a
		// JSON array string, such as ["a","b"].
		List<String> uids = new ArrayList<String>();
		for (int i = 0; i < answers.size(); i++) {
			if (!"NO".equals(answers.get(i).satisfied)) {
				uids.add(answers.get(i).uid);
			}
		}
		parmas.put("uids", new Gson().toJson(uids));
		parmas.put("showType", showType);
		HttpRequester.ResultCallback callback = new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result, int statusCode) {
				// 204 means the adoption was stored; the dialog is started for result with request
				// code 3, which onActivityResult matches.
				if (statusCode == 204) {
					// 跳到对话框页面
					Intent intent = new Intent(PAnswersEnterActivity.this, DialogActivity.class);
					intent.putExtra("type", "ASKING");
					intent.putExtra("dialogType", "FINISHED");
					startActivityForResult(intent, 3);
				} else if (statusCode == 403) {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						// Code 2 means login is needed. A successful login stores the new token
						// and retries the whole submission. The progress view is dismissed before
						// login, and the retry shows it again.
						if (code == 2) {
							mSVProgressHUD.dismiss();
							// 跳登陆页面
							LoginHelper.login(PAnswersEnterActivity.this, false, null, null,
									new LoginHelper.LoginListener() {
										@Override
										public void onLoginListener(String token, int code) {
											if (code == 200) {
												// 同步access_token
												setToken(token);
												submitAdoption();
											}
										}
									});
							// Returning here leaves the outcome to the login listener; a login
							// that ends with any code but 200 leaves the submission unsent.
							return;
						} else if (code == 3) {
							String msg = json.getString("msg");
							ToastUtils.showMessage(PAnswersEnterActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(PAnswersEnterActivity.this, getResources().getString(R.string.dialog_error));
					}
				} else if (statusCode == 500) {
					ToastUtils.showMessage(PAnswersEnterActivity.this, getResources().getString(R.string.dialog_error));
				} else if (statusCode == 0) {
					ToastUtils.showMessage(PAnswersEnterActivity.this, getResources().getString(R.string.dialog_net_tip));
				}
				// Reached for every status except the login branch; unmatched statuses, and 403
				// replies whose code is neither 2 nor 3, only close the progress view.
				mSVProgressHUD.dismiss();
			}
		};
		HttpRequester requester = new HttpRequester();
		requester.postRequest(this, url, parmas, token, callback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the detail screen on the tapped answer with the whole list and its position.
		// Request code 6 is not matched by this class's onActivityResult, which acts only on 3 and
		// 3.
		Intent intent = new Intent(this, PAnswersDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("APUsersAnswers", (Serializable) answers);
		intent.putExtras(bundle);
		intent.putExtra("status", "ADOPTED");
		intent.putExtra("currentPosition", position);
		intent.putExtra("taskType", "EXECUTORS");
		intent.putExtra("isLoadMore", true);
		startActivityForResult(intent, 6);
	}
}
