/*
 * Presents the talent test entry screen; tapping partIn loads the test questions through
 * getTestQuestions and counts how many are already answered. Unanswered questions send the list to
 * BaseQuestionActivity, while a fully answered list asks for confirmation and then submits through
 * commit. A successful commit closes the MainActivity and ExecutorTestActivity instances in
 * ActivityStack and starts a new MainActivity with the award and title from the reply. The partIn
 * button stays unclickable while a load or commit is pending and becomes clickable on failure, on
 * cancel and in every onResume.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.BaseQuestion;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.ActivityStack;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorTestActivity extends BaseActivity {
	/**
	 * Current user; its status sets the back button's visibility and whether the award is read on
	 * commit.
	 */
	private Users user;
	/* 样式控件 */
	private TextView titleTextView;
	private RelativeLayout menuLayout;
	private Button partInButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_executortest);
		titleTextView = (TextView) findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		partInButton = (Button) findViewById(R.id.btn_partin);

		setupViews();
	}

	private void setupViews() {
		titleTextView.setText("才能测试");

		user = getUsers(this);
		// Opposite of the label screen: NORMAL users see the back button and PRE_NORMAL users do
		// not; other statuses leave the layout's setting.
		if (user != null) {
			if (user.status.equals("NORMAL")) {//正常执行者
				menuLayout.setVisibility(View.VISIBLE);
			} else if (user.status.equals("PRE_NORMAL")) {
				menuLayout.setVisibility(View.GONE);
			} 
		}
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 5 is returned to the caller, as on the label screen.
				setResult(5);
				finish(ExecutorTestActivity.this);
			}
		});
	}

	public void partIn(View view) {
		partInButton.setClickable(false);
		loadTestQuestions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the button each time the screen comes back, e.g. after BaseQuestionActivity
		// closes, since that screen is started without asking for a result.
		partInButton.setClickable(true);
	}

	private void loadTestQuestions() {
		getTestQuestions(new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int status) {
				if (status == 200) {
					Gson gson = new Gson();
					List<BaseQuestion> mBaseQuestions = null;
					try {
						mBaseQuestions = gson.fromJson(result,
								new TypeToken<List<BaseQuestion>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// A null list, as after a parse failure, re-enables the button and opens
					// nothing.
					if (mBaseQuestions == null) {
						partInButton.setClickable(true);
						return;
					}
					int hasAnswerNum = 0;
					for (int i = 0; i < mBaseQuestions.size(); i++) {
						if (mBaseQuestions.get(i).answered) {
							hasAnswerNum++;
						}
					}

					// An empty list counts as fully answered (0 equals 0) and goes to the submit
					// dialog; e.g. 4 of 6 answered opens BaseQuestionActivity instead.
					if (hasAnswerNum == mBaseQuestions.size()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ExecutorTestActivity.this);
						builder.setTitle(getResources().getString(
								R.string.dialog_title));
						builder.setMessage("您已回答所有题目，是否提交完成本调查");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										submitTest();

									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										partInButton.setClickable(true);
									}
								});
						AlertDialog dialog = builder.create();
						// Back cancels without the negative listener, so the button stays
						// unclickable until onResume.
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					} else {
						Intent intent = new Intent();
						intent.putExtra("mBaseQuestions",
								(Serializable) mBaseQuestions);
						intent.setClass(ExecutorTestActivity.this,
								BaseQuestionActivity.class);
						startActivity(intent);
					}
				} else {
					partInButton.setClickable(true);
				}
			}
		});
	}

	protected void submitTest() {
		commit(new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int status) {
				if (status == 200) {
					try {

						JSONObject json = new JSONObject(result);
						// award is read only for PRE_NORMAL users, else 0; title must be present,
						// or getString throws JSONException, the trace is printed and no
						// navigation happens.
						int award = user.status
								.equals("PRE_NORMAL") ? json
								.getInt("award") : 0;
						String title = json.getString("title");

						// Finishes every MainActivity and ExecutorTestActivity on the stack, this
						// one included, then starts a new MainActivity carrying award and title.
						ArrayList<Activity> activitys = ActivityStack
								.getInstance().activities;
						for (int i = 0; i < activitys.size(); i++) {
							Activity activity = activitys.get(i);
							if (activity instanceof MainActivity) {
								((MainActivity) activity).finish();
							}
							if (activity instanceof ExecutorTestActivity) {
								((ExecutorTestActivity) activity)
										.finish((ExecutorTestActivity) activity);
							}
						}
						Intent intent = new Intent(ExecutorTestActivity.this,
								MainActivity.class);
						intent.putExtra("award", award);
						intent.putExtra("title", title);
						setUsers(user);
						((DataApplication) getApplication())
								.setSdkLoaded(true);
						startActivity(intent);
						finish(ExecutorTestActivity.this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any non-200 reply makes the button clickable again so the user can retry.
					partInButton.setClickable(true);
				}
			}
		});
	}
}
