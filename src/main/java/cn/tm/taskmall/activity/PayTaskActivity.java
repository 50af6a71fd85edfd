/*
 * Handles the payment step after a task is published. It reads the task and the amount due from
 * the launching Intent and compares that amount with the cached user balance, then offers either
 * payment or a top-up. Paying calls an endpoint chosen by task type. Only a 204 reply counts as
 * success: it deducts the amount locally, moves taskStatus to PAID or INPROGRESS and writes the
 * new balance back through setUsers. Returns from other screens (request codes 1, 2 and 4) adjust
 * balance, taskStatus and the pay button, and the preview button sends the current taskStatus to
 * getPublisherData.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SuspensionView;

import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as click listener for the close and acknowledge controls of the pop-up built in
 * initViews.
 */
public class PayTaskActivity extends BaseActivity implements OnClickListener {
	private TextView titleView ;
	private RelativeLayout menuLayout ;
	private String title ;
	private Button  payButton , previewButton ;
	/**
	 * Amount due as an int. Every display divides it by 100 to two places, so 1250 shows as 12.50.
	 */
	private int payMoney ;
	/**
	 * Kept in the same units as payMoney, seeded from users.remainingMoney and copied back to it
	 * after most changes.
	 */
	private double balance ;
	private TextView descView ; // 描述信息
	/**
	 * Decides whether the pay button submits payment or opens the top-up screen. It is recomputed
	 * whenever the balance is re-evaluated.
	 */
	private boolean canPay ; // 标识是否可以支付
	private SuspensionView suspensionView ; // 浮动视图
	private String taskId ; //任务id
	private String taskType ; //任务类型
	private String taskTitle ; //任务标题
	/**
	 * Sent with the preview request. It starts as EDITING or NOTPAID by type and becomes PAID or
	 * INPROGRESS after payment.
	 */
	private String taskStatus ; //任务状态
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paytask);
		initViews();
		initData();
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(R.id.tv_title);
		descView = (TextView) findViewById(R.id.desc) ;
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		payButton = (Button) findViewById(R.id.btn_partin) ;
		previewButton = (Button) findViewById(R.id.btn_preview) ;
		// The pop-up is built once here but shown only after a successful ERRAND or OTHER payment,
		// and both of its buttons route to this activity's onClick.
		View view = View.inflate(this, R.layout.standupanddown_dialog, null) ;
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("提示");
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.findViewById(R.id.ll_close).setOnClickListener(this); //关闭按钮
		view.findViewById(R.id.viewline).setVisibility(View.GONE);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		tv_content.setText("任务发布成功，审核通过后将开放给所有用户报名。请根据用户报名信息，选择一位用户参与任务。");
		view.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
		TextView tv_enter = (TextView) view.findViewById(R.id.tv_enter);
		tv_enter.setText("朕知道了");
		tv_enter.setOnClickListener(this);
		if( suspensionView == null ){
			suspensionView = new SuspensionView(this, view,
					SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
		}
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
	}
	
	private void initData() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		taskType = intent.getStringExtra("type");
		taskId = intent.getStringExtra("taskId");
		taskTitle = intent.getStringExtra("taskTitle");
		payMoney = intent.getIntExtra("payMoney", 0);
		LogUtils.logDebug("payMoney --> "+ payMoney );
		// With no cached user, balance stays 0, so any positive payMoney is treated as
		// unaffordable.
		users = getUsers(this);
		if( users != null )
			balance = users.remainingMoney ;
		titleView.setText(title);
		// These five types start in EDITING, and every other type starts as NOTPAID.
		if("ONLINEBOOST".equals(taskType) || "ECOMMERCE".equals(taskType)
				|| "INQUIRY".equals(taskType) || "ERRAND".equals(taskType) || "OTHER".equals(taskType)){
			taskStatus = "EDITING";
		}else{
			taskStatus = "NOTPAID";
		}
		previewButton.setVisibility(View.VISIBLE);
		previewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
					// The spinner is left showing and is dismissed by onResume when the user comes
					// back to this screen.
					mSVProgressHUD.showWithStatus("请稍候...");
				}
				Notification notication = new Notification();
		    	notication.taskType = taskType;
		    	notication.taskId = taskId;
		    	//关闭已打开的POnLineBoostActivity
		    	for (Activity activity : ActivityStack.getInstance().activities) {
					if(activity instanceof POnLineBoostActivity){
						((POnLineBoostActivity)activity).finish((POnLineBoostActivity)activity);
					}
				}
		    	notication.taskStatus = taskStatus;
		    	getPublisherData(notication,users);
			}
		});
		// Equality counts as affordable. With payMoney 1250 and balance 1000 the user is asked to
		// top up, while a balance of 1250 allows payment.
		if (payMoney>balance) {
			descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
					+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
					+DecimalMath.divideToString(balance, 100.0, 2)+"元,余额不足，请充值");
			payButton.setText("马上充值");
			canPay = false;
		}else {
			descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
					+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
					+DecimalMath.divideToString(balance, 100.0, 2)+"元");
			payButton.setText("马上支付");
			canPay = true;
		}
		menuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only ONLINEBOOST and ECOMMERCE tasks also close an open POnLineBoostActivity
				// when leaving through the menu.
				if("ONLINEBOOST".equals(taskType) || "ECOMMERCE".equals(taskType)){
			    	for (Activity activity : ActivityStack.getInstance().activities) {
						if(activity instanceof POnLineBoostActivity){
							((POnLineBoostActivity)activity).finish((POnLineBoostActivity)activity);
						}
					}
				}
				finish(PayTaskActivity.this);
			}
		});
		payButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canPay) {
					submitPayment();
				} else {
					Intent intent = new Intent();
					intent.setClass(PayTaskActivity.this, TopUpGuideActivity.class);
					// Request code 4 pairs with the branch in onActivityResult that expects result
					// code 4 and a "money" extra.
					startActivityForResult(intent, 4);
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
			mSVProgressHUD.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a top-up, the added money raises the balance and affordability is re-evaluated
		// exactly as in initData. The new balance is then saved to the cached user.
		if (resultCode == 4 && requestCode == 4) {
			int money = data.getIntExtra("money", 0) ;
			balance += money ;
			if (payMoney>balance) {
				descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
						+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
						+DecimalMath.divideToString(balance, 100.0, 2)+"元,余额不足，请充值");
				payButton.setText("马上充值");
				canPay = false;
			}else {
				descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
						+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
						+DecimalMath.divideToString(balance, 100.0, 2)+"元");
				payButton.setText("马上支付");
				canPay = true;
			}
			if( users != null ){
				users.remainingMoney = balance ;
				setUsers(users);
			}
		}else if( requestCode == 2 && resultCode == 2){
			// The money here is read as a double and subtracted only for the display and the
			// cached user; the balance field itself keeps its old value.
			double money = data.getDoubleExtra("money", 0);
			descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
					+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
					+DecimalMath.divideToString(DecimalMath.subtract2(balance,money), 100.0, 2)+"元");
			payButton.setEnabled(true);
			payButton.setText(getResources().getString(R.string.pay));
			users.remainingMoney = DecimalMath.subtract2(balance,money) ;
			setUsers(users);
		}else if( requestCode == 1 && resultCode == 1){
			// For request 1, the returning screen reports whether the task was deleted and, for
			// three task types, its new status.
			boolean delete = data.getBooleanExtra("delete", false);
			if (delete) {
				//任务已删除
				finish(PayTaskActivity.this);
			} else {
				if("ONLINEBOOST".equals(taskType) || "ECOMMERCE".equals(taskType)
						|| "INQUIRY".equals(taskType)){
					String status =  data.getStringExtra("status");
					// When status is null, neither inner branch runs and control falls through to
					// the deduction below, just as for PAID.
					if( status != null )
						if( status.equals("PAID"))
							taskStatus = status ;
						else {
							// Any status other than PAID reverts to EDITING. If the button
							// currently reads 已支付, the earlier deduction is first added back
							// before affordability is recomputed, and the method returns before
							// the deduction below.
							taskStatus = "EDITING" ;
							if( "已支付".equals(payButton.getText().toString())){
								balance += payMoney ;
								if (payMoney>balance) {
									descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
											+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
											+DecimalMath.divideToString(balance, 100.0, 2)+"元,余额不足，请充值");
									payButton.setText("马上充值");
									canPay = false;
								}else {
									descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
											+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
											+DecimalMath.divideToString(balance, 100.0, 2)+"元");
									payButton.setText("马上支付");
									canPay = true;
								}
							}
							payButton.setEnabled(true);
							return ;
						}
				}else
					taskStatus = "INPROGRESS" ;
				// Reached for PAID, for a null status and for all other task types. The amount is
				// deducted and the button stays disabled.
				balance -= payMoney ;
				descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
						+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
						+DecimalMath.divideToString(balance, 100.0, 2)+"元");
				payButton.setEnabled(false);
				payButton.setText(getResources().getString(R.string.pay));
				users.remainingMoney = balance ;
				setUsers(users);
			}
		}
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back is consumed and finishes through the base class's finish(Activity); other keys keep
        // their default handling.
        boolean ret = true ;  
        switch( keyCode ) {        
            case KeyEvent.KEYCODE_BACK:  
            	finish(this);  
                break;  
            default:  
                ret = super.onKeyDown(keyCode, event);  
        }        
        return ret;  
    }
	/**
	 * 支付 
	 */
	protected void submitPayment() {
		// Disabled before the request so another tap cannot start a second payment while this one
		// is pending. It is re-enabled only on failure.
		payButton.setEnabled(false);
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> params = new HashMap<String, String>();
		String url = null ;
		// Three types put the id in the path and send no params. ERRAND and OTHER post to a
		// payments path with the id under a type-specific key, and every other type uses the
		// generic accounts endpoint with both the type and the task id.
		if ("ECOMMERCE".equals(taskType)) {
			url = "/publishers/ecommerces/" + taskId;
		}else if ("ONLINEBOOST".equals(taskType)) {
			url = "/publishers/onlineboosts/" + taskId;
		}else if ("INQUIRY".equals(taskType)) {
			url = "/publishers/inquiries/" + taskId;
		}else if ("ERRAND".equals(taskType)) {
			url = "/publishers/errands/payments";
			params.put("errandId", taskId);
		}else if ("OTHER".equals(taskType)) {
			url = "/publishers/others/payments";
			params.put("otherId", taskId);
		}else {
			url = "/accounts/payments";
			params.put("type", taskType);
			params.put("taskId", taskId);
		}
		
		Payments(url, params, new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismissImmediately();
				}
				// Any status other than 204 leaves the balance untouched and restores the button
				// so payment can be retried.
				if (statusCode == 204 ) {
					balance = balance - payMoney ;
					// ERRAND and OTHER show the pop-up explaining the sign-up process; the other
					// types get a simple success dialog instead.
					if( "ERRAND".equals(taskType) || "OTHER".equals(taskType) ){
						if(suspensionView != null && !suspensionView.isShowing()){
							suspensionView.show();
						}
					}else
						DialogUtils.showDialog(PayTaskActivity.this,"支付成功,任务审核中",null);
					descView.setText("您已完成"+title+"："+taskTitle+"的发布，请支付费用："
							+DecimalMath.divideToString(payMoney, 100.0, 2)+"元，您的余额是："
							+DecimalMath.divideToString(balance, 100.0, 2)+"元");
					// Mirrors the grouping in initData: the five types that started in EDITING
					// become PAID, and the rest become INPROGRESS.
					if("ONLINEBOOST".equals(taskType) || "ECOMMERCE".equals(taskType)
							|| "INQUIRY".equals(taskType) || "ERRAND".equals(taskType) || "OTHER".equals(taskType)){
						taskStatus = "PAID";
					}else{
						taskStatus = "INPROGRESS";
					}
					
					payButton.setEnabled(false);
					payButton.setText(getResources().getString(R.string.pay));
					if( users != null ){
						users.remainingMoney = balance ;
						setUsers(users);
					}
				} else {
					payButton.setEnabled(true);
					payButton.setText("马上支付");
				}
			}
		});
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Both pop-up controls only dismiss the pop-up, and clicks from any other view are
		// ignored.
		switch (v.getId()) {
		case R.id.tv_enter:// 朕知道了
		case R.id.ll_close://关闭
			if(suspensionView != null && suspensionView.isShowing()){
				suspensionView.dismiss();
			}
			break;
		default:
			break;
		}
	}
}
