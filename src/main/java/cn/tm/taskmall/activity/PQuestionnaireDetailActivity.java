/*
 * Shows a publisher's questionnaire task, passed in the launching intent as a serialized
 * APInquiry, and lets the publisher preview its questions, pay for it or ask for a refund.
 * createContentView binds the views and has to run before onViewsReady, which reads the intent,
 * fills the texts and progress steps, renders the HTML content in a WebView and wires the buttons.
 * The pay button either opens DialogActivity for a refund or shows a confirm dialog that checks
 * the balance and then calls payInquiry, which posts the payment and updates the cached user. The
 * inquiry, taskId and payAmount fields carry state between these callbacks, and the application's
 * sdkLoaded flag is false while this screen is open and set back to true in onDestroy.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APInquiry;
import cn.tm.taskmall.entity.PInquiryOptions;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class PQuestionnaireDetailActivity extends BaseMenuDetailActivity {

	private TextView questionTitleView;//标题
	private TextView questionNumView;// 问题数量
	private TextView sampleNumView;//发布人数
	private TextView awardView;// 报酬
	private TextView descriptionView;// 任务描述

	private WebView webDesc;
	private View webLine;
	private TextView tipView;// 提示语
	private Button previewButton;
	private Button payButton;// 支付，退款
	private DataApplication app;// 全局变量
	
	private APInquiry inquiry;// 问卷任务对象
	/**
	 * Id read from the intent extra "taskId"; it is put into the question-list and payment URLs
	 * and passed on to the next screens.
	 */
	private String taskId;
	/**
	 * Total charge in yuan, recomputed on every pay tap and read later by the confirm dialog and
	 * by payInquiry.
	 */
	private double payAmount;// 支付的金额
	private LinearLayout webLayout;
	private  LinearLayout progressLayout;

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_pinquiry_detail, null);
		questionTitleView = (TextView) view.findViewById(R.id.tv_questiontitle);
		questionNumView = (TextView) view.findViewById(R.id.tv_questionnum);
		sampleNumView = (TextView) view.findViewById(R.id.tv_sampleNum);
		payTime = (TextView) view.findViewById(R.id.tv_paytime);
		descriptionView = (TextView) view.findViewById(R.id.tv_discription);
		awardView = (TextView) view.findViewById(R.id.tv_award);
		tipView = (TextView) view.findViewById(R.id.tv_tip);

		webDesc = (WebView) view.findViewById(R.id.web_desc);
		webLayout = (LinearLayout) view.findViewById(R.id.ll_web);
		webLine = view.findViewById(R.id.webline);

		previewButton = (Button) view.findViewById(R.id.btn_preview);
		payButton = (Button) view.findViewById(R.id.btn_pay);
		
		progressLayout = (LinearLayout) view.findViewById(R.id.ll_detail_progress);
		initDeatilProgresssHeader(view);	
		
		orderLayout.setVisibility(View.GONE);	
		return view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with onViewsReady, which sets the flag to false, so the flag is true again once
		// this screen is gone.
		if(!app.isSdkLoaded()){
			app.setSdkLoaded(true);
		}
	}
	
	@Override
	public void onViewsReady() {
		titleView.setText(getResources().getString(R.string.question));
		
		app = (DataApplication) getApplication();
		if(app.isSdkLoaded()){
			app.setSdkLoaded(false);
		}
		
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		
		String type = intent.getStringExtra("type");
		
		// Must be present, because the code below reads its fields without a null check.
		inquiry = (APInquiry) intent.getSerializableExtra("mApInquiry");
		selectUsersView.setVisibility(View.GONE);
		// Any non-null "type" extra hides the progress header.
		if(type!=null){
			progressLayout.setVisibility(View.GONE);
		}
		if(mSVProgressHUD.isShowing()){
			mSVProgressHUD.dismiss();	
		}
		users = app.getCurrentUser();
		// The publish step is always recorded; each later step is added only when its timestamp is
		// positive.
		setProgressStep(longToDate(inquiry.addTime), "publisher");
		if (inquiry.payTime > 0) {
			setProgressStep(longToDate(inquiry.payTime), "pay");
		}
		if (inquiry.checkTime > 0) {
			setProgressStep(longToDate(inquiry.checkTime), "audit");
		}
		if (inquiry.finishTime > 0) {
			setProgressStep(longToDate(inquiry.finishTime), "finished");
		}
		
		// Once the task has left EDITING the button shows a refund countdown, counted from
		// checkTime if the task was checked and from payTime otherwise, and cannot be tapped;
		// later steps may still change it.
		if (!"EDITING".equals(inquiry.status)) {// 付款按钮
			if (inquiry.checkTime > 0) {
				setRefundCountdown(inquiry.checkTime, payButton);
			} else {
				setRefundCountdown(inquiry.payTime, payButton);
			}
			payButton.setEnabled(false);
		} else {
			payButton.setText("付	款");
			payButton.setEnabled(true);
		}
		previewButton.setText("问卷项");
		DateUtils.formatDate(longToDate(inquiry.addTime), true);// 获取任务发布时间
		sampleNumView.setText(String.valueOf("已完成："+inquiry.completeNum+"    总人数："+inquiry.sampleNum));// 总人数
		questionTitleView.setText(inquiry.title);//标题
		questionNumView.setText("题数：" + inquiry.questionNum);// 问题数量
		// The award is held in cents and shown in yuan with two decimals, so 150 is shown as 1.50.
		awardView.setText("报酬：" + DecimalMath.divideToString(inquiry.award, 100.0, 2) + "元");// 报酬
		descriptionView.setText(inquiry.description);// 任务描述
		
		if (inquiry.content != null) {
			mSVProgressHUD.showWithStatus("加载中...");
			// The wrapped HTML scales images to the view width and is written back into
			// inquiry.content, so the reload below shows the same styled page.
			inquiry.content = "<style>img{max-width:100%;height:auto}</style>"
					+"<div style=\"color:#5d5d5d\">"+inquiry.content + "</div>";
			webDesc.loadDataWithBaseURL(null, inquiry.content,
					"text/html", "UTF-8", null);// 任务详情
			// 如果html界面中存在URL的话，就是用默认浏览器打开
			webDesc.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (RegexUtils.isValidUrl(url)) {
						// Every "%20" is removed from the URL before it is parsed.
						Uri uri = Uri.parse(url.replaceAll("%20", ""));
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
								
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						view.loadDataWithBaseURL(null, inquiry.content,
								"text/html", "UTF-8", null);// 任务详情
					}
					mSVProgressHUD.dismiss();
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mSVProgressHUD.dismiss();
				}
			});
		} else {
			webLayout.setVisibility(View.GONE);
			webDesc.setVisibility(View.GONE);
			webLine.setVisibility(View.GONE);
		}

		if("INPROGRESS".equals(inquiry.status)  || "FINISHED".equals(inquiry.status)){
			webLine.setVisibility(View.VISIBLE);
			tipView.setVisibility(View.VISIBLE);
		}else{
			webLine.setVisibility(View.GONE);
			tipView.setVisibility(View.GONE);
		}
		
		if("FINISHED".equals(inquiry.status)){
			webLine.setVisibility(View.VISIBLE);
			payButton.setText(getResources().getString(R.string.finishedtask));// 文字改动
			payButton.setEnabled(false);// 按钮不可点击
		}
		
		previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //从接口：GET /publishers/inquiries/{id}/questions 中获取一个问题列表，把该列表封装到intent中传递到PQuestionNumberActivity中
                mSVProgressHUD.showWithStatus("加载中...");
                String str = "/publishers/inquiries/"+ taskId +"/questions";
                getData(str, inquiry.status, new DataBackCallback() {
                    @Override
                    public void onDataBackListener(String result, int statusCode) {
                        // An empty response skips parsing; a JSON syntax error leaves the list
                        // null, so no screen opens, but the progress dialog is still dismissed.
                        if (!result.equals("")) {
                            Gson gson = new Gson();
                            List<PInquiryOptions> mInquiryOptions = null;
                            try {
                                mInquiryOptions = gson.fromJson(result, new TypeToken<List<PInquiryOptions>>() {
                                }.getType());
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }

                            if (mInquiryOptions != null) {
                                Intent intent = new Intent();
                                intent.putExtra("mInquiryOptions", (Serializable) mInquiryOptions);
                                intent.putExtra("inquiryId", taskId);// 任务Id号
                                intent.setClass(PQuestionnaireDetailActivity.this, PQuestionNumberActivity.class);
                                // Opens the question list with request code 1, carrying the parsed
                                // list and the task id.
                                startActivityForResult(intent, 1);
                            }
                            mSVProgressHUD.dismiss();
                        }
                    }
                });
            }
        });
		
		//付款与退款处理
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The canRefund flag, not the status, decides between refund and payment, matching
				// the label set at the end of onViewsReady.
				if(inquiry.canRefund){
					Intent intent = new Intent(PQuestionnaireDetailActivity.this, DialogActivity.class);
					intent.putExtra("complaints_type", "INQUIRY_REFUND");
					intent.putExtra("relatedId", taskId);
					intent.putExtra("type", "refund");
					startActivity(intent);
					payButton.setClickable(true);
				}else {
					// Turned off while the confirm dialog is open so that repeated taps cannot
					// stack dialogs; cancel, back and the low-balance case all turn it on again.
					payButton.setClickable(false);
					// 支付报酬金额的处理
					payAmount = Double.parseDouble(DecimalMath
							.divideToString(DecimalMath.multiply2(
									inquiry.award, inquiry.sampleNum), 100.0, 2));

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PQuestionnaireDetailActivity.this);
					builder.setTitle(getResources().getString(
							R.string.dialog_title));
					builder.setMessage("您需要支付［"
							+ DecimalMath.format2(payAmount) + " 元],"
							+ "是否确认支付？");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 余额不足处理
									if (users == null
											|| payAmount > DecimalMath
													.multiply2(
															users.remainingMoney,
															0.01)) {
										ToastUtils.showMessage(
												PQuestionnaireDetailActivity.this,
												"余额不足，请充值");

										payButton.setClickable(true);
									} else {
										payInquiry();
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									payButton.setClickable(true);
								}
							});
							Dialog dialog = builder.create();
							dialog.setCancelable(true);// 点击返回键可以取消对话框，点击对话框以外区域不取消。
							dialog.setCanceledOnTouchOutside(false);	
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {								
								@Override
								public void onCancel(DialogInterface dialog) {										
									payButton.setClickable(true);									
								}
							});
							dialog.show();
				}
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(PQuestionnaireDetailActivity.this);
			}
		});
		
		// Checked last, so a refundable task shows an enabled refund button even when the FINISHED
		// branch above disabled it.
		if(inquiry.canRefund){
			payButton.setText("退 款");
			payButton.setEnabled(true);
		}
	}

	// 支付接口
	 protected void payInquiry() {
	 payButton.setEnabled(false);
	  // Posts an empty form to the task URL; only status 204 counts as success, and any other code
	  // makes the button usable again with a "pay now" label.
	  Payments("/publishers/inquiries/"+ taskId, new HashMap<String, String>(), new
	  DataBackCallback() {
	 
	  @Override public void onDataBackListener(String result, int statusCode) {
	  if (statusCode == 204) { Intent intent = new Intent();
	  // Sends the amount back in cents, so 30.00 yuan becomes 3000, with result code 1 for the
	  // calling screen.
	  intent.putExtra("payMoney", (int) DecimalMath.multiply2(payAmount,
	  100.0)); intent.putExtra("type", "INQUIRY"); intent.putExtra("status",
	  "PAID"); setResult(1, intent);
	 
	  DialogUtils.showDialog(PQuestionnaireDetailActivity.this, "支付成功", null);
	  payButton.setEnabled(false); payButton.setText(getResources().getString(R.string.pay));
	  inquiry.status = "PAID";
	  // The local balance is reduced in cents as well, and the user object is stored back in the
	  // application so other screens see the new balance.
	  users.remainingMoney -= DecimalMath.multiply2(payAmount, 100.0);
	  app.setCurrentUser(users); } else { payButton.setEnabled(true); payButton.setClickable(true);
	  payButton.setText("马上支付"); } } });
	 }

	// 显示距离可退款（起始时间加七天）还剩的时间
	private void setRefundCountdown(long time, Button button) {
		// The refund opens seven days (604800000 ms) after the given time; the remaining time is
		// shown in the largest unit that reaches 1, truncated by integer division, so 90 minutes
		// left gives days 0 and hours 1, and the label reads "1小时后可退款".
		int days = (int) ((time + 604800000L - TimeUtils.currentMillis()) / 86400000L);
		if (days < 1) {
			int hours = (int) ((time + 604800000L - TimeUtils.currentMillis()) / 3600000L);
			if (hours < 1) {
				int minutes = (int) ((time + 604800000L - TimeUtils.currentMillis()) / 60000L);
				if (minutes < 1) {
					button.setText((int) ((time + 604800000L - TimeUtils.currentMillis()) / 1000L) + "秒后可退款");
				} else {
					button.setText(minutes + "分钟后可退款");
				}
			} else {
				button.setText(hours + "小时后可退款");
			}
		} else {
			button.setText(days + "天后可退款");
		}
	}
}
