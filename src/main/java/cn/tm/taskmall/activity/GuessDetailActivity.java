/*
 * Detail screen for one comprehension item: it shows title, reward, question and HTML content, and
 * lets a signed-in user submit an answer. onViewsReady reads the id, status and item from the
 * intent and binds them. onResume, when a current user exists, fetches the item again and binds it
 * again. bindData sets the answer controls from the item's status. submitAnswer posts the answer
 * and reports the outcome to the caller through result code 2. The application's sdkLoaded flag is
 * cleared on entry and set again on destroy and after a successful answer.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.AComprehension;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuessDetailActivity extends BaseMenuDetailActivity {
	private TextView questionTitleView;
	private TextView rewardView;
	private WebView descWebView;
	private TextView questionView;
	private EditText answerEdit;
	private Button answerButton;
	private String tag = "GuessDetailActivity";
	/**
	 * Item id from the intent; used in both the fetch path and the submit path.
	 */
	private String comprehensionId;
	private String status;
	/**
	 * Current item: it starts as the intent extra and is replaced by the onResume fetch when that
	 * parses.
	 */
	private AComprehension comprehension;
	private LinearLayout answerLayout;
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataApplication application= (DataApplication) getApplication();
		// Sets sdkLoaded back to true when leaving; onViewsReady clears it on entry.
		application.setSdkLoaded(true);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// flag records whether a current user exists; only then is the item fetched again.
		users= ((DataApplication)getApplication()).getCurrentUser();
		if (users!=null) {
			flag = true;
		}else{
			flag = false;
		}
		
		if (flag) {
			if (mSVProgressHUD!=null&&!mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("请稍候...");
			}
			
			// Reads comprehension.status, so comprehension must already be set from the intent.
			getData("/executors/comprehensions/" + comprehensionId, comprehension.status, new BaseActivity.DataBackCallback() {
				@Override
				public void onDataBackListener(String json, int status) {
					if (status == 200) {
						Gson gson = new Gson();
						try {
							 comprehension = gson
									.fromJson(json, AComprehension.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						// The item is bound again only when parsing succeeded; otherwise the
						// earlier item stays on screen.
						if (comprehension!=null) {
							bindData();
						}
					}
					if (mSVProgressHUD!=null&&mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			});
		}
	}


	

	@Override
	public View createContentView() {
		View contentView = View.inflate(this, R.layout.activity_guess_detail,
				null);
		questionTitleView = (TextView) contentView.findViewById(R.id.tv_questiontitle);
		rewardView = (TextView) contentView.findViewById(R.id.tv_reward);
		descWebView = (WebView) contentView.findViewById(R.id.web_desc);
		questionView = (TextView) contentView.findViewById(R.id.tv_question);
		answerEdit = (EditText) contentView.findViewById(R.id.et_answer);
		answerButton = (Button) contentView.findViewById(R.id.btn_answer);
		answerLayout = (LinearLayout) contentView.findViewById(R.id.ll_answer);
		return contentView;
	}

	@Override
	public void onViewsReady() {
		titleView.setText(getResources().getString(R.string.guess));
		Intent intent = getIntent();
		comprehensionId = intent.getStringExtra("comprehensionId");
		status = intent.getStringExtra("status");
		DataApplication application= (DataApplication) getApplication();
		if (application.isSdkLoaded()) {
			application.setSdkLoaded(false);
		}
		// bindData dereferences this extra at once, so the intent must carry "mAcomprehension".
		comprehension = (AComprehension) intent.getSerializableExtra("mAcomprehension");
		bindData();
		
		answerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no signed-in user, the login flow runs instead of the answer dialog.
				if (getUsers(GuessDetailActivity.this)==null) {
					Login();
				}else{
					final String answer = answerEdit.getText().toString().trim();
					// A blank answer (after trim) is rejected before any dialog is shown.
					if (answer.equals("")||answer==null) {
						ToastUtils.showMessage(GuessDetailActivity.this,"请填写回答");
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(GuessDetailActivity.this);
					builder.setTitle(getResources().getString(R.string.dialog_title));
					builder.setMessage("您的回答："+answer);
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Submits only if the user's credit is at least the item's credit,
							// e.g. credit 60 against a required 80 only shows a toast; with users
							// null the answer is submitted.
							if (users!=null&&users.credit< comprehension.credit) {
								ToastUtils.showMessage(GuessDetailActivity.this, "信用度过低，无法参与");
								dialog.dismiss();
							}else{
								submitAnswer();
								dialog.dismiss();
							}
						}
					});
					
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					AlertDialog building = builder.create();
					building.setCancelable(true);
					// The dialog can be dismissed with back but not by tapping outside it.
					building.setCanceledOnTouchOutside(false);
					building.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
					building.show();
				}
				
			}
		});
	}

	private void bindData() {
		// OPENED shows the input, unless sampleNum equals completeNum (e.g. 10 of 10 answered), in
		// which case the input is hidden and the button is disabled.
		if (comprehension.status.equals("OPENED")) {
			answerLayout.setVisibility(View.VISIBLE);
			answerButton.setText(getResources().getString(R.string.answer));
			if (comprehension.sampleNum==comprehension.completeNum) {
				answerLayout.setVisibility(View.GONE);
				answerButton.setText("阅读猜谜被回答完");
				answerButton.setEnabled(false);
			}
		}else if(comprehension.status.equals("FINISHED")){
			answerButton.setEnabled(false);
			answerLayout.setVisibility(View.GONE);
			// FINISHED labels the button from answerStatus; a null or other value keeps the
			// current text.
			if (comprehension.answerStatus!=null) {
				if (comprehension.answerStatus.equals("CORRECT")) {
					answerButton.setText("回答正确");
				}else if(comprehension.answerStatus.equals("WRONG")){
					answerButton.setText("回答错误");
				}
			}
		}else if(comprehension.status.equals("CLOSED")){
			answerButton.setEnabled(false);
			answerLayout.setVisibility(View.GONE);
			answerButton.setText(getResources().getString(R.string.closed));
		}
		questionTitleView.setText(comprehension.title);
		// Reward is award divided by 100, formatted with 2 decimals.
		rewardView.setText("报酬："+DecimalMath.divideToString(comprehension.award, 100d, 2));
		questionView.setText("问题：" + comprehension.question);
		// Wraps the content in a style that caps image width and sets the text color, and stores
		// it back into comprehension.content, which the client below reloads.
		comprehension.content = "<style>img{max-width:100%;height:auto}</style>" + "<div style=\"color:#5d5d5d\">"+comprehension.content+"</div>";
		descWebView.loadDataWithBaseURL(null, comprehension.content, "text/html",
				"UTF-8", null);
		
		descWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Valid URLs open in an external ACTION_VIEW activity; any other URL reloads the
				// local content; returning true stops the WebView from navigating itself.
				boolean validUrl = RegexUtils.isValidUrl(url);
				if (validUrl) {
					Uri uri = Uri.parse(url);
					try {
						Intent intent= new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					view.loadDataWithBaseURL(null, comprehension.content, "text/html",
							"UTF-8", null);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		selectUsersView.setVisibility(View.GONE);
	}

	private void submitAnswer() {
		// Disabled to block double submits; it is enabled again on the rejected-character path and
		// at the end of every callback except the success path.
		answerButton.setEnabled(false);
		String path = "/executors/comprehensions/" + comprehensionId;
		String token = getToken();
		HttpRequester requester = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();
		String answer = answerEdit.getText().toString().trim();
		// Answers containing a backslash, double quote or single quote are rejected before any
		// request.
		if (answer.contains("\\")||answer.contains("\"")||answer.contains("'")) {
			ToastUtils.showMessage(this, "回答中不能包含\" ' \\ 符号");
			answerButton.setEnabled(true);
			return;
		}else{
			params.put("qid", comprehension.qid);
			params.put("answer", answer);
			requester.postRequest(this, path, params, token,
					new HttpRequester.ResultCallback() {
						@Override
						public void onBackListener(final String json, int status) {
							if (status == 200) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									// A 200 body has an int "award" and a boolean "correct".
									int award = jsonObject.getInt("award");
									boolean correct = jsonObject.getBoolean("correct");
									DataApplication application= (DataApplication) getApplication();
									application.setSdkLoaded(true);
									Intent intent= new Intent();
									if (correct) {
										DialogUtils.showDialog(GuessDetailActivity.this, "恭喜您，回答正确，报酬￥"+DecimalMath.divideToString(award, 100d, 2)+"元已入账", null);
										intent.putExtra("answerStatus", "CORRECT");
									}else{
										ToastUtils.showMessage(GuessDetailActivity.this, "很遗憾，您回答错误");
										intent.putExtra("answerStatus", "WRONG");
									}
									intent.putExtra("status", "FINISHED");
									// Result code 2 passes FINISHED and CORRECT or WRONG back to
									// the caller.
									setResult(2, intent);
									answerButton.setEnabled(false);
									answerButton.setText(getResources().getString(R.string.finishedtask));
									// Returns early so that the button stays disabled after a
									// successful answer.
									return;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}  else if (status == 403) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									int code = jsonObject.getInt("code");
									// Code 2: log in again and resubmit on success; the button is
									// enabled again below in the meantime.
									if (code == 2) {
										LoginHelper.login(GuessDetailActivity.this, false, null,
												null, new LoginHelper.LoginListener() {
													@Override
													public void onLoginListener(
															String token,
															int status) {
														if (status == 200) {
															setToken(token);
															submitAnswer();
														}
													}
												});
									} else if (code == 3) {
										String error_msg = jsonObject
												.getString("msg");
										ToastUtils.showMessage(GuessDetailActivity.this,
												error_msg);
									}
								} catch (JSONException e) {
									ToastUtils.showMessage(GuessDetailActivity.this,
											getResources().getString(
													R.string.dialog_error));
								}
							} else if (status == 404) {
								// A 404 is only logged, with no message shown to the user.
								Log.e(tag, status+"");
							} else if (status == 500) {
								ToastUtils.showMessage(GuessDetailActivity.this,
										getResources().getString(
												R.string.dialog_error));
							} else if (status == 0) {
								ToastUtils.showMessage(GuessDetailActivity.this, getResources()
										.getString(R.string.dialog_net_tip));
							}
							answerButton.setEnabled(true);
						}
					});
		}
		
	}
	
}
