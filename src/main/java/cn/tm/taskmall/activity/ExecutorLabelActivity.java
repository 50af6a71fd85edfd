/*
 * Introduces the label questionnaire and, when partIn is tapped, fetches the question list from
 * /executors/extentions/register/questions. If some questions are unanswered it opens
 * QuestionNumberActivity once with the list. The isOpen flag then makes onResume fetch the list
 * again on return, which updates the button label and the all-answered check. Once every question
 * is answered a dialog offers to submit. A successful commit finishes the MainActivity and
 * ExecutorLabelActivity instances in ActivityStack and starts a new MainActivity carrying the
 * award.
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
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.InquiryOptions;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorLabelActivity extends BaseActivity {
	/**
	 * Current user from getUsers; its status decides whether the back button shows and whether the
	 * commit reply's award is read.
	 */
	private Users user;
	/* 样式控件 */
	private TextView titleTextView;
	private RelativeLayout menuLayout;
	private Button partInButton;

	/* 数据 */
	private List<InquiryOptions> mInquiryOptions;

	/**
	 * True once QuestionNumberActivity has been opened; it blocks a second launch and makes
	 * onResume reload the questions.
	 */
	private boolean isOpen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_executortest);
		titleTextView = (TextView) findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		partInButton = (Button) findViewById(R.id.btn_partin);
	    ((TextView)findViewById(R.id.desc))
		  .setText("欢迎来到星河任务\n完成新手任务，系统奖励1.00元\n完成微信/支付宝实名，还可奖励1.00元。");
	    
		// mSVProgressHUD comes from the base class and is created here only if not already set;
		// both loadQuestions and submitQuestions show it.
		if(mSVProgressHUD==null){
			mSVProgressHUD=new SVProgressHUD(this);
		}
        setupViews();
	}
	private void setupViews() {
		user = getUsers(this);
		
		titleTextView.setText("标签问题");
		// The back button shows for PRE_NORMAL users and is hidden for NORMAL ones; any other
		// status, or no user, leaves the layout's own setting.
		if (user != null) {
			if ("NORMAL".equals(user.status)) {//正常执行者
				menuLayout.setVisibility(View.GONE);
			} else if ("PRE_NORMAL".equals(user.status)) {//预执行者
				menuLayout.setVisibility(View.VISIBLE);
			} 
		}
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 5 is returned to the caller before finishing.
				setResult(5);
				finish(ExecutorLabelActivity.this);
			}
		});
	}

	/**
	 * Resets isOpen so this load may launch QuestionNumberActivity again, and blocks further taps
	 * until the load ends.
	 */
	public void partIn(View view) {
		partInButton.setClickable(false);
		isOpen = false;
	    loadQuestions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The button is made tappable on every resume, but questions reload only after the
		// question screen has been opened, which refreshes the answered flags on return.
		partInButton.setClickable(true);
		if(isOpen){
			loadQuestions();
		}
	}

	private void loadQuestions() {
		mSVProgressHUD.showWithStatus("请稍候...");
		
		Map<String, String> params = new HashMap<String, String>();
		getResultData("/executors/extentions/register/questions", params,
				new DataBackCallback() {
					@Override
					public void onDataBackListener(String result, int status) {
						if(status==200){
							Gson gson = new Gson();
							// The old list is cleared before parsing; if parsing throws, the field
							// keeps that now empty list, so the check below shows the no-data
							// toast.
							if (mInquiryOptions != null) {
								mInquiryOptions.clear();
							}
							try {
								mInquiryOptions = gson
										.fromJson(
												result,
												new TypeToken<List<InquiryOptions>>() {
												}.getType());
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							if(mInquiryOptions==null||mInquiryOptions.size()==0){
								ToastUtils.showMessage(ExecutorLabelActivity.this, "未查询到数据");
								mSVProgressHUD.dismiss();
								return ;
							}else if (handleAllAnswered(mInquiryOptions)) {
								mSVProgressHUD.dismiss();
								return;
							}
							LogUtils.logInfo(user.status);
							// On a reload from onResume isOpen is already true, so only the label
							// and the all-answered check run; e.g. after the last question is
							// answered, coming back here shows the submit dialog.
							if(!isOpen){
								Intent intent = new Intent();
								intent.putExtra("mInquiryOptions",
										(Serializable) mInquiryOptions);
								intent.setClass(ExecutorLabelActivity.this,
										QuestionNumberActivity.class);
								intent.putExtra("opened", true);
								// Request code 2 is the one onActivityResult checks for.
								startActivityForResult(intent, 2);
								isOpen=true;
							}
							
						}
						if(status!=200){
							partInButton.setClickable(true);
						}
						if(mSVProgressHUD.isShowing()){
							mSVProgressHUD.dismiss();
						}
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==2&&resultCode==3){//QuestionNumberActivity	
			if(data!=null&&data.getBooleanExtra("isAnswered", false)){
				
			}
		}
	}

	/** 若全部题目都回答过，提示可提交改量表数据 */
	private boolean handleAllAnswered(List<InquiryOptions> mInquiryOptions) {
		// Counts answered entries: with 2 of 5 answered the label becomes 继续参与 and the method
		// returns false, while 5 of 5 also shows the confirm dialog and returns true. The caller
		// rejects an empty list first, where 0 would equal the size.
		boolean b=false;
		int hasAnswerNum=0;
		for (int i = 0; i < mInquiryOptions.size(); i++) {
			if (mInquiryOptions.get(i).answered) {
				hasAnswerNum++;
			}
		}
        if(hasAnswerNum!=0){
        	partInButton.setText("继续参与");
        }else{
        	partInButton.setText("马上参与");
        }
		if (hasAnswerNum == mInquiryOptions.size()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ExecutorLabelActivity.this);
			builder.setTitle(getResources().getString(
					R.string.dialog_title));
			builder.setMessage("您已回答所有题目，是否提交完成本调查");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							submitQuestions();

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
			dialog.setCancelable(true);
			// Back still cancels the dialog without calling the negative listener, so the button
			// stays unclickable until the next onResume.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			b=true;
		}
		return b;
	}

	/** 提交问卷 */
	protected void submitQuestions() {
		mSVProgressHUD.showWithStatus("提交中...");
		postResultData("/executors/extentions/commit/questions", null,
				new DataBackCallback() {
					@Override
					public void onDataBackListener(String result, int status) {
						if(status==200){
							try {
								JSONObject json = new JSONObject(result);
								// award is read only for PRE_NORMAL users and is 0 otherwise; for
								// them a missing key makes getInt throw, and the screen stays
								// open.
								int award = user.status
										.equals("PRE_NORMAL") ? json
										.getInt("award") : 0;
										// Finishes every MainActivity and ExecutorLabelActivity on
										// the stack, this one included, before starting a new
										// MainActivity with the award.
										ArrayList<Activity> activitys = ActivityStack
												.getInstance().activities;
										for (int i = 0; i < activitys.size(); i++) {
											Activity activity = activitys.get(i);
											if (activity instanceof MainActivity) {
												((MainActivity) activity).finish();
											}
											if (activity instanceof ExecutorLabelActivity) {
												((ExecutorLabelActivity) activity)
												.finish((ExecutorLabelActivity) activity);
											}
										}
										Intent intent = new Intent(ExecutorLabelActivity.this,MainActivity.class);
										intent.putExtra("award", award);
										setUsers(user);
										((DataApplication) getApplication())
										.setSdkLoaded(true);
										startActivity(intent);
										finish(ExecutorLabelActivity.this);
										// This return skips the button and HUD steps below, since
										// this activity is finishing.
										return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if(status!=200){
							partInButton.setClickable(true);
						}
						if(mSVProgressHUD.isShowing()){
							mSVProgressHUD.dismiss();
						}
					}
				});
	}
}
