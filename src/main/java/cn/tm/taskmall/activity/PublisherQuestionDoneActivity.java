/*
 * Collects the survey's required respondent count and per-person reward, validates both, and sends
 * them with the survey id through updateInquiries. When that call reports status 204, it opens the
 * payment screen with the total cost in cents and closes itself and the earlier publishing screens
 * still on the activity stack. Any other status re-enables the next button so the user can retry.
 * A text watcher on the reward field trims input to at most two decimal places while typing.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;

import java.util.ArrayList;

/**
 * 问卷调查发布完成
 */
public class PublisherQuestionDoneActivity extends BaseActivity {
	
	private RelativeLayout menuButton;                  //菜单按钮
	private TextView tvTitle;                                //标题  
	private EditText peopleCountEdit;                 // 调查人数
	private EditText awardEdit;                            // 赏金设置 
	private Button prevButton;							      //上一步按钮
	private Button nextButton;							         //下一步按钮
	
	private String questionId;                        //问卷id
	private String taskTitle;                            //任务标题
	private String award; 							          //赏金金额
	private String peopleCount;					         //调查    人数
	/**
	 * Minimum reward per person in cents, compared against the entered award after it is converted
	 * to cents; initData raises it to at least 10.
	 */
	private int minMoney ;                            //最小悬赏金额
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    initViews();
		    initData();
	 }
	 
	 /**
	  * 功能:初始化UI
	  */
	 private void initViews(){
		 setContentView(R.layout.publisher_question_done);
		 tvTitle = (TextView) findViewById(R.id.tv_title);
		 menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
		 peopleCountEdit = (EditText) findViewById(R.id.et_sampleNum);
		 awardEdit = (EditText) findViewById(R.id.et_award);
		 prevButton = (Button) findViewById(R.id.btn_prev);
		 nextButton = (Button) findViewById(R.id.btn_next);
	 }
	 
	 /**
	  * 功能:UI初始化时获取相关数据或设置监听
	  */
	 private void initData(){  
		 Intent intent = getIntent();
		 questionId = intent.getStringExtra("qid");
		 taskTitle = intent.getStringExtra("taskTitle");
		 // The "money" extra defaults to 0 when absent, and anything below 10 is raised to 10, so
		 // the lowest accepted reward is 10 cents.
		 minMoney = intent.getIntExtra("money",0);
		 if(minMoney < 10){
			 minMoney = 10;
		 }
		 
		 tvTitle.setText("发布问卷");
		 
		 menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish(PublisherQuestionDoneActivity.this);
			}
		 });
		 
		 prevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish(PublisherQuestionDoneActivity.this);
			}
		 });
		 
		/**
		 * 下一步
		 */
		 nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored in fields so the asynchronous callback below can still read the values
				// when it builds the payment intent.
				peopleCount = peopleCountEdit.getText().toString();
				award = awardEdit.getText().toString();
				if(peopleCount.equals("")){
					ToastUtils.showMessage(PublisherQuestionDoneActivity.this,"需要人数不能为空");
				}else if(award.equals("")){
					ToastUtils.showMessage(PublisherQuestionDoneActivity.this,"金额不能为空");
				}else{
					try{
						 // Only an explicit zero is rejected here; a count Integer.parseInt cannot
						 // read is caught and falls through to the reward check.
						 int pc = Integer.parseInt(peopleCountEdit.getText().toString().trim());
						 if(pc == 0){
							 ToastUtils.showMessage(PublisherQuestionDoneActivity.this,"请填写正确的人数");
							 return ;
						 }
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					
					// Yuan to cents, truncated by the int cast: "1.5" becomes 150, which passes a
					// 10-cent minimum, while "0.05" becomes 5 and is rejected.
					int award_i = (int) DecimalMath.multiply2(Double.parseDouble(award),100);   //赏金，以分为单位
					if(award_i < minMoney){
						ToastUtils.showMessage(PublisherQuestionDoneActivity.this,"最小金额为"+DecimalMath.divideToString(minMoney, 100, 2)+"元");
					}else{
						// Blocks repeated submits while the update request is pending; it is
						// re-enabled on a non-204 reply or when the screen resumes.
						nextButton.setClickable(false);
						updateInquiries(null, null, null, peopleCount, award, questionId, new DataBackCallback() {
							
							@Override
							public void onDataBackListener(String data, int status_ret_code) {
									if(status_ret_code == 204){
											Intent intent = new Intent();
											intent.putExtra("taskId",questionId);
											intent.putExtra("type", "INQUIRY");
											intent.putExtra("taskTitle",taskTitle);
											double cash = DecimalMath.multiply2(Double.parseDouble(award),100);
											// The total is the per-person cents times the count,
											// e.g. 150 cents × 20 people = 3000 cents passed as
											// "payMoney".
											double payMoney = DecimalMath.multiply2(cash,Integer.parseInt(peopleCount));
											LogUtils.logDebug("payMoney --> "+payMoney);
											intent.putExtra("payMoney", (int)payMoney);
											
											//跳转支付页面
											users = ((DataApplication) PublisherQuestionDoneActivity.this.getApplication()).getCurrentUser();
											intent.putExtra("title", getResources().getString(R.string.question));
											intent.setClass(PublisherQuestionDoneActivity.this, PayTaskActivity.class);
											startActivityForResult(intent,3);
											
											// Finishes every earlier publishing screen of these
											// three types still on the stack, so leaving the
											// payment screen does not lead back into the editing
											// flow.
											ArrayList<Activity> ACT_LIST =ActivityStack.getInstance().activities;
											for(int i=0;i<ACT_LIST.size();i++){
												if(ACT_LIST.get(i) instanceof PublisherQuestionActivity){
													finish(ACT_LIST.get(i));
												}else if(ACT_LIST.get(i) instanceof PublisherListQuestionActivity){
													finish(ACT_LIST.get(i));
												}else if(ACT_LIST.get(i) instanceof PublisherBifurcateActivity){
													finish(ACT_LIST.get(i));
												}
											}
											finish(PublisherQuestionDoneActivity.this);
									}else{
										nextButton.setClickable(true);
									}
							}
						});
					}
				}
			}
		 });
		 
		//编辑框监听事件
		 awardEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString().trim();
				// Only invalid text is edited: "12.345" has its point at index 2, its fraction
				// "345" is longer than two, so it is cut to substring(0, 5) = "12.34" with the
				// cursor moved to the end.
				if(!RegexUtils.isValidDecimal(content)){
					int sps = content.indexOf(".");    //小数点首次出现的位置
					if(sps != -1){
						String rs = content.substring(sps+1);
						if(rs.length() > 2){
							String data = content.substring(0, sps+3);
							awardEdit.setText(content.substring(0, sps+3));
							awardEdit.setSelection(data.length());
						}
					}
					// A leading decimal point, as in ".5", clears the field.
					if(sps == 0){
						awardEdit.setText("");
					}
				}    
			}
		 });
	 }  
	 
	 @Override
		protected void onResume() {
			super.onResume();
			// Undoes the disable from the submit path when the user returns to this screen, e.g.
			// after cancelling payment.
			nextButton.setClickable(true);
	 		}
	 
}
