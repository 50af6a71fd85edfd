/*
 * Shows the details of one questionnaire passed in through the launching Intent and lets the
 * signed-in user join it, answer it and submit it. onViewsReady reads the extras and draws the
 * views through updateStatusView. The join button loads questions from one of three endpoints,
 * counts the answered ones, and then either offers submitInquiry or opens an answering screen.
 * onResume reloads the inquiry from the server and redraws it. onActivityResult takes the status
 * returned by the answering screen, and the inquiryStatus, talentStatus and newbieStatus fields
 * decide which status is reported back with result code 2.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AExecutorInquiry;
import cn.tm.taskmall.entity.BaseQuestion;
import cn.tm.taskmall.entity.InquiryOptions;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 调查问卷活动界面
 */
public class QuestionnaireDetailActivity extends BaseMenuDetailActivity {
	
	/**
	 * Bound in createContentView and refilled on every updateStatusView call.
	 */
	private TextView titleText, questionNumText, rewardText, descText;

	private Button joinButton;

	/**
	 * Read from the "inquiry" extra and replaced by the server copy in onResume; updateStatusView
	 * reads it with no null check, so the extra must be present.
	 */
	private AExecutorInquiry inquiry;

	private WebView webDesc;

	private View webLine;

	/**
	 * Null makes the join handler parse the response as a talent test or newbie form instead of an
	 * inquiry question list; the join handler sets it to null for those two kinds.
	 */
	private String inquiryStatus;

	/**
	 * Status reported back by the menu button for talent tests and newbie forms; each starts as
	 * "OPENED" and becomes "FINISHED" once updateStatusView or onActivityResult sees that kind
	 * finished.
	 */
	private String talentStatus = "OPENED";
	private String newbieStatus = "OPENED";
	private String inquiryId;

	private boolean isTalent;

	/**
	 * A non-null "belongs" extra marks a newbie registration form, whose questions come from the
	 * register endpoint.
	 */
	private String belongs;

	@Override
	protected void onDestroy() {
		super.onDestroy();
       ((DataApplication) getApplication()).setSdkLoaded(true);
	}

	@Override
	public void onViewsReady() {
		titleView.setText(getResources().getString(R.string.question));

		DataApplication mApplication = (DataApplication)getApplication();
		// The flag stays false while this screen is open, until destroy or a successful submit.
		if (mApplication.isSdkLoaded()) {
			mApplication.setSdkLoaded(false);
		}
		Intent intent = getIntent();
		inquiryId = intent.getStringExtra("inquiryId");
		inquiryStatus = intent.getStringExtra("status");
		isTalent = intent.getBooleanExtra("isTalent", false);
		belongs = intent.getStringExtra("belongs");
		inquiry = (AExecutorInquiry) intent.getSerializableExtra("inquiry");
		selectUsersView.setVisibility(View.GONE);
		if (mSVProgressHUD.isShowing()) {
			mSVProgressHUD.dismiss();
		}
		updateStatusView();

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user who is not logged in is sent to Login, and a user whose credit is below
				// inquiry.credit is refused before any request is made.
				if (getUsers(QuestionnaireDetailActivity.this) == null) {
					Login();
				} else if (users != null && users.credit < inquiry.credit) {
					ToastUtils.showMessage(QuestionnaireDetailActivity.this,
							"信用度过低，无法参与");
					return;
				} else {
					mSVProgressHUD.showWithStatus("加载中...");
					String url = "/executors/inquiries/" + inquiryId
							+ "/questions";

					// A talent test with no id uses the tests endpoint and a newbie form uses the
					// register endpoint; clearing inquiryStatus in both cases routes the parsing
					// below to the matching branch.
					if (inquiryId == null && isTalent) {
						url = "/executors/tests/questions";
						inquiryStatus = null;
					} else if (belongs != null) {
						url = "/executors/extentions/register/questions";
						inquiryStatus = null;
					} else {
						url = "/executors/inquiries/" + inquiryId
								+ "/questions";
					}
					getData(url, inquiry.status,
							new BaseActivity.DataBackCallback() {

								@Override
								public void onDataBackListener(
										String responseString, int ResponseCode) {
									// An empty body skips all parsing and only dismisses the
									// progress indicator.
									if (!responseString.equals("")) {
										List<InquiryOptions> mInquiryOptions = null;
										List<BaseQuestion> mBaseQuestions = null;
										int fillNum = 0;
										int allQuestionNum = 0;
										Gson gson = new Gson();
										boolean noAnswer = false;
										// Talent test: every BaseQuestion whose answered flag is
										// set adds one to fillNum; an unparsable body stops here.
										if (inquiryStatus == null
												&& isTalent) {
											try {
												mBaseQuestions = gson.fromJson(
														responseString,
														new TypeToken<List<BaseQuestion>>() {
														}.getType());
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mBaseQuestions == null) {
												mSVProgressHUD.dismiss();
												return;
											} else {
												allQuestionNum = mBaseQuestions
														.size();
											}
											for (int j = 0; j < mBaseQuestions
													.size(); j++) {
												if (mBaseQuestions.get(j).answered) {
													fillNum += 1;
												}
											}
										} else if (inquiryStatus == null
												&& belongs != null) {
											List<InquiryOptions> mInquiryOption = null;
											try {
												mInquiryOption = gson
														.fromJson(
																responseString,
																new TypeToken<List<InquiryOptions>>() {
																}.getType());
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											LogUtils.logInfo(users.status);
											Intent intent = new Intent();
											intent.putExtra("mInquiryOptions",
													(java.io.Serializable) mInquiryOption);

											intent.setClass(
													QuestionnaireDetailActivity.this,
													QuestionNumberActivity.class);
											intent.putExtra("opened", true);
											intent.putExtra("detail", "list");
											startActivityForResult(intent, 1);
											return;
										} else {
											try {
												mInquiryOptions = gson
														.fromJson(
																responseString,
																new TypeToken<List<InquiryOptions>>() {
																}.getType());
											} catch (JsonSyntaxException e) {
												e.printStackTrace();
											}
											if (mInquiryOptions == null) {
												mSVProgressHUD.dismiss();
												return;
											}

											// Each answered question adds one to fillNum. noAnswer
											// becomes true when an answered question (for RADIO,
											// its chosen option) has a null nextQid, which treats
											// that question as the end of the path. For example,
											// if question 3 of 10 is answered and its chosen radio
											// option has no nextQid, the submit prompt appears
											// with fillNum 3.
											int position = -1;
											for (int i = 0; i < mInquiryOptions
													.size(); i++) {
												if (mInquiryOptions.get(i).answered) {
													fillNum += 1;
													position = -1;
													if ("RADIO".equals(mInquiryOptions
															.get(i).type)
															|| "CHECKBOX"
																	.equals(mInquiryOptions
																			.get(i).type)) {
														for (int j = 0; j < mInquiryOptions
																.get(i).options
																.size(); j++) {
															if (mInquiryOptions
																	.get(i).options
																	.get(j).answered) {
																position = j;
																break;
															}
														}
														// No answered option was found, so this break leaves
														// the outer question loop and no later question is
														// counted.
														if (position == -1) {
															break;
														}
														if ("RADIO"
																.equals(mInquiryOptions
																		.get(i).type)) {
															if (mInquiryOptions.get(i).options
																	.get(position).nextQid != null) {
																if (mInquiryOptions
																		.get(i).options
																		.get(position).nextQid
																		.equals(mInquiryOptions
																				.get(i).id)) {
																	position = -1;
																}
															} else {
																noAnswer = true;
															}
														} else {
															if (mInquiryOptions
																	.get(i).nextQid != null) {
																if (mInquiryOptions
																		.get(i).nextQid
																		.equals(mInquiryOptions
																				.get(i).id)) {
																}
															} else {
																noAnswer = true;
															}
														}
													} else if ("MATRIX_RADIO"
															.equals(mInquiryOptions
																	.get(i).type)
															|| "MATRIX_CHECKBOX"
																	.equals(mInquiryOptions
																			.get(i).type)) {
														// Counts matrix rows that have at least one answered
														// column. The question only counts as complete when
														// every row does. Rows as parsed from the server carry
														// no local answers (null) and count as unanswered.
														int isAnswerOver = 0;
														for (int j = 0; j < mInquiryOptions
																.get(i).matrices.questions
																.size(); j++) {
															for (int k = 0; mInquiryOptions.get(i).matrices.questions
																	.get(j).localOptionAnswered != null
																	&& k < mInquiryOptions
																	.get(i).matrices.questions
																	.get(j).localOptionAnswered.length; k++) {
																if (mInquiryOptions
																		.get(i).matrices.questions
																		.get(j).localOptionAnswered[k]) {
																	isAnswerOver += 1;
																	break;
																}
															}
														}

														// The nextQid check runs only when every row has an
														// answer: 4 rows with 3 answered gives isAnswerOver
														// 3, which is below 4, so noAnswer stays unchanged.
														if (isAnswerOver >= mInquiryOptions
																.get(i).matrices.questions
																.size()) {
															if (mInquiryOptions
																	.get(i).nextQid != null) {
																if (mInquiryOptions
																		.get(i).nextQid
																		.equals(mInquiryOptions
																				.get(i).id)) {
																}
															} else {
																noAnswer = true;
															}
														}
													} else {
														if (mInquiryOptions
																.get(i).nextQid != null) {
															if (mInquiryOptions
																	.get(i).nextQid
																	.equals(mInquiryOptions
																			.get(i).id)) {
															}
														} else {
															noAnswer = true;
														}
													}
												}
											}
										}

										// Inquiry options take precedence over test questions when
										// the total is set.
										if (mInquiryOptions != null) {
											allQuestionNum = mInquiryOptions
													.size();
										} else if (mBaseQuestions != null) {
											allQuestionNum = mBaseQuestions
													.size();
										}
										// Offers submission when every question is answered or the
										// answer path has reached its end; for example, 5 answered
										// out of 5 shows the dialog.
										if (allQuestionNum == fillNum
												|| noAnswer) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													QuestionnaireDetailActivity.this);
											builder.setTitle(getResources()
													.getString(
															R.string.dialog_title));
											builder.setMessage("您已回答所有题目，是否提交完成本调查");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															submitInquiry();
														}
													});
											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											AlertDialog dialog = builder
													.create();
											dialog.setCancelable(true);
											// The back key can cancel the dialog, but a touch
											// outside it cannot.
											dialog.setCanceledOnTouchOutside(false);
											dialog.show();
											mSVProgressHUD.dismiss();
											return;
										} else {
											Intent intent = new Intent();
											// A non-null inquiryStatus means a regular inquiry
											// answered in QuestionNumberActivity; otherwise the
											// talent questions go to BaseQuestionActivity with
											// isJump false. Both screens report back through
											// onActivityResult under request code 1.
											if (inquiryStatus != null) {
												intent.setClass(
														QuestionnaireDetailActivity.this,
														QuestionNumberActivity.class);
												intent.putExtra(
														"mInquiryOptions",
														(java.io.Serializable) mInquiryOptions);
												intent.putExtra("inquiryId",
														inquiryId);
											} else {
												intent.setClass(
														QuestionnaireDetailActivity.this,
														BaseQuestionActivity.class);
												intent.putExtra("isJump", false);
												intent.putExtra(
														"mBaseQuestions",
														(java.io.Serializable) mBaseQuestions);
											}
											startActivityForResult(intent, 1);
										}
									}
									mSVProgressHUD.dismiss();
								}
							});
				}
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The status reported to the caller depends on the kind: talent test first, then
				// newbie form, then the regular inquiry status.
				if (isTalent) {
					intent.putExtra("status", talentStatus);
				} else if(!TextUtils.isEmpty(belongs)){
					intent.putExtra("status", newbieStatus);
				} else {
					intent.putExtra("status", inquiryStatus);
				}
				setResult(2, intent);
				finish(QuestionnaireDetailActivity.this);

			}
		});
	}

	/**
	 * Maps inquiry.status to the join button and fills the text views. OPENED with a nonzero
	 * sampleNum equal to completeNum (such as 50 of 50) disables the button as fully taken; a
	 * sampleNum of 0 skips that check.
	 */
	private void updateStatusView() {
		if ("OPENED".equals(inquiry.status)) {
			joinButton.setText(getResources().getString(R.string.partIn));
			if (inquiry.sampleNum!= 0 && inquiry.sampleNum == inquiry.completeNum) {
				joinButton.setText("调查问卷被领完");
				joinButton.setEnabled(false);
			}
		} else if ("INPROGRESS".equals(inquiry.status)) {
			joinButton.setText(getResources().getString(R.string.partIn));
		} else if ("FINISHED".equals(inquiry.status)) {
			joinButton.setEnabled(false);
			if (inquiryStatus != null) {
				// A passed status of CLOSED overrides FINISHED, and the inquiry object is
				// rewritten to match.
				if ("CLOSED".equals(inquiryStatus)) {
					inquiry.status = "CLOSED";
					joinButton.setText(getResources().getString(
							R.string.closed));
				} else {
					joinButton.setText(getResources().getString(
							R.string.finishedtask));
				}
			} else {
				joinButton.setText(getResources().getString(
						R.string.finishedtask));
			}
			// Records completion so the menu button reports FINISHED for tests and newbie forms.
			if (isTalent) {
				talentStatus = "FINISHED";
			}else if(!TextUtils.isEmpty(belongs)){
				newbieStatus = "FINISHED";
			}
		} else if ("CLOSED".equals(inquiry.status)) {
			joinButton.setEnabled(false);
			joinButton.setText(getResources().getString(R.string.closed));
		}
		titleText.setText(inquiry.title);
		questionNumText.setText("题数：" + inquiry.questionNum);
		rewardText
				.setText("报酬：" + DecimalMath.divideToString(inquiry.actualAward, 100.0, 2) + "元");
		descText.setText(inquiry.description);
		if (inquiry.content != null) {
			mSVProgressHUD.showWithStatus("加载中...");
			// Wraps the HTML in a style that limits image width and sets the text colour; the
			// wrapped string is stored back into inquiry.content.
			inquiry.content = "<style>img{max-width:100%;height:auto}</style></style><div style=\"color:#5d5d5d\">"
					+ inquiry.content + "</div>";
			webDesc.loadDataWithBaseURL(null,
					inquiry.content, "text/html", "UTF-8", null);
			webDesc.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Valid URLs open outside the app through a VIEW intent after "%20" is
					// removed, and anything else reloads the description. Returning true stops the
					// WebView from navigating itself.
					if (RegexUtils.isValidUrl(url)) {
						url = url.replaceAll("%20", "");
						Uri uri = Uri.parse(url);
						try {
							Intent it = new Intent("android.intent.action.VIEW", uri);
							startActivity(it);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						view.loadDataWithBaseURL(null,
								inquiry.content, "text/html", "UTF-8", null);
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
			webDesc.setVisibility(View.GONE);
			webLine.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSVProgressHUD.dismiss();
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
			getData("/executors/inquiries/" + inquiryId, inquiry.status,
					new BaseActivity.DataBackCallback() {

						@Override
						public void onDataBackListener(String responseString,
								int ResponseCode) {
							if (ResponseCode == 200) {
								Gson gson = new Gson();
								try {
									inquiry = gson
											.fromJson(responseString,
													AExecutorInquiry.class);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
								if (inquiry != null) {
									updateStatusView();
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
		View rootView = View.inflate(this,
				R.layout.activity_questionnaire_detail, null);
		titleText = (TextView) rootView.findViewById(R.id.tv_questiontitle);
		questionNumText = (TextView) rootView
				.findViewById(R.id.tv_questionnumber);
		rewardText = (TextView) rootView.findViewById(R.id.tv_reward);
		descText = (TextView) rootView.findViewById(R.id.tv_desc);
		webDesc = (WebView) rootView.findViewById(R.id.web_desc);
		webLine = rootView.findViewById(R.id.webline);
		joinButton = (Button) rootView.findViewById(R.id.btn_join);
		return rootView;
	}

	/**
	 * On a 200 response, restores the sdk-loaded flag, marks the inquiry FINISHED, disables
	 * joining and shows the earned reward; any other code changes nothing.
	 */
	private void submitInquiry() {
		// A talent test has no inquiryId and is submitted as a test, as its questions are loaded.
		postResultData(inquiryId == null && isTalent ? "/executors/tests/questions" : "/executors/inquiries/" + inquiryId, null,
				new BaseActivity.DataBackCallback() {

					@Override
					public void onDataBackListener(String responseString,
							int ResponseCode) {
						if (ResponseCode == 200) {
							((DataApplication) getApplication()).setSdkLoaded(true);

							joinButton.setEnabled(false);
							inquiry.status = "FINISHED";
							joinButton.setText(getResources().getString(
									R.string.finishedtask));
							DialogUtils
									.showDialog(
											QuestionnaireDetailActivity.this,
											"恭喜您，您已完成本调查，报酬￥"
													+ DecimalMath.divideToString(inquiry.actualAward, 100.0, 2)
													+ "元已入账", null);

						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			inquiryStatus = data.getStringExtra("status");
			inquiry.status = inquiryStatus;
			boolean isTest = data.getBooleanExtra("isTalent", false);
			// The returned "belongs" extra, not the field of the same name, decides which
			// completion message is shown.
			String belongs = data.getStringExtra("belongs");
			LogUtils.logInfo(inquiryStatus);
			if (inquiryStatus.equals("INPROGRESS")) {
				joinButton.setText(getResources().getString(R.string.partIn));
			} else if (inquiryStatus.equals("FINISHED")) {
				joinButton.setEnabled(false);
				joinButton.setText(getResources().getString(
						R.string.finishedtask));
				// A regular inquiry shows its reward; a newbie form shows the newbie message and
				// records completion.
				if (!isTest && TextUtils.isEmpty(belongs)) {
					DialogUtils
							.showDialog(
									QuestionnaireDetailActivity.this,
									"恭喜您，您已完成本调查，报酬￥"
											+ DecimalMath.divideToString(inquiry.actualAward, 100.0, 2)
											+ "元已入账", null);
				} else {
					if(!TextUtils.isEmpty(belongs)){
						DialogUtils.showDialog(
								QuestionnaireDetailActivity.this,
								"恭喜您，您已完成新手问卷，报酬￥"
										+ DecimalMath.divideToString(inquiry.actualAward, 100.0, 2)
										+ "元已入账", null);
						newbieStatus = "FINISHED";
					} else {
						// Talent test: the returned title is stored on the current user in the
						// application, and an award of 0 shows the no-correct-answers message
						// instead of the reward.
						int award = data.getIntExtra("award", 0);
						String title = data.getStringExtra("title");
						int correctQuesNum = data.getIntExtra(
								"correctQuesNum", 0);
						users.title = title;
						((DataApplication) getApplication())
								.setCurrentUser(users);
						talentStatus = "FINISHED";
						if (award == 0) {
							DialogUtils.showDialog(
									QuestionnaireDetailActivity.this, "恭喜您，您已完成才能测试，获得【" + title
											+ "】称号,很遗憾，您没有答对一道题，没有奖励。", null);
						} else {
							DialogUtils
									.showDialog(
											QuestionnaireDetailActivity.this,
											"恭喜您，您已完成才能测试，获得【"
													+ title
													+ "】称号，共答对【"
													+ correctQuesNum
													+ "】道题，获得"
													+ DecimalMath.divideToString(
													award, 100.0, 2) + "元奖励。",
											null);
						}
					}
				}

			}
			// Reports the new status back with result code 2 without closing this screen.
			Intent intent = new Intent();
			intent.putExtra("status", inquiryStatus);
			setResult(2, intent);
		}
	}
}
