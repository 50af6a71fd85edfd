/*
 * Shows a publisher's detail screen for one online-boost task, or for an e-commerce task when a
 * moduleType extra is present, built from an APOnLineBoost passed in the launching intent.
 * createContentView binds the views, onViewsReady reads the intent extras and wires the click
 * handlers, and refreshViews repaints labels and buttons from two statuses: the activity's own
 * status field and boost.status. Button actions call server paths through inherited helpers such
 * as getData, Payments, cancelOnLineBoost, deleteOnLineBoost, getQuantities and getResultData. On
 * success they update status, hasPaid, remainingMoney and the result intent handed back to the
 * caller. onPause sets needRefresh, so a later onResume re-fetches the boost and repaints.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.APOnLineBoost;
import cn.tm.taskmall.entity.OnLineQuantities;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.entity.POnLineBoostTops;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POnLineBoostActivity extends BaseMenuDetailActivity {

	private WebView webView;
	private LinearLayout contentLayout;
	private TextView questionTitleView;
	private TextView sampleNumView;
	private TextView rewardView;
	private TextView timeView;
	private TextView typeView;
	private TextView descView;
	private Button previewButton;
	private TextView topView;
	private TextView topMoneyView;
	private RelativeLayout topsLayout;
	private Button receiveButton3;

	private Button applyButton;
	private String boostId;
	/**
	 * Status the caller opened this page with, such as EDITING, PAID, INPROGRESS or FINISHED. It
	 * is kept apart from boost.status and is changed here after payment, cancellation and an edit
	 * result.
	 */
	private String status;
	/**
	 * When non-null, the ecommerces server paths are used instead of the onlineboosts ones, and
	 * selectUsersView is shown in place of applyButton.
	 */
	private String moduleType;
	/**
	 * Set by onPause and cleared once refreshOnResume's fetch returns, so only a return to the
	 * screen triggers a reload, not the first resume.
	 */
	private boolean needRefresh = false;
	/**
	 * Reused holder for the steps loaded in deleteOrOpenEnter; it is cleared and refilled on each
	 * load rather than replaced.
	 */
	private List<OnLineSteps> steps;
	private APOnLineBoost boost;
	/**
	 * Request code for the edit page. It is also used as the result code for everything this
	 * screen returns to its caller.
	 */
	private static final int REQUEST_CODE = 1;
	private static final int REQUEST_CODE_TOP = 2;
	/** 是否已支付 */
	private boolean hasPaid;
	/** 支付金额 */
	private double payMoney;
	/** 余额 */
	private double remainingMoney;

	private LinearLayout progressLayout;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the edit page counts, and both codes must equal REQUEST_CODE. Its int
		// payMoney is forwarded to the caller as an in-progress task. Because onActivityResult
		// runs before onResume, the refresh that follows already sees the new status.
		if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE) {
			int payMoney = data.getIntExtra("payMoney", 0);
			Intent intent = new Intent();
			intent.putExtra("payMoney", payMoney);
			intent.putExtra("type", "ONLINEBOOST");
			intent.putExtra("status", "INPROGRESS");
			status = "INPROGRESS";
			this.setResult(REQUEST_CODE, intent);
		}
	}

	@Override
	public View createContentView() {
		View view = View.inflate(this, R.layout.activity_ponlineboost_detail, null);
		questionTitleView = (TextView) view.findViewById(R.id.tv_questiontitle);

		sampleNumView = (TextView) view.findViewById(R.id.tv_sampleNum);
		rewardView = (TextView) view.findViewById(R.id.tv_reward);
		timeView = (TextView) view.findViewById(R.id.tv_time);
		descView = (TextView) view.findViewById(R.id.tv_desc);

		webView = (WebView) view.findViewById(R.id.web_content);
		contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);

		applyButton = (Button) view.findViewById(R.id.btn_apply);

		receiveButton3 = (Button) view.findViewById(R.id.btn_receive);

		previewButton = (Button) view.findViewById(R.id.btn_preview);

		progressLayout = (LinearLayout) view.findViewById(R.id.ll_detail_progress);

		topView = (TextView) view.findViewById(R.id.tv_top);
		topMoneyView = (TextView) view.findViewById(R.id.tv_top_money);
		topsLayout = (RelativeLayout) view.findViewById(R.id.rl_tops);

		typeView = (TextView) view.findViewById(R.id.tv_type);

		initFooter(view);
		initDeatilProgresssHeader(view);

		orderLayout.setVisibility(View.GONE);
		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewsReady() {
		super.onViewsReady();

		Intent intent = getIntent();
		boostId = intent.getStringExtra("boostId");
		status = intent.getStringExtra("status");
		String type = intent.getStringExtra("type");
		moduleType = intent.getStringExtra("moduleType");
		// Snapshot of the stored user balance at open time. Later payment and cancel steps adjust
		// or re-read it.
		remainingMoney = this.getUsers(this).remainingMoney;
		// refreshViews and every click handler read boost, so the launching intent is expected to
		// carry it.
		boost = (APOnLineBoost) intent.getSerializableExtra("mAPOnLineBoost");

		// Any non-null type extra hides the progress header, whatever its value.
		if (type != null) {
			progressLayout.setVisibility(View.GONE);
		}

		// The e-commerce variant shows the delete/enroll button instead of applyButton and hides
		// the pinning row. refreshViews repeats the button choice with TextUtils.isEmpty.
		if (moduleType != null) {
			titleView.setText(getResources().getString(R.string.electricity));
			topsLayout.setVisibility(View.GONE);
			selectUsersView.setVisibility(View.VISIBLE);
			applyButton.setVisibility(View.GONE);
		} else {
			selectUsersView.setVisibility(View.GONE);
			titleView.setText(getResources().getString(R.string.onreviews));
			applyButton.setVisibility(View.VISIBLE);
		}

		refreshViews();

		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only EDITING and PAID report back. payMoney is sent only if paid here, converted
				// to hundredths: 12.34 yuan becomes 1234.
				if (status.equals("EDITING") || status.equals("PAID")) {
					Intent intent = new Intent();
					intent.putExtra("status", status);
					if (hasPaid) {
						intent.putExtra("payMoney", (int) DecimalMath.multiply2(payMoney, 100));
					}
					POnLineBoostActivity.this.setResult(REQUEST_CODE, intent);
				}
				POnLineBoostActivity.this.finish(POnLineBoostActivity.this);
			}
		});

		selectUsersView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteOrOpenEnter();
			}
		});

		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteOrOpenEnter();
			}
		});

		previewButton.setOnClickListener(new OnClickListener() {
			private String url;

			@Override
			public void onClick(View v) {
				// Blocks double taps until the server callback re-enables the button.
				previewButton.setClickable(false);

				if (moduleType != null) {
					url = "/publishers/ecommerces/" + boostId + "/procedures";
				} else {
					url = "/publishers/onlineboosts/" + boostId + "/procedures";
				}

				// In EDITING the preview button acts as "edit" and opens the editor. Otherwise a
				// CLOSED boost opens the refund dialog, and any other boost shows its steps
				// read-only with showcommit false.
				if (status.equals("EDITING")) {
					openReviewsPage(url);
				} else {
					if (boost.status.equals("CLOSED")) {
						Intent intent = new Intent(POnLineBoostActivity.this, DialogActivity.class);
						intent.putExtra("type", "OnLine");
						intent.putExtra("status", "REFUND");
						intent.putExtra("isCode", true);
						startActivity(intent);
					} else {
						getData(url, status, new DataBackCallback() {

							@Override
							public void onDataBackListener(String result, int code) {
								// An empty body or a JSON parse failure leaves steps null, so no
								// page opens and only the button is re-enabled.
								if (!result.equals("")) {
									Gson gson = new Gson();
									List<OnLineSteps> steps = null;
									try {
										steps = gson.fromJson(result, new TypeToken<List<OnLineSteps>>() {
										}.getType());
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									if (steps != null) {
										Intent intent = new Intent(POnLineBoostActivity.this, OnLineSetpsActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("OnLineSteps", (Serializable) steps);
										intent.putExtras(bundle);
										intent.putExtra("showcommit", false);
										intent.putExtra("boostId", boostId);
										intent.putExtra("status", status);
										intent.putExtra("moduleType", moduleType);
										startActivity(intent);
									}
								}
								previewButton.setClickable(true);
							}
						});
					}
				}
			}

			protected void openReviewsPage(String url) {
				// Any PayTaskActivity still on the activity stack is finished before the editor
				// opens.
				for (Activity activity : ActivityStack.getInstance().activities) {
					if (activity instanceof PayTaskActivity) {
						((PayTaskActivity) activity).finish((PayTaskActivity) activity);
					}
				}

				getData(url, status, new DataBackCallback() {

					@Override
					public void onDataBackListener(String result, int code) {
						// The editor opens even when the steps fail to load. The steps bundle
						// entry is added only when parsing succeeded.
						List<OnLineSteps> steps = null;
						if (!result.equals("")) {
							Gson gson = new Gson();
							try {
								steps = gson.fromJson(result, new TypeToken<List<OnLineSteps>>() {
								}.getType());
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}

						}
						Intent intent = new Intent(POnLineBoostActivity.this, PublisherOnReviewsActivity.class);

						Bundle bundle = new Bundle();
						bundle.putSerializable("APOnLineBoost", boost);
						if (steps != null) {
							bundle.putSerializable("OnLineSteps", (Serializable) steps);
						}
						intent.putExtras(bundle);
						intent.putExtra("boostId", boostId);
						intent.putExtra("moduleType", moduleType);
						startActivity(intent);
						previewButton.setClickable(true);
					}
				});
			}
		});

		receiveButton3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				receiveButton3.setClickable(false);
				// Dispatch on the local status. INPROGRESS and FINISHED open the editor in ADD
				// mode for running or BANNED boosts and in NEW mode for REFUNDED or CLOSED ones.
				// EDITING shows the rejection reason or starts payment, and PAID cancels.
				if (status.equals("INPROGRESS")) {
					if (boost.status.equals("INPROGRESS") || boost.status.equals("BANNED")) {
						openEditPage("ADD");
					} else if (boost.status.equals("REFUNDED") || boost.status.equals("CLOSED")) {
						openEditPage("NEW");
					}
				} else if (status.equals("EDITING")) {
					if (boost.status.equals("REJECTED")) {
						Intent intent = new Intent(POnLineBoostActivity.this, DialogActivity.class);
						intent.putExtra("type", "OnLine");
						intent.putExtra("reason", boost.reason);
						intent.putExtra("status", boost.status);
						intent.putExtra("isCode", true);
						startActivity(intent);
					} else {
						// A zero sample count, award or stop time counts as missing, just like a
						// null title or description.
						if (boost.title == null || boost.sampleNum == 0 || boost.award == 0 || boost.description == null || boost.stopTime == 0) {
							ToastUtils.showMessage(POnLineBoostActivity.this, "数据不全，请重新编辑");
							receiveButton3.setClickable(true);
						} else {
							String url;
							if (moduleType != null) {
								url = "/publishers/ecommerces/" + boostId + "/procedures";
							} else {
								url = "/publishers/onlineboosts/" + boostId + "/procedures";
							}
							// The steps are fetched here only to confirm the task has some. A
							// non-empty body leads to the payment prompt.
							getData(url, status, new DataBackCallback() {

								@Override
								public void onDataBackListener(String result, int code) {
									if (!result.equals("")) {
										showPayConfirm();
									} else {
										receiveButton3.setClickable(true);
										ToastUtils.showMessage(POnLineBoostActivity.this, "数据不全，请重新编辑");
									}
								}
							});
						}
					}
				} else if (status.equals("PAID")) {
					mSVProgressHUD.showWithStatus("请稍候...");
					cancelOnLineBoost(boostId, moduleType, new DataBackCallback() {
						@Override
						public void onDataBackListener(String result, int code) {
							mSVProgressHUD.dismiss();
							// A 204 reply is the only success case. On any other code, only the
							// button is re-enabled.
							if (code == 204) {
								ToastUtils.showMessage(POnLineBoostActivity.this, "撤销成功");
								needRefresh = true;
								status = "EDITING";
								refreshOnResume();
								// If the task was not paid in this session, the refund is added
								// locally and saved to the stored user: award 150 with sampleNum
								// 10 adds 1500. If it was paid here, the stored balance is re-read
								// instead.
								if (!hasPaid) {
									remainingMoney += boost.award * boost.sampleNum;
									users = getUsers(POnLineBoostActivity.this);
									users.remainingMoney = remainingMoney;
									setUsers(users);
								} else {
									remainingMoney = getUsers(POnLineBoostActivity.this).remainingMoney;
									hasPaid = false;
								}
								Intent intent = new Intent();
								intent.putExtra("type", "ONLINEBOOST");
								intent.putExtra("status", "EDITING");
								POnLineBoostActivity.this.setResult(REQUEST_CODE, intent);
								LogUtils.logInfo("撤销后-->" + DecimalMath.format2(DecimalMath.multiply2(remainingMoney, 0.01)));
								receiveButton3.setEnabled(false);
							}
							receiveButton3.setClickable(true);
						}
					});
				} else if (status.equals("FINISHED")) {
					if (boost.status.equals("REFUNDED") || boost.status.equals("CLOSED")) {
						openEditPage("NEW");
					} else if (boost.status.equals("BANNED") || boost.status.equals("INPROGRESS")) {
						openEditPage("ADD");
					}
				}

			}

			// The argument is sent as the editor's type extra ("ADD" or "NEW"). The editor's
			// result comes back through onActivityResult with REQUEST_CODE.
			private void openEditPage(String add) {
				Intent intent = new Intent(POnLineBoostActivity.this, PublisherOnLineBoostEditActivity.class);
				intent.putExtra("type", add);
				intent.putExtra("boostId", boostId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mAPOnLineBoost", boost);
				intent.putExtras(bundle);
				if (moduleType != null) {
					intent.putExtra("moduleType", moduleType);
				}
				startActivityForResult(intent, REQUEST_CODE);
				// The button is released as soon as the editor is launched, not when it returns.
				receiveButton3.setClickable(true);
			}

			protected void showPayConfirm() {
				// Total cost rounded to two decimals: award 150 and sampleNum 10 give 1500 / 100 =
				// 15.00 yuan.
				payMoney = Double.parseDouble(DecimalMath.divideToString(boost.award * boost.sampleNum, 100, 2));
				AlertDialog.Builder builder = new AlertDialog.Builder(POnLineBoostActivity.this);
				builder.setTitle(getResources().getString(R.string.dialog_title));
				builder.setMessage("您需要支付［" + DecimalMath.format2(payMoney) + " 元]," + "是否确认支付？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both sides are compared in yuan. A balance of 1000 becomes 10.00, which
						// is below 15.00, so a recharge toast shows and no payment request is
						// sent.
						if (payMoney > DecimalMath.multiply2(remainingMoney, 0.01)) {
							ToastUtils.showMessage(POnLineBoostActivity.this, "余额不足，请充值");
							receiveButton3.setClickable(true);
						} else {
							LogUtils.logInfo("付款前-->" + DecimalMath.format2(DecimalMath.multiply2(remainingMoney, 0.01)));
							startPayment();
						}
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						receiveButton3.setClickable(true);
					}
				});
				Dialog dialog = builder.create();
				// The back key can cancel the dialog but a touch outside cannot. The cancel
				// listener re-enables the button just as the negative button does.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						receiveButton3.setClickable(true);
					}
				});
				dialog.show();
			}
		});

		topView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openTopPage();
			}
		});
	}

	/** 编辑中时删除任务，否则加载步骤与数量后打开详情页 */
	private void deleteOrOpenEnter() {
		// The same handler serves both selectUsersView and applyButton. It deletes the task only
		// while editing, and otherwise loads steps and quantities for the enrollment page.
		if ("EDITING".equals(status)) {
			deleteOnLineBoost(boostId, "EDITING", moduleType, new DataBackCallback() {
				@Override
				public void onDataBackListener(String result, int code) {
					if (code == 204) {
						ToastUtils.showMessage(POnLineBoostActivity.this, "删除成功");
						Intent intent = new Intent();
						intent.putExtra("delete", true);
						POnLineBoostActivity.this.setResult(REQUEST_CODE, intent);
						POnLineBoostActivity.this.finish(POnLineBoostActivity.this);
					}
				}
			});
		} else {
			String url;
			if (moduleType != null) {
				url = "/publishers/ecommerces/" + boostId + "/procedures";
			} else {
				url = "/publishers/onlineboosts/" + boostId + "/procedures";
			}

			getData(url, status, new DataBackCallback() {
				@Override
				public void onDataBackListener(String result, int code) {
					if (!result.equals("")) {
						Gson gson = new Gson();
						List<OnLineSteps> steps = null;
						try {
							steps = gson.fromJson(result, new TypeToken<List<OnLineSteps>>() {
							}.getType());
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						if (steps != null) {
							// Copies into the field list in place, so the bundle below always
							// refers to the latest load.
							if (POnLineBoostActivity.this.steps == null) {
								POnLineBoostActivity.this.steps = new ArrayList<OnLineSteps>();
							}
							POnLineBoostActivity.this.steps.clear();
							POnLineBoostActivity.this.steps.addAll(steps);
							getQuantities(boostId, moduleType, new DataBackCallback() {

								@Override
								public void onDataBackListener(String result, int code) {
									// A failed quantities parse still opens the page, with a null
									// OnLineQuantities entry.
									OnLineQuantities q = null;
									try {
										q = new Gson().fromJson(result, OnLineQuantities.class);
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									}
									Intent intent = new Intent(POnLineBoostActivity.this, PEnterOnLineActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("OnLineSteps", (Serializable) POnLineBoostActivity.this.steps);
									bundle.putSerializable("OnLineQuantities", q);
									intent.putExtras(bundle);
									intent.putExtra("boostId", boostId);
									intent.putExtra("status", status);
									intent.putExtra("taskTitle", boost.title);
									intent.putExtra("taskDesc", boost.description);
									intent.putExtra("stopTime", boost.stopTime);

									if (moduleType != null) {
										intent.putExtra("moduleType", moduleType);
									}
									startActivity(intent);
								}
							});
						}
					}
				}
			});
		}
	}

	/** 打开置顶页面 */
	private void openTopPage() {
		// The progress indicator is shown only if it is not already showing, and dismissed only if
		// it is, so repeated taps don't stack it.
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}
		Map<String, String> params = new HashMap<>();
		params.put("boostId", boostId);
		getResultData("/publishers/onlineboosts/payments/tops", params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String retMessage, int retCode) {
				// Both 200 and 404 open the pinning page. The tops bundle entry is added only when
				// the body is non-empty, so a 404 with no body opens it with no list.
				if (retCode == 200 || retCode == 404) {
					Intent intent = new Intent(POnLineBoostActivity.this, POnLineBoostTopActivity.class);
					if (!TextUtils.isEmpty(retMessage)) {
						Gson gson = new Gson();
						List<POnLineBoostTops> tops = null;
						try {
							tops = gson.fromJson(retMessage, new TypeToken<List<POnLineBoostTops>>() {
							}.getType());
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}

						Bundle bundle = new Bundle();
						bundle.putSerializable("POnLineBoostTops", (Serializable) tops);
						intent.putExtras(bundle);
					}
					intent.putExtra("moduleType", moduleType);
					intent.putExtra("boostId", boostId);
					intent.putExtra("title", boost.title);
					startActivityForResult(intent, REQUEST_CODE_TOP);
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}

		});
	}

	/**
	 * 刷新页面
	 */
	@SuppressLint("NewApi")
	private void refreshViews() {
		previewButton.setVisibility(View.VISIBLE);
		// Normalizes a null status to the empty string so the equals calls below cannot throw on
		// it.
		if (boost.status == null) {
			boost.status = "";
		}
		// Each repaint first resets both buttons and the pinning row to defaults. Only the
		// matching status branch below changes them.
		previewButton.setEnabled(true);
		receiveButton3.setEnabled(true);
		receiveButton3.setClickable(true);

		if (TextUtils.isEmpty(moduleType)) {
			selectUsersView.setVisibility(View.GONE);
			applyButton.setVisibility(View.VISIBLE);
		} else {
			selectUsersView.setVisibility(View.VISIBLE);
			applyButton.setVisibility(View.GONE);
		}

		// Pinning stays disabled and unpriced unless the BANNED/INPROGRESS branch below turns it
		// on.
		topView.setClickable(false);
		topView.setEnabled(false);
		topView.setText("任务审核通过后可在我的发布-进行中选择置顶");
		topView.setCompoundDrawables(null, null, null, null);
		topMoneyView.setVisibility(View.GONE);

		// A local EDITING status wins over boost.status. The edit-mode labels apply even if the
		// server already reports another state.
		if ("EDITING".equals(status) || boost.status == null) {
			if (TextUtils.isEmpty(moduleType)) {
				applyButton.setVisibility(View.GONE);
			}

			selectUsersView.setVisibility(View.VISIBLE);
			selectUsersView.setText("删除");
			previewButton.setText("编	辑");
			previewButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
			previewButton.setTextColor(getResources().getColor(R.color.general));

			if (boost.status.equals("REJECTED")) {
				receiveButton3.setText("驳回原因");
			} else {
				receiveButton3.setText(getResources().getString(R.string.btnenterpay));
			}
		} else if ("PAID".equals(boost.status)) {
			if (TextUtils.isEmpty(moduleType)) {
				applyButton.setVisibility(View.GONE);
			} else {
				selectUsersView.setVisibility(View.GONE);
			}

			previewButton.setBackground(null);
			previewButton.setText("待审核");
			previewButton.setEnabled(false);
			previewButton.setTextColor(getResources().getColor(R.color.btn_online));
			receiveButton3.setText("撤	销");
		} else if ("REJECTED".equals(boost.status)) {
			if (TextUtils.isEmpty(moduleType)) {
				applyButton.setVisibility(View.GONE);
			}

			previewButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
			previewButton.setText("重新编辑");
			previewButton.setTextColor(getResources().getColor(R.color.general));
			receiveButton3.setText("驳回原因");
		} else if ("CLOSED".equals(boost.status) || "REFUNDED".equals(boost.status)) {
			// When every sample is completed there is nothing left to refund, so the refund button
			// stays disabled.
			if (boost.completeNum == boost.sampleNum) {
				previewButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
				previewButton.setText("退款");
				previewButton.setTextColor(getResources().getColor(R.color.write));
				previewButton.setClickable(false);
				previewButton.setEnabled(false);
			} else {
				previewButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
				previewButton.setTextColor(getResources().getColor(R.color.general));

				// Whole days until stopTime plus seven days, truncated by integer division. If
				// stopTime was 2.5 days ago, 4.5 days remain, giving "4天后可退款". Under one day left
				// gives 0 and enables refund. The 7-day product, 604800000, still fits in an int.
				int days = (int) ((boost.stopTime + (1000 * 60 * 60 * 24 * 7) - TimeUtils.currentMillis()) / (1000 * 60 * 60 * 24));

				if (days > 0) {
					previewButton.setText(days + "天后可退款");
					previewButton.setClickable(false);
					previewButton.setEnabled(false);
				} else {
					previewButton.setText("退款");
					previewButton.setClickable(true);
				}
			}

			receiveButton3.setText("重新开放");
		} else if ("BANNED".equals(boost.status) || "INPROGRESS".equals(boost.status)) {
			previewButton.setBackground(getResources().getDrawable(R.drawable.btn_answers_cancel_selector));
			previewButton.setTextColor(getResources().getColor(R.color.general));
			previewButton.setText("预	览");
			receiveButton3.setText("增	量");

			topView.setText("选择置顶");
			topView.setClickable(true);
			topView.setEnabled(true);
			Drawable rightDrawable = getResources().getDrawable(R.drawable.go);
			rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
			topView.setCompoundDrawables(null, null, rightDrawable, null);
			topMoneyView.setVisibility(View.VISIBLE);
			// topFee is in hundredths and shown in yuan with two decimals.
			String value = "￥" + DecimalMath.format2(DecimalMath.divide2(boost.topFee, 100, 2));
			topMoneyView.setText(value);
		}

		// The publish step is always marked. Pay, audit and finish steps are marked only for
		// positive timestamps, so zero means not reached.
		setProgressStep(longToDate(boost.addTime), "publisher");
		if (boost.payTime > 0) {
			setProgressStep(longToDate(boost.payTime), "pay");
		}
		if (boost.checkTime > 0) {
			setProgressStep(longToDate(boost.checkTime), "audit");
		}
		if (boost.finishTime > 0) {
			setProgressStep(longToDate(boost.finishTime), "finished");
		}

		if (!TextUtils.isEmpty(boost.typeName)) {
			typeView.setText(boost.typeName);
		}

		questionTitleView.setText(boost.title);
		if (boost.status != null) {
			if (boost.status.equals("BANNED")) {
				questionTitleView.setText(boost.title + "(暂停中)");
				SpannableStringBuilder builder = new SpannableStringBuilder(questionTitleView.getText().toString());
				ForegroundColorSpan yellowSpan = new ForegroundColorSpan(getResources().getColor(R.color.btn_online));
				// Colors only the last five characters, which is exactly the appended "(暂停中)"
				// suffix.
				builder.setSpan(yellowSpan, questionTitleView.getText().toString().length() - 5, questionTitleView.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				questionTitleView.setText(builder);
			}
		}
		rewardView.setText("报酬：" + DecimalMath.divideToString(boost.award, 100, 2));
		String time = longToDate(boost.stopTime);
		timeView.setText("结束时间：" + time);
		descView.setText(boost.description);

		if (boost.content != null) {
			contentLayout.setVisibility(View.VISIBLE);
			// Wraps the HTML so that images fit the view width and the text is grey before loading
			// it. The wrapped string is written back into boost.content.
			boost.content = "<style>img{max-width:100%;height:auto}</style><div style=\"color:#5d5d5d\">" + boost.content + "</div>";
			webView.loadDataWithBaseURL(null, boost.content, "text/html", "UTF-8", null);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links that pass the URL check open in an external app, with "%20" removed
					// first. Anything else reloads the task content. Returning true keeps the
					// WebView from navigating on its own.
					if (RegexUtils.isValidUrl(url)) {
						Uri uri = Uri.parse(url.replaceAll("%20", ""));
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						view.loadDataWithBaseURL(null, boost.content, "text/html", "UTF-8", null);
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
		} else {
			contentLayout.setVisibility(View.GONE);
		}

		sampleNumView.setText(String.valueOf("已确认：" + boost.completeNum + "    " + "已报名：" + boost.enrollNum + "    " + "总人数：" + boost.sampleNum));

		// A local INPROGRESS status forces the increment label on the right button unless the
		// boost is closed or refunded, overriding the text set by the branches above.
		if (status.equals("INPROGRESS")) {
			if (!boost.status.equals("CLOSED") && !boost.status.equals("REFUNDED")) {
				receiveButton3.setText("增	量");
			}
			receiveButton3.setEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshOnResume();
	}

	protected void refreshOnResume() {
		// Runs only after a pause or an explicit request, so the first resume uses the boost from
		// the intent.
		if (needRefresh) {
			String url;
			mSVProgressHUD.showWithStatus("刷新中...");
			if (moduleType != null) {
				url = "/publishers/ecommerces/" + boostId;
			} else {
				url = "/publishers/onlineboosts/" + boostId;
			}
			getData(url, status, new DataBackCallback() {
				@Override
				public void onDataBackListener(String result, int code) {

					if (!result.equals("")) {
						Gson gson = new Gson();
						try {
							// A parse failure keeps the previous boost, and the screen is still
							// repainted.
							boost = gson.fromJson(result, APOnLineBoost.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						refreshViews();
					}

					// Cleared whether or not data came back, so a failed reload is not retried
					// until the next pause.
					needRefresh = false;
					mSVProgressHUD.dismiss();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		needRefresh = true;
	}

	protected void startPayment() {
		// Disabled while the payment request is in flight. It is re-enabled only on failure.
		receiveButton3.setEnabled(false);
		String url;
		if (moduleType != null) {
			url = "/publishers/ecommerces/" + boostId;
		} else {
			url = "/publishers/onlineboosts/" + boostId;
		}
		Payments(url, new HashMap<String, String>(), new DataBackCallback() {
			@Override
			public void onDataBackListener(String result, int code) {
				if (code == 204) {
					// 支付成功
					Intent intent = new Intent();
					// Reports the paid amount to the caller in hundredths, e.g. 15.00 yuan as
					// 1500.
					intent.putExtra("payMoney", (int) DecimalMath.multiply2(payMoney, 100));
					intent.putExtra("type", "ONLINEBOOST");
					intent.putExtra("status", "PAID");
					status = "PAID";
					POnLineBoostActivity.this.setResult(REQUEST_CODE, intent);
					hasPaid = true;
					DialogUtils.showDialog(POnLineBoostActivity.this, "支付成功", null);
					receiveButton3.setEnabled(false);
					needRefresh = true;

					LogUtils.logInfo("付款后-->" + DecimalMath.format2(DecimalMath.multiply2(remainingMoney, 0.01)));

					// Setting both statuses to PAID lets refreshViews show the pending-review and
					// cancel state at once, before any reload.
					boost.status = "PAID";
					refreshViews();
				} else {
					receiveButton3.setEnabled(true);
					receiveButton3.setClickable(true);
					// On failure the right button is made usable again and relabelled as the pay
					// action.
					receiveButton3.setText("付	款");
				}

			}
		});
	}
}
