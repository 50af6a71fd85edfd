/*
 * Shows one modal dialog on a translucent activity, chosen from the launching Intent, and turns
 * the user's button choice into server calls, follow-up dialogs, activity launches or a result
 * code for the caller. showDialogFromIntent reads either a serialized Notification or a "type"
 * extra, plus sub-type extras such as "dialogType" or "status", and builds the matching dialog.
 * Each DialogOnClickListener then either calls dismissAndFinish or starts a request whose callback
 * sets a result and finishes. Some flows chain a second dialog in the same activity, such as a
 * reject reason, an address form, an exchange success notice or a sign-in reward. The three
 * request methods written here share one pattern: 204 or 200 is success, 403 with code 2 logs in
 * again and repeats the same call, and other failures show a toast before finishing.
 */
package cn.tm.taskmall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.APAnswers;
import cn.tm.taskmall.entity.Address;
import cn.tm.taskmall.entity.ExchangeOrders;
import cn.tm.taskmall.entity.Images;
import cn.tm.taskmall.entity.IntegralShop;
import cn.tm.taskmall.entity.Notification;
import cn.tm.taskmall.entity.OnLineSteps;
import cn.tm.taskmall.entity.OnLineUsers.Procedure;
import cn.tm.taskmall.view.BaseDialog;
import cn.tm.taskmall.view.BaseDialog.DialogOnClickListener;
import cn.tm.taskmall.view.ComplaintsDialog;
import cn.tm.taskmall.view.IntegralShopAddressDialog;
import cn.tm.taskmall.view.IntegralShopDialog;
import cn.tm.taskmall.view.IntegralShopVirtualDialog;
import cn.tm.taskmall.view.LabelTestDialog;
import cn.tm.taskmall.view.MyDialog;
import cn.tm.taskmall.view.OnLineEnterDialog;
import cn.tm.taskmall.view.OnLineRejectDialog;
import cn.tm.taskmall.view.OnLineTipDialog;
import cn.tm.taskmall.view.PlayTourDialog;
import cn.tm.taskmall.view.QrImgDialog;
import cn.tm.taskmall.view.RealNameDialog;
import cn.tm.taskmall.view.RegisterDialog;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SignInDialog;
import cn.tm.taskmall.view.SuspensionView;
import cn.tm.taskmall.view.TalentDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the views of the notification prompt built in
 * showStandUpDialog; every other dialog reports its buttons through DialogOnClickListener instead.
 */
public class DialogActivity extends BaseActivity implements OnClickListener {
	/**
	 * Notification dialog kept in a field so onDestroy can dismiss it; the listeners in the
	 * notification flow reach it as DialogActivity.this.dialog because their own parameter is also
	 * named dialog.
	 */
	private MyDialog dialog;
	/**
	 * Held as a field because picked or captured images come back through onActivityResult, and
	 * uploadAndAttachImage appends each uploaded image to this dialog. It is assigned only in the
	 * complaints, refund and backmoney branch.
	 */
	private ComplaintsDialog complaintsDialog;
	/**
	 * Set once bindWeChat has been started from the talent dialog; onResume then finishes the
	 * activity when the user comes back to it.
	 */
	private boolean needRefresh;
	/**
	 * Notification read from the Intent; when non-null it takes precedence over the "type" extra,
	 * and it is read again later by the click handlers and by onClick.
	 */
	private Notification notification;
	/**
	 * Bottom-up prompt for notifications already flagged "YES"; it is created only when still
	 * null, so a second call to showStandUpDialog does not stack another prompt.
	 */
	private SuspensionView suspensionView;

	/**
	 * Marks the application's float ball as shown, dims the window with black at alpha 0x88 out of
	 * 0xFF, and creates the progress HUD before any dialog is built, because several button
	 * handlers call mSVProgressHUD straight away.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((DataApplication) getApplication()).setFloatBallShown(true);
		ColorDrawable dr = new ColorDrawable();
		dr.setColor(Color.argb(0x88, 0, 0, 0));
		getWindow().setBackgroundDrawable(dr);
		mSVProgressHUD = new SVProgressHUD(this);
		showDialogFromIntent();
	}

	@Override
	protected void onResume() {
		// needRefresh starts false, so the first resume after onCreate does nothing; only a return
		// after the talent dialog started binding finishes the activity.
		super.onResume();
		if (needRefresh)
			finish(DialogActivity.this);
	}

	private void showDialogFromIntent() {
		// Dispatch order: a Notification extra wins, otherwise "type" selects a branch, and a null
		// type finishes at once. users is refreshed here and shared with the handlers below.
		Intent getIntent = getIntent();
		String type = getIntent.getStringExtra("type");
		notification = (Notification) getIntent.getSerializableExtra("notification");
		users = getUsers(DialogActivity.this);
		if (notification != null) {
			// A notification already flagged "YES" in isSelected gets the bottom-up prompt instead
			// of the regular notification dialog.
			if ("YES".equals(notification.isSelected)) {
				showStandUpDialog();
			} else {
				// The boolean passed to MyDialog follows whether notificationType is set on the
				// notification.
				if (notification.notificationType != null)
					dialog = new MyDialog(DialogActivity.this, true);
				else
					dialog = new MyDialog(DialogActivity.this, false);
				// Content and listeners are applied only when a user is loaded; with users null
				// the dialog is still shown, but without its texts and these handlers.
				if (users != null) {
					dialog.setNikeImage(users.portrait);
					dialog.setNikeName(users.nickname);
					dialog.setDate(DateUtils.substring(longToDate(notification.addTime), 2, 10));
					dialog.setMessage(notification.content);
					dialog.setCanceledOnTouchOutside(true);
					// Dismissing by any means, including a tap outside, finishes the activity, so
					// the translucent screen does not stay behind once the dialog is gone.
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish(DialogActivity.this);
						}
					});
					dialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog) {
							// Both the positive and the cancel button mark the notification read
							// before acting; a notification without an id skips that request.
							if (notification.id != null)
								markRead(notification.id);
							dismissAndFinish((MyDialog) DialogActivity.this.dialog);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
							if (notification.id != null)
								markRead(notification.id);
							// Cancel opens task details. A PUBLISHER notification loads publisher
							// data, except for task type COMPREHENSION, which only shows a toast
							// pointing to the web site, closes and returns early. EXECUTOR
							// notifications, and those without a taskIdentity, go to getDetail.
							// Without a taskType, or with any other identity, no detail is
							// requested.
							if (notification.taskType != null) {
								if (notification.taskIdentity != null) {
									if (notification.taskIdentity.equals("PUBLISHER")) { // 发布者
										if (notification.taskType.equals("COMPREHENSION")) {
											ToastUtils.showMessage(DialogActivity.this, "请去网站端(www.portal-site.example)查看详情");
											dismissAndFinish((MyDialog) DialogActivity.this.dialog);
											return;
										} else
											getPublisherData(notification, users);
									} else if (notification.taskIdentity.equals("EXECUTOR")) {
										getDetail(notification, users);
									}
								} else
									getDetail(notification, users);
							}
							// Reached on every cancel path except the COMPREHENSION early return,
							// which has already dismissed and finished.
							dismissAndFinish((MyDialog) DialogActivity.this.dialog);
						}

						@Override
						public void setClosedButton(BaseDialog dialog) {
							DialogActivity.this.dismissAndFinish(dialog);
						}
					});
				}
				dialog.show();
			}
		} else {
			if (type != null) {
				// QR branch: the dialog shows the "qrurl" extra; its cancel handler is left empty,
				// so only the positive and close buttons end the activity.
				if (type.equals("qrcode")) {
					QrImgDialog qrImgDialog = new QrImgDialog(DialogActivity.this);
					qrImgDialog.setQrUrl(getIntent.getStringExtra("qrurl"));
					qrImgDialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
						}

						@Override
						public void setClosedButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}
					});
					qrImgDialog.show();
				} else if (type.equals("talent")) {
					TalentDialog talentDialog;
					// The flag tells TalentDialog whether either openid is already present; the
					// positive handler repeats the same test to decide whether binding must be
					// started.
					if (users.openid != null || users.appOpenid != null)
						talentDialog = new TalentDialog(DialogActivity.this, true);
					else
						talentDialog = new TalentDialog(DialogActivity.this, false);
					talentDialog.setMessage(getIntent.getStringExtra("desc"));
					talentDialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog) {
							// Binding is started only when neither openid is set; needRefresh
							// makes a later onResume finish the activity.
							if (users.openid == null && users.appOpenid == null) {
								bindWeChat();
								needRefresh = true;
							}
							dismissAndFinish(dialog);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
							// Cancel saves the bundled QR drawable to the gallery;
							// saveImageToGallery casts it to BitmapDrawable, so this resource must
							// stay a bitmap.
							saveImageToGallery(getResources().getDrawable(R.drawable.taskmall_qrcode));
							dismissAndFinish(dialog);
						}

						@Override
						public void setClosedButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}
					});
					talentDialog.show();
				} else if (type.equals("OnLine")) {
					// isCode separates the short notices built on OnLineTipDialog (task-code
					// confirmation, rejection reason, refund notice) from the review of one
					// submitted step built on OnLineEnterDialog.
					boolean isCode = getIntent.getBooleanExtra("isCode", false);
					final String status = getIntent.getStringExtra("status");
					final String boostId = getIntent.getStringExtra("boostId");
					final String moduleType = getIntent.getStringExtra("moduleType");
					if (isCode) {
						OnLineTipDialog dialog = null;
						// status chooses title, message and button text; only "enterCode" builds
						// its dialog with the true flag, and REJECTED shows the "reason" extra as
						// the message.
						if (status.equals("enterCode")) {
							dialog = new OnLineTipDialog(DialogActivity.this, true);
							dialog.setTextTitle("通过任务");
							dialog.setMessage("您正在通过任务码确认任务，是否确认用户已完成所有步骤并发放酬金?");
							dialog.setTextPositiveButton("确\t认");
						} else if (status.equals("REJECTED")) {
							dialog = new OnLineTipDialog(DialogActivity.this, false);
							dialog.setTextTitle("驳回原因");
							dialog.setMessage(getIntent.getStringExtra("reason"));
							dialog.setTextPositiveButton("确\t定");
						} else if (status.equals("REFUND")) {
							dialog = new OnLineTipDialog(DialogActivity.this, false);
							dialog.setTextTitle("退款提示");
							dialog.setMessage("退款申请已提交，管理员处理中。。。");
							dialog.setTextPositiveButton("确\t定");
						}
						dialog.setDialogOnClickListener(new DialogOnClickListener() {
							@Override
							public void setPositiveButton(BaseDialog dialog) {
								// REJECTED and REFUND dialogs are only notices and close on
								// positive; "enterCode" dismisses, shows the HUD and submits the
								// "code" extra with boostId and moduleType through enterCodes.
								if (!status.equals("REJECTED") && !status.equals("REFUND")) {
									if (status.equals("enterCode")) {
										dialog.dismiss();
										mSVProgressHUD.showWithStatus("请稍候...");
										String code = getIntent.getStringExtra("code");
										enterCodes(code, boostId, moduleType, new DataBackCallback() {
											@Override
											public void onDataBackListener(String data, int statusCode) {
												// On 200 the count is read from "successNum"; a
												// parse failure leaves 0. The caller then receives
												// result code 2 with status "PASSED" and that count.
												// Any other status code closes without a result.
												if (statusCode == 200) {
													int successNum = 0;
													try {
														JSONObject jsonObject = new JSONObject(data);
														successNum = jsonObject.getInt("successNum");
													} catch (JSONException e) {
														e.printStackTrace();
													}
													Intent intent = new Intent();
													intent.putExtra("status", "PASSED");
													intent.putExtra("successNum", successNum);
													setResult(2, intent);
												}
												dismissAndFinish(dialog);
											}
										});
									}
								} else
									dismissAndFinish(dialog);
							}

							@Override
							public void setCancelButton(BaseDialog dialog) {
								dismissAndFinish(dialog);
							}

							@Override
							public void setClosedButton(BaseDialog dialog) {
								dismissAndFinish(dialog);
							}
						});
						dialog.show();
					} else {
						// Step review: Procedure carries what the user submitted (pid, status,
						// commitText, commitPic), and OnLineSteps carries the step's url and
						// comment shown beside it.
						final Procedure procedure = (Procedure) getIntent.getSerializableExtra("Procedure");
						final OnLineSteps onLineSteps = (OnLineSteps) getIntent.getSerializableExtra("OnLineSteps");
						final long stopTime = getIntent.getLongExtra("stopTime", 0);
						final String uid = getIntent.getStringExtra("uid");
						final String statusType = getIntent.getStringExtra("statusType");
						OnLineEnterDialog onLineDialog = null;
						// For statusType "FINISHED" the choice depends on time: while stopTime
						// plus 34560000 is still later than TimeUtils.currentMillis(), the dialog
						// is built with false, like a COMMITTED step; after that it is built with
						// true and a single confirm label. Example: stopTime 1000 and a clock of
						// 2000 give 34561000 > 2000, so the false variant is used.
						if (statusType.equals("FINISHED")) {
							long time = 34560000L;
							if (stopTime + time > TimeUtils.currentMillis()) {
								onLineDialog = new OnLineEnterDialog(DialogActivity.this, false);
								onLineDialog.setTextTitle("通过/驳回步骤");
							} else {
								onLineDialog = new OnLineEnterDialog(DialogActivity.this, true);
								onLineDialog.setTextTitle("通过/驳回步骤");
								onLineDialog.setTextButton("确\t定");
							}
						} else {
							// Outside FINISHED only a COMMITTED step gets the false variant; OK
							// and REJECTED steps get a matching title, and any other status leaves
							// the title unset.
							if (procedure.status.equals("COMMITTED")) {
								onLineDialog = new OnLineEnterDialog(DialogActivity.this, false);
								onLineDialog.setTextTitle("通过/驳回步骤");
							} else {
								onLineDialog = new OnLineEnterDialog(DialogActivity.this, true);
								if (procedure.status.equals("OK"))
									onLineDialog.setTextTitle("已通过步骤");
								else if (procedure.status.equals("REJECTED"))
									onLineDialog.setTextTitle("已驳回步骤");
								onLineDialog.setTextButton("确\t定");
							}
						}
						onLineDialog.setTvUrl(onLineSteps.url);
						onLineDialog.setMessage(onLineSteps.comment);
						onLineDialog.setCommitText(procedure.commitText);
						onLineDialog.setCommitImg(procedure.commitPic);
						onLineDialog.setDialogOnClickListener(new DialogOnClickListener() {
							@Override
							public void setPositiveButton(BaseDialog dialog) {
								// Positive submits "PASSED" for procedure.pid; the HUD stays up
								// until the callback inside submitProcedureResult dismisses it.
								mSVProgressHUD.showWithStatus("请稍候...");
								dialog.dismiss();
								submitProcedureResult(boostId, procedure.pid, uid, "PASSED", null, moduleType);
							}

							@Override
							public void setCancelButton(BaseDialog dialog) {
								// Cancel repeats the same tests used when the dialog was built:
								// where the false variant was chosen it opens showRejectDialog to
								// collect a reason, otherwise it just closes.
								if (statusType.equals("FINISHED")) {
									long time = 34560000L;
									if (stopTime + time > TimeUtils.currentMillis()) {
										dialog.dismiss();
										showRejectDialog(boostId, procedure.pid, uid, moduleType);
									} else
										dismissAndFinish(dialog);
								} else {
									if (procedure.status.equals("COMMITTED")) {
										dialog.dismiss();
										showRejectDialog(boostId, procedure.pid, uid, moduleType);
									} else
										dismissAndFinish(dialog);
								}
							}

							@Override
							public void setClosedButton(BaseDialog dialog) {
								dismissAndFinish(dialog);
							}
						});
						onLineDialog.show();
					}
				} else if (type.equals("realname")) {
					// Real-name notice: all three buttons close, and the message comes from the
					// "desc" extra.
					RealNameDialog dialog = new RealNameDialog(DialogActivity.this);
					dialog.setTextTitle("实名认证已提交");
					dialog.setMessage(getIntent.getStringExtra("desc"));
					dialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}

						@Override
						public void setClosedButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}
					});
					dialog.show();
				} else if (type.equals("complaints") || type.equals("refund") || type.equals("backmoney")) {
					// Complaints, refunds and backmoney share one ComplaintsDialog; only title,
					// hint and the role passed to the submit handler differ: "Executor",
					// "Publisher" or an empty string. The role later decides whether an empty
					// reason is refused.
					final String role;
					complaintsDialog = new ComplaintsDialog(DialogActivity.this);
					if (type.equals("complaints")) {
						complaintsDialog.setTextTitle("投诉");
						complaintsDialog.setTipText("投诉内容");
						complaintsDialog.setComplaintsContentHint("如：接单者联系不上、不配合完成任务等。可上传如站内信聊天截图、任务截图、任务照片等可供评判依据的图片。");
						role = "Executor";
					} else if (type.equals("refund")) {
						complaintsDialog.setTextTitle("退款");
						complaintsDialog.setTipText("退款内容");
						complaintsDialog.setComplaintsContentHint("请输入退款内容，限300字(可不填写)");
						role = "Publisher";
					} else {
						complaintsDialog.setTextTitle("补款");
						complaintsDialog.setTipText("补款内容");
						complaintsDialog.setComplaintsContentHint("请输入补款内容，限300字(可不填写)");
						role = "";
					}
					bindComplaintsSubmit(complaintsDialog, getIntent, role);
					complaintsDialog.show();
				} else if (type.equals("IntegralShop")) {
					IntegralShopDialog shopDialog;
					// ProductsStocks holds the stocks of the chosen product, of which only element
					// 0 is read; IntegralShop is the shop list indexed by the "position" extra,
					// which defaults to 0.
					final List<IntegralShop> products = (List<IntegralShop>) getIntent.getSerializableExtra("ProductsStocks");
					final List<IntegralShop> shops = (List<IntegralShop>) getIntent.getSerializableExtra("IntegralShop");
					shopDialog = buildIntegralShopDialog(true, getIntent, type);
					shopDialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(final BaseDialog dialog2) {
							// The user is reloaded so the point balance is current; if it is below
							// the price, a toast is shown and the activity closes before any
							// request.
							if (getUsers(DialogActivity.this).point < products.get(0).price) {
								ToastUtils.showMessage(DialogActivity.this, "您的猫豆数量不足");
								dismissAndFinish((IntegralShopDialog) dialog2);
							} else {
								// Products that need an address fetch the address list first. On
								// 200 the first entry fills the address form, or an empty Address
								// when parsing gave null; on 404 an empty form is shown; other
								// codes close. The shop dialog is dismissed without finishing
								// because the address dialog takes over in this activity.
								if ("YES".equals(shops.get(getIntent.getIntExtra("position", 0)).needAddr)) { // 获取收货地址
									getAddressList(new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											if (statusCode == 200) {
												Gson gson = new Gson();
												List<Address> addrs = null;
												try {
													addrs = gson.fromJson(data, new TypeToken<List<Address>>() {
													}.getType());
												} catch (JsonSyntaxException e) {
													e.printStackTrace();
												}
												Address address = null;
												if (addrs != null)
													address = addrs.get(0);
												else
													address = new Address();
												showAddressDialog(address, products.get(0).id, products.get(0).price);
												((IntegralShopDialog) dialog2).dismiss();
											} else if (statusCode == 404) {
												Address address = new Address();
												showAddressDialog(address, products.get(0).id, products.get(0).price);
												((IntegralShopDialog) dialog2).dismiss();
											} else
												dismissAndFinish((IntegralShopDialog) dialog2);
										}
									});
								} else {
									// Without an address, phone bill and phone traffic products
									// ask for a phone number, QB asks for an account number, and
									// every other type is exchanged at once, passing the product's
									// exchangeUrl on to the success dialog.
									if ("PHONE_BILL".equals(shops.get(getIntent.getIntExtra("position", 0)).type) || "PHONE_TRAFFIC".equals(shops.get(getIntent.getIntExtra("position", 0)).type)) {
										showVirtualExchange(products.get(0).id, products.get(0).price, true, shops.get(getIntent.getIntExtra("position", 0)).type);
									} else if ("QB".equals(shops.get(getIntent.getIntExtra("position", 0)).type)) {
										showVirtualExchange(products.get(0).id, products.get(0).price, false, shops.get(getIntent.getIntExtra("position", 0)).type);
									} else
										exchangeIntegral(products.get(0).id, null, products.get(0).price, null, products.get(0).exchangeUrl);
									((IntegralShopDialog) dialog2).dismiss();
								}
							}
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
							dismissAndFinish((IntegralShopDialog) dialog);
						}

						@Override
						public void setClosedButton(BaseDialog dialog) {
							dismissAndFinish((IntegralShopDialog) dialog);
						}
					});
					shopDialog.show();
				} else if (type.equals("MyExChange")) {
					IntegralShopDialog shopDialog;
					// An order with an exchangeUrl builds the dialog with isExchange true; its
					// positive button opens that url with ACTION_VIEW, and a failure such as no
					// app to handle it is only printed before closing.
					final ExchangeOrders order = (ExchangeOrders) getIntent.getSerializableExtra("ExchangeOrders");
					if (order.exchangeUrl != null) {
						shopDialog = buildIntegralShopDialog(true, getIntent, type);
					} else {
						shopDialog = buildIntegralShopDialog(false, getIntent, type);
					}
					shopDialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog) {
							if (order.exchangeUrl != null) {
								Uri uri = Uri.parse(order.exchangeUrl);
								try {
									Intent data = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(data);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							dismissAndFinish(dialog);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}

						@Override
						public void setClosedButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}
					});
					shopDialog.show();
				} else if (type.equals("SignIn")) {
					SignInDialog dialog = new SignInDialog(DialogActivity.this);
					dialog.setTextTitle("每日签到");
					// A false or missing "signIn" extra makes the sign button unclickable; "days"
					// sets the day count shown, defaulting to 0.
					boolean signIn = getIntent.getBooleanExtra("signIn", false);
					int days = getIntent.getIntExtra("days", 0);
					dialog.setSignDay(days);
					LogUtils.logInfo("signIn--> " + signIn);
					if (!signIn)
						dialog.setSignClickable(false);
					if (((DataApplication) getApplication()).getCurrentUser() != null)
						dialog.setHeadUrl(((DataApplication) getApplication()).getCurrentUser().portrait);
					dialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog1) {
							final SignInDialog sgDialog = (SignInDialog) dialog1;
							// On 200 the reward is read: optInt gives 0 when "num" is absent,
							// while a missing "type" throws and leaves signType and skuName null.
							// The finally block runs either way: it adds one to the day count,
							// disables signing, and starts a second DialogActivity of type
							// "SignInSuccess" carrying the reward. This sign-in dialog is not
							// dismissed here.
							signIn(new DataBackCallback() {
								@Override
								public void onDataBackListener(String data, int statusCode) {
									if (statusCode == 200) {
										int point = 0;
										String signType = null;
										String skuName = null;
										try {
											JSONObject jsonObject = new JSONObject(data);
											point = jsonObject.optInt("num");
											signType = jsonObject.getString("type");
											skuName = jsonObject.getString("skuName");
										} catch (JSONException e) {
										} finally {
											sgDialog.setSignDay(sgDialog.getSignDay() + 1);
											sgDialog.setSignClickable(false);
											Intent intent = new Intent(DialogActivity.this, DialogActivity.class);
											intent.putExtra("SignType", signType);
											intent.putExtra("point", point);
											intent.putExtra("skuName", skuName);
											intent.putExtra("type", "SignInSuccess");
											startActivity(intent);
										}
									}
								}
							});
						}

						@Override
						public void setCancelButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}

						@Override
						public void setClosedButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}
					});
					dialog.show();
				} else if (type.equals("SignInSuccess")) {
					// Reached from the sign-in flow above; the reward extras are handed straight
					// to showSignInReward.
					showSignInReward(getIntent.getStringExtra("SignType"), getIntent.getIntExtra("point", 0), getIntent.getStringExtra("skuName"));
				} else if (type.equals("RegisterSuccess")) {
					// Registration notice: positive opens ExecutorLabelActivity and closes; cancel
					// is left without action.
					RegisterDialog dialog = new RegisterDialog(DialogActivity.this);
					dialog.setTextTitle("感谢注册");
					dialog.setIcon(getResources().getDrawable(R.drawable.taskmall_qrcode));
					dialog.setMessage("乐享公众号入口\n长按保存二维码\n完成新手任务可得2元");
					dialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog1) {
							Intent mIntent = new Intent();
							mIntent.setClass(DialogActivity.this, ExecutorLabelActivity.class);
							startActivity(mIntent);
							dismissAndFinish(dialog1);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
						}

						@Override
						public void setClosedButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}
					});
					dialog.show();
				} else if (type.equals("LableTest")) {
					LabelTestDialog dialog = new LabelTestDialog(DialogActivity.this);
					dialog.setIcon(getResources().getDrawable(R.drawable.taskmall_qrcode));
					dialog.setTextTitle(getIntent.getStringExtra("title"));
					dialog.setMessage("到个人设置完成实名并提现到支付宝/微信，还可奖励1元");
					dialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog) {
							Intent intent = new Intent(DialogActivity.this, CashActivity.class);
							// The user is reloaded before the payout accounts are read, so values
							// changed while this activity was open are passed to CashActivity.
							users = getUsers(DialogActivity.this);
							intent.putExtra("wechatAccount", users.wechatAccount);
							intent.putExtra("alipayAccount", users.alipayAccount);
							intent.putExtra("realname", users.alipayRealname);
							startActivity(intent);
							dismissAndFinish(dialog);
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
						}

						@Override
						public void setClosedButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}
					});
					dialog.show();
				} else if (type.equals("ASKING")) {
					// dialogType picks one of thirteen prompts, and every button handler below
					// tests the same string again, so a new prompt has to be added both to this
					// builder chain and to each handler that should react to it.
					final String dialogType = getIntent.getStringExtra("dialogType"); // 区分显示类型
					final APAnswers apAnswers = (APAnswers) getIntent.getSerializableExtra("APAnswers");
					final String pager = getIntent.getStringExtra("pager");
					final String askingId = getIntent.getStringExtra("askingId");
					final String complaintsType = getIntent.getStringExtra("complaintsType");
					final String uid = getIntent.getStringExtra("uid");
					OnLineTipDialog tipDialog = null;
					// The two buttons store opposite values under "isInstructions": positive
					// writes false, cancel writes true.
					if ("Instructions".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("欢迎发布问题");
						tipDialog.setMessage(getIntent.getStringExtra("desc"));
						tipDialog.setTextCancelButton("朕知道了");
						tipDialog.setTextPositiveButton("下次再看");
						tipDialog.setInstructionsVisibility(true);
					} else if ("payTask".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("付款");
						// The amount is award times 0.01, formatted through DecimalMath; the
						// colored span is measured from the end so it covers the amount plus "元".
						// For an amount text of "12.50", the suffix "12.50元" has 6 characters, so
						// the span runs from length minus 6 to length.
						String str = "您将要发起问题" + apAnswers.title + "，并付款" + DecimalMath.format2(DecimalMath.multiply2(apAnswers.award, 0.01)) + "元";
						tipDialog.setMessageSpannableStringBuilder(setTextColor(str, str.length() - (DecimalMath.format2(DecimalMath.multiply2(apAnswers.award, 0.01)) + "元").length(), str.length(), getResources().getColor(R.color.personal_money)));
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						tipDialog.setTextCancelButton("取消");
						tipDialog.setTextPositiveButton("确认付款");
					} else if ("TopUp".equals(dialogType)) {
						// Start index 7 skips the seven characters "已保存，您可在" and the end drops the
						// last three, "中查看", so only the path "个人中心-我的发布-未开始" is colored.
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setCloseHide(false);
						tipDialog.setTextTitle("余额不足");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						String str = "已保存，您可在个人中心-我的发布-未开始中查看";
						tipDialog.setMessageSpannableStringBuilder(setTextColor(str, 7, str.length() - 3, getResources().getColor(R.color.nodataTip)));
						tipDialog.setTextPositiveButton("点此充值");
					} else if ("SAVE".equals(dialogType)) {
						// Index 8 skips "当前问题已保存至" and length minus 1 drops the final "中", so only
						// the path is colored.
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("已保存");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						String str = "当前问题已保存至个人中心-我的发布-未开始中";
						tipDialog.setMessageSpannableStringBuilder(setTextColor(str, 8, str.length() - 1, getResources().getColor(R.color.nodataTip)));
						tipDialog.setTextPositiveButton("朕知道了");
					} else if ("ESAVE".equals(dialogType)) {
						// Index 4 skips "已保存至"; the end is one before the first full-width comma,
						// which drops "中" and leaves the path colored.
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("保存成功");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						String str = "已保存至个人中心-我的参与-未完成中，你可前往查看并继续编辑或提交。";
						tipDialog.setMessageSpannableStringBuilder(setTextColor(str, 4, str.indexOf("，") - 1, getResources().getColor(R.color.nodataTip)));
						tipDialog.setTextPositiveButton("朕知道了");
					} else if ("addDesc".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("描述审核");
						tipDialog.setMessage("补充描述已提交，3个工作日内处理");
						tipDialog.setTextPositiveButton("确认");
					} else if ("FINISHED".equals(dialogType)) {
						// Result code 3 with status "FINISHED" is set while building, so the
						// caller gets it however the dialog is closed. The span starts at 3 after
						// "您可在" and ends five before the first comma, dropping "中查看详情".
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("确认成功");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						String str = "您可在个人中心-我的发布-已完成中查看详情，您的报酬已经送到回答者手中！";
						tipDialog.setMessageSpannableStringBuilder(setTextColor(str, 3, str.indexOf("，") - 5, getResources().getColor(R.color.nodataTip)));
						tipDialog.setTextPositiveButton("返回我的发布");
						Intent intent = new Intent();
						intent.putExtra("status", "FINISHED");
						setResult(3, intent);
					} else if ("COMPLAINTS".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("投诉");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setMessage("大猫非常感谢您的投诉意见，如情况属实，我们会严肃处理，为大家创造更好的互联网问答环境。");
						tipDialog.setTextPositiveButton("确认");
						tipDialog.setTextCancelButton("取消");
					} else if ("COMMIT".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("回答成功");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						String str = "您可以前往个人中心-我的参与-未完成中查看，请耐心等待，如果您的回答被选为满意回答，您将获得发布者提供的报酬";
						tipDialog.setMessageSpannableStringBuilder(setTextColor(str, 5, str.indexOf("，") - 3, getResources().getColor(R.color.nodataTip)));
						tipDialog.setTextPositiveButton("前往查看");
						tipDialog.setTextCancelButton("返回");
					} else if ("payOne".equals(dialogType)) {
						// Indices 0 to 4 color "支付一元", the price part of the question.
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("付款");
						tipDialog.setMessageSpannableStringBuilder(setTextColor("支付一元查看该问答全部回答？", 0, 4, getResources().getColor(R.color.personal_money)));
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setSpannable(true);
						tipDialog.setTextCancelButton("取消");
						tipDialog.setTextPositiveButton("确认");
					} else if ("CANCEL".equals(dialogType)) {
						// Two spans: setTextColor colors the middle line between the first and
						// last newline, then a second span starts four past the last newline,
						// skipping the newline and "您可在", and stops three before the end, so
						// "个人中心-我的发布-已完成" is colored too.
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("撤销问题");
						tipDialog.setMessageGravity(Gravity.LEFT);
						tipDialog.setTextCancelButton("取消");
						tipDialog.setTextPositiveButton("确认");
						tipDialog.setSpannable(true);
						ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.nodataTip));
						String string = "您确定撤销该问题吗？撤销问题需要三个工作日审核，审核通过后将90%的报酬退回至您的余额，10%均分给前十位回答问题的用户\n请注意，撤销问题流程开始之后，无法取消。\n您可在个人中心-我的发布-已完成中查看";
						SpannableStringBuilder builder = setTextColor(string, string.indexOf("\n") + 1, string.lastIndexOf("\n"), getResources().getColor(R.color.nodataTip));
						builder.setSpan(fcs, string.lastIndexOf("\n") + 4, string.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tipDialog.setMessageSpannableStringBuilder(builder);
					} else if ("ASKING_EXTRAS".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("确认提交");
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setContentCentent(true);
						tipDialog.setMessage("确认提交吗？提交后不可修改");
						tipDialog.setTextCancelButton("取消");
						tipDialog.setTextPositiveButton("确认");
					} else if ("COPY_URL".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("复制成功");
						tipDialog.setContentCentent(true);
						tipDialog.setMessage("已经复制到剪贴板");
						tipDialog.setTextPositiveButton("朕知道了");
					}
					// An unknown or missing dialogType leaves tipDialog null, and the activity
					// finishes without showing anything.
					if (tipDialog == null)
						finish(DialogActivity.this);
					else {
						tipDialog.setDialogOnClickListener(new DialogOnClickListener() {
							@Override
							public void setPositiveButton(BaseDialog dialog1) {
								if ("Instructions".equals(dialogType)) {
									PreferencesUtils.putBoolean(DialogActivity.this, "isInstructions", false);
									dismissAndFinish(dialog1);
								} else if ("payTask".equals(dialogType)) {
									// Pays through Payments. On 204, a caller that passed "pager"
									// gets result 2 with status "PAID" and the activity ends;
									// otherwise result 3 is set and a success dialog follows in
									// this activity. Any other status just finishes.
									mSVProgressHUD.showWithStatus("请稍候...");
									String url = "/publishers/askings/" + askingId + "/payments";
									dialog1.dismiss();
									Payments(url, null, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											mSVProgressHUD.dismiss();
											if (statusCode == 204) {
												if (pager != null) {
													Intent intent = new Intent();
													intent.putExtra("status", "PAID");
													setResult(2, intent);
													finish(DialogActivity.this);
												} else {
													Intent intent = new Intent();
													intent.putExtra("status", "PAID");
													setResult(3, intent);
													showPayAskingSuccess(apAnswers, askingId);
												}
											} else
												finish(DialogActivity.this);
										}
									});
								} else if ("TopUp".equals(dialogType)) {
									Intent recharge = new Intent(DialogActivity.this, TopUpGuideActivity.class);
									startActivity(recharge);
									dismissAndFinish(dialog1);
								} else if ("ESAVE".equals(dialogType) || "SAVE".equals(dialogType)) {
									// Both save notices pass an empty string, which matches none
									// of the extra cases, so only the two answer screens closed in
									// every call are closed.
									finishRelatedActivities("");
									dismissAndFinish(dialog1);
								} else if ("addDesc".equals(dialogType)) { // 补充描述
									finishRelatedActivities(dialogType);
									dismissAndFinish(dialog1);
								} else if ("FINISHED".equals(dialogType)) { // 确认完成
									// Closes the answer, enter and release screens first, then
									// opens a fresh MyReleaseActivity with jumpPager "ASKING" and
									// options "FINISHED".
									finishRelatedActivities(dialogType);
									Intent intent = new Intent(DialogActivity.this, MyReleaseActivity.class);
									intent.putExtra("jumpPager", "ASKING");
									intent.putExtra("options", "FINISHED");
									startActivity(intent);
									dismissAndFinish(dialog1);
								} else if ("COMPLAINTS".equals(dialogType)) { // 投诉
									// type and uid go into the body only when present. Result 3
									// carrying complaintsType is set only on 204, but the activity
									// finishes in every case.
									String url = "/publishers/askings/" + askingId + "/complaints";
									Map<String, String> map = new HashMap<>();
									if (complaintsType != null)
										map.put("type", complaintsType);
									if (uid != null)
										map.put("uid", uid);
									LogUtils.logInfo(complaintsType + "---" + uid);
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									Payments(url, map, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("status", complaintsType);
												setResult(3, intent);
												ToastUtils.showMessage(DialogActivity.this, "投诉已提交，管理员处理中。。。");
											}
											mSVProgressHUD.dismiss();
											finish(DialogActivity.this);
										}
									});
								} else if ("COMMIT".equals(dialogType)) { // 前往查看回答
									// The participation list is started before the related screens
									// are closed; for "COMMIT" that closing also includes
									// AnswersDetailActivity.
									Intent intent = new Intent(DialogActivity.this, MyParticipationActivity.class);
									intent.putExtra("jumpPager", "ASKING");
									startActivity(intent);
									finishRelatedActivities(dialogType);
									dismissAndFinish(dialog1);
								} else if ("payOne".equals(dialogType)) {
									// Paying to view answers posts to the executor endpoint;
									// success reports status "FINISHED" with result code 3, and
									// every outcome finishes.
									String url = "/executors/askings/" + askingId + "/views";
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									Payments(url, null, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("status", "FINISHED");
												setResult(3, intent);
											}
											mSVProgressHUD.dismiss();
											finish(DialogActivity.this);
										}
									});
								} else if ("CANCEL".equals(dialogType)) {
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									// Cancelling a question returns result code 7 with status
									// "cancel" on 204; the activity finishes in every case.
									cancelAskings(askingId, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("status", "cancel");
												setResult(7, intent);
											}
											mSVProgressHUD.dismiss();
											finish(DialogActivity.this);
										}
									});
								} else if ("ASKING_EXTRAS".equals(dialogType)) { // 提交追问
									// The "toUid" extra is passed in the argument slot named url.
									// Content, images and audio come from the caller's extras, not
									// from this dialog. On 204 result 3 is set, and a "ShowType"
									// extra adds a follow-up notice; without it the activity
									// finishes.
									String url = getIntent.getStringExtra("toUid");
									String publisherId = getIntent.getStringExtra("publisherId");
									String content = getIntent.getStringExtra("content");
									String[] imgs = getIntent.getStringArrayExtra("pics");
									String[] audios = getIntent.getStringArrayExtra("audio");
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									askingExtras(askingId, url, publisherId, content, imgs, audios, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											mSVProgressHUD.dismiss();
											if (statusCode == 204) {
												setResult(3);
												if (getIntent.getStringExtra("ShowType") != null)
													showAskingSubmitSuccess(getIntent.getStringExtra("ShowType"));
												else
													finish(DialogActivity.this);
											} else
												finish(DialogActivity.this);
										}
									});
								} else if ("COPY_URL".equals(dialogType)) {
									dismissAndFinish(dialog1);
								}
							}

							@Override
							public void setCancelButton(BaseDialog dialog1) {
								// Only "COMMIT" does extra work on cancel, closing related
								// screens; types not listed, such as TopUp, SAVE or FINISHED,
								// ignore the cancel button.
								if ("Instructions".equals(dialogType)) {
									PreferencesUtils.putBoolean(DialogActivity.this, "isInstructions", true);
									dismissAndFinish(dialog1);
								} else if ("payTask".equals(dialogType)) {
									dismissAndFinish(dialog1);
								} else if ("COMPLAINTS".equals(dialogType)) {
									dismissAndFinish(dialog1);
								} else if ("COMMIT".equals(dialogType)) {
									finishRelatedActivities(dialogType);
									dismissAndFinish(dialog1);
								} else if ("payOne".equals(dialogType)) {
									dismissAndFinish(dialog1);
								} else if ("CANCEL".equals(dialogType)) {
									dismissAndFinish(dialog1);
								} else if ("ASKING_EXTRAS".equals(dialogType)) { // 取消追问
									dismissAndFinish(dialog1);
								}
							}

							@Override
							public void setClosedButton(BaseDialog dialog1) {
								// Closing the TopUp notice also closes the answer screens and
								// opens the release list with options "EDITING"; every type then
								// closes.
								if ("TopUp".equals(dialogType)) {
									finishRelatedActivities(dialogType);
									Intent intent = new Intent(DialogActivity.this, MyReleaseActivity.class);
									intent.putExtra("jumpPager", "ASKING");
									intent.putExtra("options", "EDITING");
									startActivity(intent);
								}
								dismissAndFinish(dialog1);
							}
						});
						tipDialog.show();
					}
				} else if (type.equals("Del")) {
					// taskType selects the delete path: "ASKING" uses delAsking with delType and
					// status; "ERRAND" and "OTHER" use their publisher endpoints; anything else,
					// including a missing taskType, goes to inquiries. Both paths return result 1
					// with "delete" true on 204.
					final String taskId = getIntent.getStringExtra("taskId");
					final String delType = getIntent.getStringExtra("delType");
					final String taskStatus = getIntent.getStringExtra("status");
					OnLineTipDialog delDialog = new OnLineTipDialog(DialogActivity.this, true);
					delDialog.setTextTitle("删除");
					delDialog.setContentCentent(true);
					delDialog.setMessage(getIntent.getStringExtra("desc"));
					delDialog.setTextCancelButton("取消");
					delDialog.setTextPositiveButton("确认");
					delDialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog1) {
							dialog1.dismiss();
							mSVProgressHUD.showWithStatus("请稍候...");
							if ("ASKING".equals(getIntent.getStringExtra("taskType"))) {
								delAsking(taskId, delType, taskStatus, new DataBackCallback() {
									@Override
									public void onDataBackListener(String data, int statusCode) {
										mSVProgressHUD.dismiss();
										if (statusCode == 204) {
											Intent intent = new Intent();
											intent.putExtra("delete", true);
											DialogActivity.this.setResult(1, intent);
											ToastUtils.showMessage(DialogActivity.this, "删除成功");
										}
										finish(DialogActivity.this);
									}
								});
							} else if ("ERRAND".equals(getIntent.getStringExtra("taskType"))) {
								String url = "/publishers/errands/" + taskId;
								deleteTask(url);
							} else if ("OTHER".equals(getIntent.getStringExtra("taskType"))) {
								String url = "/publishers/others/" + taskId;
								deleteTask(url);
							} else {
								String url = "/publishers/inquiries/" + taskId;
								deleteTask(url);
							}
						}

						@Override
						public void setCancelButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}

						@Override
						public void setClosedButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}
					});
					delDialog.show();
				} else if ("PlayTour".equals(type)) {
					final PlayTourDialog tourDialog = new PlayTourDialog(DialogActivity.this);
					final String toUid = getIntent.getStringExtra("toUid");
					final String extraId = getIntent.getStringExtra("extraId");
					final String askingId = getIntent.getStringExtra("askingId");
					tourDialog.setTextTitle("打赏");
					tourDialog.setTextHint("请输入打赏的猫豆数量");
					tourDialog.setDialogOnClickListener(new DialogOnClickListener() {
						@Override
						public void setPositiveButton(BaseDialog dialog1) {
							String obj = tourDialog.getText();
							try {
								// Non-numeric input throws NumberFormatException, which is only
								// printed, and the dialog stays open. 0 and values over 1000 show
								// a toast and also keep it open. For input "50", the request
								// carries uid, pointNum "50" and askingId to the extraId endpoint,
								// and success returns result 2 with pointNum 50.
								final int pointNum = Integer.parseInt(obj);
								if (pointNum == 0)
									ToastUtils.showMessage(DialogActivity.this, "请输入请正确的数量");
								else if (pointNum > 1000)
									ToastUtils.showMessage(DialogActivity.this, "数量最大为1000");
								else {
									String url = "/executors/askings/" + extraId + "/points";
									Map<String, String> map = new HashMap<String, String>();
									map.put("uid", toUid);
									map.put("pointNum", String.valueOf(pointNum));
									map.put("askingId", askingId);
									LogUtils.logInfo("askingId---> " + askingId);
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									Payments(url, map, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											mSVProgressHUD.dismiss();
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("pointNum", pointNum);
												setResult(2, intent);
												showRewardSuccess(tourDialog.getText());
											} else
												finish(DialogActivity.this);
										}
									});
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void setCancelButton(BaseDialog dialog) {
							dismissAndFinish(dialog);
						}

						@Override
						public void setClosedButton(BaseDialog dialog1) {
							dismissAndFinish(dialog1);
						}
					});
					tourDialog.show();
				} else if ("RESOURCES".equals(type)) {
					// RESOURCES notices share OnLineTipDialog; only the delete, transfer and
					// member-removal prompts send requests.
					final String dialogType = getIntent.getStringExtra("dialogType"); // 区分显示类型
					final String experienceId = getIntent.getStringExtra("experienceId");
					// Defaults to -1 and is only echoed back in the result after a delete, so the
					// caller can locate the removed row.
					final int position = getIntent.getIntExtra("position", -1);
					boolean isProject = getIntent.getBooleanExtra("isProject", false);
					OnLineTipDialog tipDialog = null;
					if ("SUCCESS".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("发布成功");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setMessage("您的资源已经发布成功！\n在我的资源中可查看。");
						tipDialog.setTextPositiveButton("我知道了");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("SAVE_SUCCESS".equals(dialogType)) { // 保存成功
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("保存成功");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setMessage(getIntent.getStringExtra("desc"));
						tipDialog.setTextPositiveButton("我知道了");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("PUBLISHER_SUCCESS".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("发布成功");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setMessage(getIntent.getStringExtra("desc"));
						tipDialog.setTextPositiveButton("我知道了");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("RPOJECT_COMMIT_SUCCESS".equals(dialogType)) { // 提交成功
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("提交成功");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setMessage(getIntent.getStringExtra("desc"));
						tipDialog.setTextPositiveButton("我知道了");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("REFRESH_SUCCESS".equals(dialogType)) { // 刷新
						tipDialog = new OnLineTipDialog(DialogActivity.this, false);
						tipDialog.setTextTitle("提示");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setMessage(getIntent.getStringExtra("desc"));
						tipDialog.setTextPositiveButton("我知道了");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("DEL_ENTER".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("删除确认");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						// The wording follows authType: "COMPANY" users see 项目, everyone else,
						// including a null user, sees 活动.
						tipDialog.setMessage("您确认删除此条" + (users != null && "COMPANY".equals(users.authType) ? "项目" : "活动") + "经历吗？删除后不可复原。");
						tipDialog.setTextPositiveButton("确定");
						tipDialog.setTextCancelButton("取消");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("ADD_MEMBER".equals(dialogType)) {
						// No question is asked here: result 1 is set and the outcome dialog is
						// shown directly, and the return skips the shared listener setup below.
						String nickname = getIntent.getStringExtra("contactName");
						String phone = getIntent.getStringExtra("contact");
						boolean isScuccess = getIntent.getBooleanExtra("isScuccess", false);
						setResult(1, new Intent());
						showAddMemberResult(isScuccess, phone, nickname);
						return;
					} else if ("TRANSFER_ADMIN".equals(dialogType)) {
						String phone = getIntent.getStringExtra("contact");
						String str = "社团";
						// Same authType test as the delete prompt, choosing the entity word shown
						// in the transfer warning.
						if (users != null && "COMPANY".equals(users.authType))
							str = "企业";
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("提醒");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						tipDialog.setMessage("您将要把管理员权限转移给" + phone + "，转移后您将失去" + str + "的管理权限，确认转移吗？");
						tipDialog.setTextPositiveButton("确定");
						tipDialog.setTextCancelButton("取消");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					} else if ("DEL_MEMBER".equals(dialogType)) {
						tipDialog = new OnLineTipDialog(DialogActivity.this, true);
						tipDialog.setTextTitle("提醒");
						tipDialog.setContentCentent(true); // 对齐
						tipDialog.setMessageGravity(Gravity.CENTER);
						if (users != null && "COMPANY".equals(users.authType))
							tipDialog.setMessage("您确定把该成员从企业删除吗？");
						else
							tipDialog.setMessage("您确定把该成员从社团删除吗？");
						tipDialog.setTextPositiveButton("确定");
						tipDialog.setTextCancelButton("取消");
						tipDialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
					}
					if (tipDialog != null) {
						tipDialog.setDialogOnClickListener(new DialogOnClickListener() {
							@Override
							public void setPositiveButton(BaseDialog dialog1) {
								// DEL_ENTER and DEL_MEMBER delete and, on 204, return the list
								// position with result 1. TRANSFER_ADMIN sends resourceId and the
								// target uid, and on 204 returns that uid and shows a
								// confirmation. The plain notices fall to the last branch, which
								// sets result 1 without data.
								if ("DEL_ENTER".equals(dialogType)) { // 删除确认
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									Map<String, String> map = new HashMap<>();
									map.put("experienceId", experienceId);
									deleteResultData("/publishers/resources/experiences", map, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("position", position);
												setResult(1, intent);
											}
											mSVProgressHUD.dismiss();
											finish(DialogActivity.this);
										}
									});
								} else if ("TRANSFER_ADMIN".equals(dialogType)) { // 转移管理员
									Map<String, String> map = new HashMap<>();
									// Reads users.resourceId, so this prompt relies on the user
									// loaded in showDialogFromIntent.
									final String uid = getIntent.getStringExtra("toUid");
									map.put("resourceId", users.resourceId);
									map.put("transUid", uid);
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									putResultData("/publishers/resources/transfers", map, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											mSVProgressHUD.dismiss();
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("uid", uid);
												setResult(1, intent);
												showTransferAdminSuccess(getIntent.getStringExtra("contact"));
											} else
												finish(DialogActivity.this);
										}
									});
								} else if ("DEL_MEMBER".equals(dialogType)) { // 删除成员
									dialog1.dismiss();
									mSVProgressHUD.showWithStatus("请稍候...");
									Map<String, String> map = new HashMap<>();
									map.put("uid", getIntent.getStringExtra("uid"));
									deleteResultData("/publishers/resources/members", map, new DataBackCallback() {
										@Override
										public void onDataBackListener(String data, int statusCode) {
											if (statusCode == 204) {
												Intent intent = new Intent();
												intent.putExtra("position", position);
												setResult(1, intent);
											}
											mSVProgressHUD.dismiss();
											finish(DialogActivity.this);
										}
									});
								} else {
									// Plain notices report result 1 without data so the caller can
									// reload after publishing, saving or refreshing.
									setResult(1);
									dismissAndFinish(dialog1);
								}
							}

							@Override
							public void setCancelButton(BaseDialog dialog) {
								dismissAndFinish(dialog);
							}

							@Override
							public void setClosedButton(BaseDialog dialog1) {
								dismissAndFinish(dialog1);
							}
						});
						tipDialog.show();
					} else
						finish(DialogActivity.this);
				}
			} else
				finish(DialogActivity.this);
		}
	}

	/**
	 * @Descb 转移管理员成功
	 */
	private void showTransferAdminSuccess(String phone) {
		// Confirms the admin transfer with the target's phone; every button closes the activity.
		OnLineTipDialog dialog = new OnLineTipDialog(DialogActivity.this, false);
		dialog.setTextTitle("添加成功");
		dialog.setMessage("您已经成功把管理员权限转移给" + phone + "，您已成为普通成员。");
		dialog.setContentCentent(true);
		dialog.setMessageGravity(Gravity.CENTER);
		dialog.setTextPositiveButton("我知道了");
		dialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
		dialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * @Desc 添加成员结果
	 */
	private void showAddMemberResult(boolean isScuccess, String phone, String nickname) {
		// The entity word defaults to 企业 and becomes 社团 only for "GROUP", unlike the checks above,
		// which test for "COMPANY" and default to the other word.
		OnLineTipDialog dialog = new OnLineTipDialog(DialogActivity.this, false);
		String type = "企业";
		if (users != null && "GROUP".equals(users.authType))
			type = "社团";
		if (isScuccess) {
			dialog.setTextTitle("添加成功");
			dialog.setMessage("您已经成功将" + nickname + "/" + phone + "添加到" + type + "中");
		} else {
			dialog.setTextTitle("添加失败");
			dialog.setMessage("抱歉，该用户尚未注册乐享账户，赶快通知ta去注册吧！");
		}
		dialog.setContentCentent(true);
		dialog.setMessageGravity(Gravity.CENTER);
		dialog.setTextPositiveButton("我知道了");
		dialog.setPositiveButtonTextColor(getResources().getColor(R.color.nodataTip));
		dialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * @Desc 打赏成功
	 */
	private void showRewardSuccess(String point) {
		// The span starts after the seven characters "您已成功打赏了" and covers the number plus "个". For
		// point "50" the end is 7 + 3 = 10, coloring "50个".
		OnLineTipDialog dialog = new OnLineTipDialog(DialogActivity.this, false);
		dialog.setTextTitle("打赏成功");
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setSpannable(true);
		String str = "您已成功打赏了" + point + "个猫豆，我们会发送站内信通知被打赏用户哒！";
		dialog.setMessageSpannableStringBuilder(setTextColor(str, 7, 7 + (point.length() + 1), getResources().getColor(R.color.personal_money)));
		dialog.setTextPositiveButton("朕知道了");
		dialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * @Desc 追问提交成功
	 */
	private void showAskingSubmitSuccess(String ShowType) {
		// An unknown ShowType leaves str empty. For the three known values, the span runs from
		// just after the first comma to the comma inside str; with "PUBLIC" it colors
		// "请注意此问题是公开问答".
		OnLineTipDialog dialog = new OnLineTipDialog(DialogActivity.this, false);
		String str = "";
		if ("PUBLIC".equals(ShowType))
			str = "公开问答，所有用户可免费查看。";
		else if ("PAY".equals(ShowType))
			str = "付费可见，其他用户需付费查看回答。";
		else if ("PRIVATE".equals(ShowType))
			str = "私密问答，仅对提问者和回答者可见。";
		dialog.setTextTitle("提交成功");
		String st = "您的追问已经提交成功，请注意此问题是" + str;
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setContentCentent(true);
		dialog.setSpannable(true);
		dialog.setMessageSpannableStringBuilder(setTextColor(st, st.indexOf("，") + 1, st.lastIndexOf("，"), getResources().getColor(R.color.nodataTip)));
		dialog.setTextPositiveButton("朕知道了");
		dialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * @Desc 关闭已经打开的回答相关的界面
	 */
	private void finishRelatedActivities(String str) {
		// Each call closes any open PayAnswersActivity and PublisherAnswersActivity. "addDesc",
		// "FINISHED" and "COMMIT" close more screens; null or "" close only those two.
		ActivityStack activityStack = ActivityStack.getInstance();
		for (Activity activity : activityStack.activities) {
			if (activity instanceof PayAnswersActivity)
				((PayAnswersActivity) activity).finish((PayAnswersActivity) activity);
			if (activity instanceof PublisherAnswersActivity)
				((PublisherAnswersActivity) activity).finish((PublisherAnswersActivity) activity);
			if ("addDesc".equals(str)) { // 补充描述
				if (activity instanceof PAnswersActivity)
					((PAnswersActivity) activity).finish((PAnswersActivity) activity);
			}
			if ("FINISHED".equals(str)) {
				if (activity instanceof PAnswersActivity)
					((PAnswersActivity) activity).finish((PAnswersActivity) activity);
				if (activity instanceof PAnswersInprogressOrFinshedActivity)
					((PAnswersInprogressOrFinshedActivity) activity).finish((PAnswersInprogressOrFinshedActivity) activity);
				if (activity instanceof PAnswersEnterActivity)
					((PAnswersEnterActivity) activity).finish((PAnswersEnterActivity) activity);
				if (activity instanceof MyReleaseActivity)
					((MyReleaseActivity) activity).finish((MyReleaseActivity) activity);
			}
			if ("COMMIT".equals(str)) {
				if (activity instanceof AnswersDetailActivity)
					((AnswersDetailActivity) activity).finish((AnswersDetailActivity) activity);
			}
		}
	}

	/**
	 * @Desc 驳回对话框
	 */
	private void showRejectDialog(final String boostId, final String procedureId, final String uid, final String moduleType) {
		// Reject form: a null reason keeps the dialog open with a toast; otherwise it submits
		// "REJECTED" with that reason, and the HUD waits for submitProcedureResult's callback.
		final OnLineRejectDialog dialog = new OnLineRejectDialog(DialogActivity.this, true);
		dialog.setTextTitle("驳回步骤");
		dialog.setTextButton("驳\t回");
		dialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog1) {
				String reason = ((OnLineRejectDialog) dialog1).getReason();
				if (reason == null)
					ToastUtils.showMessage(DialogActivity.this, "请选择驳回原因");
				else {
					dialog1.dismiss();
					mSVProgressHUD.showWithStatus("请稍候...");
					submitProcedureResult(boostId, procedureId, uid, "REJECTED", reason, moduleType);
				}
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * @Desc 初始化问题成功对话框
	 */
	private void showPayAskingSuccess(APAnswers apAnswers, String askingId) {
		// After payment: positive opens the release list on "EDITING" and closes only the two base
		// answer screens; cancel does the same closing and stores "ReleasePager" under "jumpPager"
		// in preferences.
		OnLineTipDialog dialog = new OnLineTipDialog(DialogActivity.this, true);
		dialog.setTextTitle("付款成功");
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setSpannable(true);
		String str = "您提出的" + apAnswers.title + "问题已成功发布！\n您可在个人中心-我的发布-未开始中查看";
		dialog.setCloseHide(true);
		// Start is five past "！", skipping the exclamation mark, the newline and "您可在"; length
		// minus 3 drops "中查看", so the path is colored.
		dialog.setMessageSpannableStringBuilder(setTextColor(str, str.indexOf("！") + 5, str.length() - 3, getResources().getColor(R.color.nodataTip)));
		dialog.setTextPositiveButton("前往查看");
		dialog.setTextCancelButton("返回发布任务");
		dialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				Intent intent = new Intent(DialogActivity.this, MyReleaseActivity.class);
				intent.putExtra("jumpPager", "ASKING"); // 标识问答
				intent.putExtra("options", "EDITING"); // 标识未开始
				startActivity(intent);
				finishRelatedActivities(null);
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
				finishRelatedActivities("");
				PreferencesUtils.putString(DialogActivity.this, "jumpPager", "ReleasePager");
				dismissAndFinish(dialog);
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * @Desc 签到奖励
	 */
	private void showSignInReward(String type, int point, String skuName) {
		// skuName is made safe for concatenation: null becomes empty, otherwise "！" is appended.
		if (skuName == null)
			skuName = "";
		else
			skuName = skuName + "！";
		RealNameDialog rewardDialog = new RealNameDialog(DialogActivity.this);
		rewardDialog.setTextTitle("签到奖励");
		// type must be non-null here; any type other than the five listed leaves message and icon
		// unset.
		if (type.equals("CREDIT")) {
			rewardDialog.setMessage("恭喜您每日签到获得" + point + "猫豆奖励！");
			rewardDialog.setIcon(getResources().getDrawable(R.drawable.sign_point));
		} else if (type.equals("MONEY")) {
			// For "MONEY" the point value is divided by 100.0 through DecimalMath with 2 passed as
			// the scale.
			rewardDialog.setMessage("恭喜您获得" + DecimalMath.divideToString(point, 100.0, 2) + "元现金奖励！");
			rewardDialog.setIcon(getResources().getDrawable(R.drawable.sign_money));
		} else if (type.equals("SKU")) {
			rewardDialog.setMessage("恭喜您获得" + skuName);
			rewardDialog.setIcon(getResources().getDrawable(R.drawable.sign_sku));
		} else if (type.equals("PHONE_BILL")) {
			rewardDialog.setMessage("恭喜您获得" + skuName + "奖励，话费已直接充值到您账户手机上！");
			rewardDialog.setIcon(getResources().getDrawable(R.drawable.sign_phone));
		} else if (type.equals("PHONE_TRAFFIC")) {
			rewardDialog.setMessage("恭喜您获得" + skuName + "奖励，流量已直接充值到您账户手机上！");
			rewardDialog.setIcon(getResources().getDrawable(R.drawable.sign_traffic));
		}
		rewardDialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		((DataApplication) getApplication()).setPromoteEnabled(true);
		((DataApplication) getApplication()).setFloatBallShown(false);
		// Before showing, the application's promote flag is enabled and the float ball is marked
		// as hidden, reversing the flag set in onCreate.
		rewardDialog.show();

	}

	/**
	 * @Desc 绑定投诉提交
	 */
	private void bindComplaintsSubmit(ComplaintsDialog complaintsDialog, final Intent intent, final String role) {
		// Submits the complaint, refund or backmoney. An empty reason is refused only for the
		// "Executor" role. type and relatedId come from the launching Intent.
		complaintsDialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				ComplaintsDialog comDialog = (ComplaintsDialog) dialog;
				String reason = comDialog.getComplaintsContent();
				if (reason == null && role.equals("Executor"))
					ToastUtils.showMessage(DialogActivity.this, "投诉内容不能为空");
				else {
					Map<String, String> map = new HashMap<>();
					map.put("type", intent.getStringExtra("complaints_type"));
					map.put("relatedId", intent.getStringExtra("relatedId"));
					if (reason != null)
						map.put("reason", reason);
					String[] imgs = comDialog.getImgs();
					// Uploaded image references are sent as one JSON array string; for images "a"
					// and "b" the "pics" value is ["a","b"]. With no images the key is left out.
					if (imgs != null && imgs.length > 0) {
						JSONArray pics = new JSONArray();
						for (int i = 0; i < imgs.length; i++) {
							pics.put(imgs[i]);
						}
						map.put("pics", pics.toString());
						LogUtils.logInfo("pics-->" + pics.toString());
					}
					LogUtils.logInfo("type-->" + intent.getStringExtra("complaints_type"));
					LogUtils.logInfo("relatedId-->" + intent.getStringExtra("relatedId"));
					LogUtils.logInfo("reason-->" + reason);
					complaints(map, role);
					// The dialog is dismissed without finishing; what happens next depends on
					// complaints().
					dialog.dismiss();
				}
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
	}

	/**
	 * @Desc 相关猫豆兑换统一处理
	 */
	private void showVirtualExchange(final String productId, final int points, final boolean isPhone, String type) {
		// 需要输入
		IntegralShopVirtualDialog shopVirtualDialog = new IntegralShopVirtualDialog(DialogActivity.this);
		// isPhone chooses the phone-number form, titled for bill or traffic by type; otherwise the
		// account form is used.
		if (isPhone) {
			if ("PHONE_BILL".equals(type)) {
				shopVirtualDialog.setTextTitle("兑换话费");
			} else if ("PHONE_TRAFFIC".equals(type)) {
				shopVirtualDialog.setTextTitle("兑换流量");
			}
			shopVirtualDialog.setTip(getResources().getString(R.string.integral_phone));
			shopVirtualDialog.setTextHint(getResources().getString(R.string.integral_virtual_phone_hint));
		} else {
			shopVirtualDialog.setTextTitle("兑换Q币");
			shopVirtualDialog.setTip(getResources().getString(R.string.integral_qq));
			shopVirtualDialog.setTextHint(getResources().getString(R.string.integral_qq_hint));
		}
		shopVirtualDialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				String text = ((IntegralShopVirtualDialog) dialog).getText();
				// An empty entry keeps the dialog open with a toast. Otherwise the exchange is
				// sent with the entry as account, no address, and no exchange url, so the success
				// dialog has no open button.
				if (TextUtils.isEmpty(text)) {
					if (isPhone) {
						ToastUtils.showMessage(DialogActivity.this, "请填写手机号码");
					} else {
						ToastUtils.showMessage(DialogActivity.this, "请填写QQ号码");
					}
				} else {
					exchangeIntegral(productId, null, points, text, null);
				}
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		shopVirtualDialog.show();

	}

	/**
	 * Address form for shipped products. The same Address object is edited and sent, so it must be
	 * non-null when confirmed, even though filling the fields checks for null.
	 */
	private void showAddressDialog(final Address address, final String productId, final int points) {
		IntegralShopAddressDialog addressDialog = new IntegralShopAddressDialog(DialogActivity.this);
		if (address != null) {
			addressDialog.setName(address.receiver);
			addressDialog.setPhone(address.contact);
			String st1 = address.province != null ? address.province : "";
			String st2 = address.city != null ? address.city : "";
			String st3 = address.district != null ? address.district : "";
			String st4 = address.addr != null ? address.addr : "";
			LogUtils.logInfo("addr---> " + (st1 + st2 + st3 + st4));
			LogUtils.logInfo("addr---> " + st1);
			LogUtils.logInfo("addr---> " + st2);
			LogUtils.logInfo("addr---> " + st3);
			LogUtils.logInfo("addr---> " + st4);
			addressDialog.setAddress(st1 + st2 + st3 + st4);
			addressDialog.setPostCode(address.postcode);
		}
		addressDialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				IntegralShopAddressDialog addressDialog = (IntegralShopAddressDialog) dialog;
				String name = addressDialog.getName();
				String phone = addressDialog.getPhone();
				String addr = addressDialog.getAddress();
				String postCode = addressDialog.getPostCode();
				// Fields are checked in order: name, phone, postcode of exactly 6 characters, then
				// address. Each field that passes is written into address before the next check,
				// so a later failure leaves earlier edits on the object for the next attempt.
				if (TextUtils.isEmpty(name)) {
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.add_name));
				} else {
					address.receiver = name;
					if (TextUtils.isEmpty(phone)) {
						ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.add_contact));
					} else {
						address.contact = phone;
						if (TextUtils.isEmpty(postCode)) {
							ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.add_postcode));
						} else {
							if (postCode.length() != 6)
								ToastUtils.showMessage(DialogActivity.this, "邮政编码长度必须为6位");
							else {
								address.postcode = postCode;
								if (TextUtils.isEmpty(addr)) {
									ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.add_address));
								} else {
									address.addr = addr;
									address.isDefault = "YES";
									// An Address with an id is updated and, on 204, the exchange
									// uses that id; a new one is added and, on 200, the exchange
									// uses the id read from the reply. Other codes finish.
									if (address.id != null) { // 更新地址
										updateAddress(address, new DataBackCallback() {
											@Override
											public void onDataBackListener(String data, int statusCode) {
												if (statusCode == 204) {
													exchangeIntegral(productId, address.id, points, null, null);
												} else {
													finish(DialogActivity.this);
												}
											}
										});
									} else { // 添加新地址
										addAddress(address, new DataBackCallback() {
											@Override
											public void onDataBackListener(String data, int statusCode) {
												if (statusCode == 200) {
													try {
														JSONObject object = new JSONObject(data);
														String addrId = object.getString("id");
														exchangeIntegral(productId, addrId, points, null, null);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												} else
													finish(DialogActivity.this);
											}
										});
									}
									// Dismissed right after the request is started; the address
									// dialog does not wait for the reply.
									dialog.dismiss();
								}
							}
						}
					}
				}
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		addressDialog.show();
	}

	/**
	 * @Desc 积分兑换dialog
	 */
	private IntegralShopDialog buildIntegralShopDialog(boolean isExchange, Intent intent, String type) {
		// Fills the product dialog from element 0 of ProductsStocks for the shop, or from the
		// ExchangeOrders extra for an existing order. value is divided by 100.0 through
		// DecimalMath and cast to int; price and stock default to 0 when null.
		IntegralShopDialog integralDialog = new IntegralShopDialog(DialogActivity.this, isExchange);
		if (type.equals("IntegralShop")) {
			List<IntegralShop> products = (List<IntegralShop>) intent.getSerializableExtra("ProductsStocks");
			List<IntegralShop> shops = (List<IntegralShop>) intent.getSerializableExtra("IntegralShop");
			int position = intent.getIntExtra("position", 0);
			integralDialog.setMessageDesc(products.get(0).description);
			int value = 0;
			if (products.get(0).value != null) {
				value = (int) DecimalMath.divide2(products.get(0).value, 100.0, 0);
			}
			int price = 0;
			if (products.get(0).price != null) {
				price = products.get(0).price;
			}
			int stock = 0;
			if (products.get(0).stock != null) {
				stock = products.get(0).stock;
			}
			// Numbers above 9999 drop their last four digits and get "万": value 123456 gives
			// "12万", while 9999 stays "9999元".
			if (value > 9999) {
				integralDialog.setMoney(String.valueOf(value).substring(0, ("" + value).length() - 4) + "万");
			} else
				integralDialog.setMoney(String.valueOf(value) + "元");
			if (price > 9999) {
				integralDialog.setPoint(String.valueOf(price).substring(0, ("" + price).length() - 4) + "万");
			} else
				integralDialog.setPoint(String.valueOf(price) + "个");
			if (stock > 9999) {
				integralDialog.setRemain(String.valueOf(stock).substring(0, ("" + stock).length() - 4) + "万");
			} else
				integralDialog.setRemain(String.valueOf(stock) + "件");
			if (products.get(0).introduceUrl != null) {
				integralDialog.setTitleColor(Color.parseColor("#007AFF"));
				integralDialog.setIntroduceUrl(products.get(0).introduceUrl);
				integralDialog.setTextTitle("[" + products.get(0).name + "]");
			} else
				integralDialog.setTextTitle(products.get(0).name);
			integralDialog.setLimit(products.get(0).limitNum);
			// A positive limit also shows a toast with the exchange limit as soon as the dialog is
			// built.
			if (products.get(0).limitNum > 0)
				ToastUtils.showMessage(DialogActivity.this, "此商品只能兑换" + products.get(0).limitNum + "次哦！");
			if (products.get(0).pics != null)
				integralDialog.setShopImage(products.get(0).pics[0]);
			// Shop features and product features are passed separately, each replaced by an empty
			// map when null.
			integralDialog.setAttr(shops.get(position).feature != null ? shops.get(position).feature : new HashMap<String, String>(), products.get(0).feature != null ? products.get(0).feature : new HashMap<String, String>());
		} else if (type.equals("MyExChange")) {
			ExchangeOrders order = (ExchangeOrders) intent.getSerializableExtra("ExchangeOrders");
			integralDialog.setMessageDesc(order.description);
			int value = 0;
			if (order.value != null)
				value = (int) DecimalMath.divide2(order.value, 100.0, 0);
			int price = 0;
			if (order.price != null)
				price = order.price;
			if (value > 9999)
				integralDialog.setMoney(String.valueOf(value).substring(0, ("" + value).length() - 4) + "万");
			else
				integralDialog.setMoney(String.valueOf(value) + "元");
			if (price > 9999)
				integralDialog.setPoint(String.valueOf(price).substring(0, ("" + price).length() - 4) + "万");
			else
				integralDialog.setPoint(String.valueOf(price) + "个");
			integralDialog.setRemianVisibility(true);
			if (order.introduceUrl != null) {
				integralDialog.setTitleColor(Color.parseColor("#007AFF"));
				integralDialog.setIntroduceUrl(order.introduceUrl);
				integralDialog.setTextTitle("[" + order.name + "]");
			} else
				integralDialog.setTextTitle(order.name);
			if (order.exchangeUrl != null)
				integralDialog.setTextButton("立即前往");
			if (order.pics != null)
				integralDialog.setShopImage(order.pics[0]);
			// Order-only rows: the exchange time, plus the card id when the order has a code.
			Map<String, String> extras = new HashMap<>();
			extras.put("兑换时间", DateUtils.substring(longToDate(order.addTime), 2, 0));
			if (order.code != null)
				extras.put("卡券ID", order.code);
			integralDialog.setAttrExtras(extras);
			integralDialog.setAttr(order.skuFeature != null ? order.skuFeature : new HashMap<String, String>(), order.spuFeature != null ? order.spuFeature : new HashMap<String, String>());
		}
		return integralDialog;
	}

	/**
	 * @param drawable
	 *            必须为BitmapDrawable
	 * @Desc 保存图片到相册
	 */
	private void saveImageToGallery(Drawable drawable) {
		// Writes the bitmap as PNG at full quality to a fixed file under external storage,
		// replacing any earlier copy. It then registers the file with MediaStore and broadcasts a
		// media scan so gallery apps list it. Write failures are only printed, and the toast is
		// skipped.
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		String path = Environment.getExternalStorageDirectory() + "/taskmall/taskmall.png";
		File appDir = new File(path);
		appDir.getParentFile().mkdirs();
		if (appDir.exists()) {
			appDir.delete();
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(appDir);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			MediaStore.Images.Media.insertImage(getContentResolver(), appDir.getAbsolutePath(), appDir.getName(), null);
			try {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ToastUtils.showMessage(DialogActivity.this, "图片已保存至：" + path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Desc 关闭对话框并结束当前Activity
	 */
	public void dismissAndFinish(Dialog dialog) {
		// The dim background set in onCreate is cleared first, so it is gone when the dialog is
		// dismissed and the activity finishes.
		clearWindowBackground();
		dialog.dismiss();
		finish(DialogActivity.this);
	}

	/**
	 * @Desc 去window背景
	 */
	private void clearWindowBackground() {
		// Replaces the window background with a fully transparent ColorDrawable.
		ColorDrawable dr = new ColorDrawable();
		dr.setAlpha(0);
		getWindow().setBackgroundDrawable(dr);
	}

	@Override
	protected void onDestroy() {
		// Only the notification dialog is held in a field; the other dialogs are local and are not
		// dismissed here.
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();

	}

	/**
	 * @Desc 提交该步骤通过或驳回结果
	 */
	private void submitProcedureResult(final String boostId, final String procedureId, final String uid, final String status, final String reason, final String moduleType) {
		// moduleType non-null selects the ecommerce endpoint, otherwise the online boost endpoint.
		// A reason is sent only for "REJECTED".
		String url;
		if (moduleType != null) // 电商
			url = "/publishers/ecommerces/" + boostId + "/procedures/" + procedureId;
		else
			url = "/publishers/onlineboosts/" + boostId + "/procedures/" + procedureId;
		String token = getToken();
		HttpRequester requester = new HttpRequester();
		Map<String, String> map = new HashMap<>();
		map.put("uid", uid);
		map.put("status", status);
		LogUtils.logInfo("status--> " + status);
		if (status.equals("REJECTED")) {
			LogUtils.logInfo("reason--> " + reason);
			map.put("reason", reason);
		}
		requester.postRequest(DialogActivity.this, url, map, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result, int statusCode) {
				// 204 shows a toast for the status, returns result 2 with that status and
				// finishes.
				if (statusCode == 204) {
					mSVProgressHUD.dismiss();
					if ("REJECTED".equals(status))
						ToastUtils.showMessage(DialogActivity.this, "驳回成功");
					else if ("PASSED".equals(status))
						ToastUtils.showMessage(DialogActivity.this, "确认成功");
					Intent intent = new Intent();
					intent.putExtra("status", status);
					setResult(2, intent);
					clearWindowBackground();
					finish(DialogActivity.this);
				} else if (statusCode == 403) {
					String msg = null;
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						// Code 2 logs in again and, on 200, stores the token and repeats this
						// call; the return skips the finish below so the retry can complete. Code
						// 3 shows the server's message.
						if (code == 2) {
							LoginHelper.login(DialogActivity.this, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String token, int pager) {
									if (pager == 200) {
										setToken(token);
										submitProcedureResult(boostId, procedureId, uid, status, reason, moduleType);
									}
								}
							});
							return;
						} else if (code == 3) {
							msg = jsonObject.getString("msg");
							ToastUtils.showMessage(DialogActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_error));
					}
				} else if (statusCode == 500)
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_error));
				else if (statusCode == 0) {
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_net_tip));
				}
				// Every failure except the re-login path clears the background and finishes, so
				// the user is not left on an empty dimmed screen.
				if (statusCode != 204) {
					clearWindowBackground();
					finish(DialogActivity.this);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 8 returns a list of picked image paths, uploaded one after another starting at
		// pathIndex. Request 7 uploads the camera file "temp_photo.png" from external storage if
		// it exists.
		if (requestCode == 8) {
			if (data != null) {
				if (resultCode == RESULT_OK) {
					mUploadImgPath = data.getStringArrayListExtra("select_result");
					if (mUploadImgPath != null && mUploadImgPath.size() > 0) {
						uploadImage(mUploadImgPath.get(pathIndex));
					}
				}
			}
		} else if (requestCode == 7) {
			if (hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
				if (tempFile.exists()) {
					LogUtils.logDebug("拍照" + Uri.fromFile(tempFile));
					uploadImage(tempFile.getPath());
				}
			} else
				ToastUtils.showMessage(DialogActivity.this, "未找到存储卡，无法存储照片！");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gets an upload token first and uploads only when that request returns 200; other codes stop
	 * the chain silently. An exception while starting deletes the camera temp file.
	 */
	private void uploadImage(final String path) {
		try {
			String map = null;
			getImageToken(map, new DataBackCallback() {
				@Override
				public void onDataBackListener(String data, int statusCode) {
					if (statusCode == 200) {
						uploadAndAttachImage(data, path);
					}
				}
			});
		} catch (Exception e) {
			if ((tempFile != null) && (tempFile.exists())) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Uploads one image with the token data parsed into Images, then appends the returned
	 * reference to the complaints dialog. With existing ["a","b"] and a reply "c", the dialog gets
	 * ["a","b","c"].
	 */
	protected void uploadAndAttachImage(String image, String path) {
		Gson gson = new Gson();
		Images images = null;
		try {
			images = gson.fromJson(image, Images.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		upload(images, path, ".jpg", new DataBackCallback() {
			@Override
			public void onDataBackListener(String data, int statusCode) {
				// An empty reply means failure: the chain stops with a toast and the HUD is
				// dismissed.
				if (!data.equals("")) {
					String[] imgs = complaintsDialog.getImgs();
					String[] attach;
					if (imgs != null && imgs.length > 0) {
						attach = new String[imgs.length + 1];
						for (int i = 0; i < attach.length; i++) {
							if (i == attach.length - 1)
								attach[i] = data;
							else
								attach[i] = imgs[i];
						}
					} else
						attach = new String[] { data };
					complaintsDialog.setCommitImg(attach);
					// pathIndex moves to the next picked path only after the previous upload has
					// finished, so uploads run one at a time and keep their order.
					if (pathIndex < mUploadImgPath.size() - 1) {
						pathIndex++;
						uploadImage(mUploadImgPath.get(pathIndex));
					} else {
						ToastUtils.showMessage(DialogActivity.this, "图片上传成功");
						if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
							mSVProgressHUD.dismiss();
						}
					}
				} else {
					ToastUtils.showMessage(DialogActivity.this, "图片上传失败");
					if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			}
		});

	}

	/**
	 * @Desc 显示兑换成功
	 */
	private void showExchangeSuccess(String msg, final String exchangeUrl) {
		// With an exchangeUrl the button text becomes "立即前往" and positive opens the url before
		// closing; cancel is left without action.
		RealNameDialog realNameDialog = new RealNameDialog(DialogActivity.this);
		realNameDialog.setTextTitle("兑换成功");
		realNameDialog.setIcon(getResources().getDrawable(R.drawable.realname));
		realNameDialog.setMessage(msg);
		if (exchangeUrl != null) {
			realNameDialog.setTextButton("立即前往");
		}
		realNameDialog.setDialogOnClickListener(new DialogOnClickListener() {
			@Override
			public void setPositiveButton(BaseDialog dialog) {
				if (exchangeUrl != null) {
					Uri uri = Uri.parse(exchangeUrl);
					try {
						Intent data = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(data);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				dismissAndFinish(dialog);
			}

			@Override
			public void setCancelButton(BaseDialog dialog) {
			}

			@Override
			public void setClosedButton(BaseDialog dialog) {
				dismissAndFinish(dialog);
			}
		});
		realNameDialog.show();
	}

	/**
	 * @param addrId
	 *            地址id
	 * @param productId
	 *            商品id
	 * @Decs 根据积分id提交兑换申请
	 */
	private void exchangeIntegral(final String productId, final String addrId, final int points, final String account, final String exchangeUrl) {
		// The body holds only what is present: addrId for shipped goods, account for phone or QB
		// products, neither for direct exchanges.
		String url = "/credits/products/exchanges/" + productId;
		String token = getToken();
		HttpRequester requester = new HttpRequester();
		Map<String, String> map = new HashMap<String, String>();
		if (addrId != null)
			map.put("addrId", addrId);
		if (account != null)
			map.put("account", account);
		requester.postRequest(DialogActivity.this, url, map, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result, int statusCode) {
				if (statusCode == 200) { // 兑换成功
					users = getUsers(DialogActivity.this);
					// On success the cached user's points are lowered locally by the price,
					// without reloading: 500 points and a price of 120 leave 380 stored.
					users.point = users.point - points;
					setUsers(users);
					String msg = null;
					// Shipped goods show a fixed delivery message. Otherwise the message is the
					// product name, plus a card-number line when "code" is present. A parse
					// failure still shows whatever was built, possibly null.
					if (addrId != null)
						showExchangeSuccess("3个工作日内寄送", exchangeUrl);
					else {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String name = jsonObject.getString("name");
							msg = name == null ? null : name;
							String code = jsonObject.getString("code");
							if (code != null)
								msg += ("\n卡号：" + code);
						} catch (JSONException e){
						}finally{
							showExchangeSuccess(msg, exchangeUrl);
						}
					}
					// Result 1 is set and the method returns, so the success dialog, not this
					// callback, ends the activity.
					setResult(1);
					return;
				} else if (statusCode == 403) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if (code == 2) {
							LoginHelper.login(DialogActivity.this, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String token, int pager) {
									if (pager == 200) {
										setToken(token);
										exchangeIntegral(productId, addrId, points, account, exchangeUrl);
									}
								}
							});
							return;
						} else if (code == 3) {
							String msg = jsonObject.getString("msg");
							ToastUtils.showMessage(DialogActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_error));
					}
				} else if (statusCode == 500)
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_error));
				else if (statusCode == 0) {
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_net_tip));
				}
				finish(DialogActivity.this);
			}
		});
	}

	/**
	 * @param url
	 *            生成的URL
	 * @Desc 删除任务
	 */
	private void deleteTask(final String url) {
		// Deletes through HTTP DELETE with status "EDITING" in the parameters; the URL selects the
		// task kind. Every outcome except the re-login retry finishes the activity.
		String token = getToken();
		HttpRequester requester = new HttpRequester();
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", "EDITING");
		requester.deleteRequest(this, url, map, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result, int statusCode) {
				mSVProgressHUD.dismiss();
				// 204 returns result 1 with "delete" true, the same shape as the asking delete
				// path.
				if (statusCode == 204) {
					Intent intent = new Intent();
					intent.putExtra("delete", true);
					setResult(1, intent);
					ToastUtils.showMessage(DialogActivity.this, "删除成功");
				} else if (statusCode == 403) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if (code == 2) {
							LoginHelper.login(DialogActivity.this, false, null, null, new LoginHelper.LoginListener() {
								@Override
								public void onLoginListener(String token, int pager) {
									if (pager == 200) {
										setToken(token);
										deleteTask(url);
									}
								}
							});
							return;
						} else if (code == 3) {
							String msg = jsonObject.getString("msg");
							ToastUtils.showMessage(DialogActivity.this, msg);
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_error));
					}
				} else if (statusCode == 500)
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_error));
				else if (statusCode == 0) {
					ToastUtils.showMessage(DialogActivity.this, getResources().getString(R.string.dialog_net_tip));
				}
				finish(DialogActivity.this);
			}
		});
	}

	/**
	 * @Desc 显示通知内容提示框
	 */
	private void showStandUpDialog() {
		// Builds the prompt from a layout, hides the cancel button and its divider so only "马上前往"
		// remains, and wires close and enter to onClick.
		View standUpView = View.inflate(DialogActivity.this, R.layout.standupanddown_dialog, null);
		TextView tv_title = (TextView) standUpView.findViewById(R.id.tv_title);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_title.setText("提示");
		standUpView.findViewById(R.id.ll_close).setOnClickListener(this);
		TextView content = (TextView) standUpView.findViewById(R.id.tv_content);
		content.setText(notification.content);
		standUpView.findViewById(R.id.tv_cancel).setVisibility(View.GONE); // 隐藏取消按钮
		standUpView.findViewById(R.id.viewline).setVisibility(View.GONE);
		TextView btnEnter = (TextView) standUpView.findViewById(R.id.tv_enter);
		btnEnter.setOnClickListener(this);
		btnEnter.setText("马上前往");
		// The prompt is created and shown only on the first call.
		if (suspensionView == null) {
			suspensionView = new SuspensionView(DialogActivity.this, standUpView, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUD.SVProgressHUDMaskType.Black);
			suspensionView.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Enter dismisses the prompt, shows the HUD and sends the notification's taskId with
		// isSelected "YES". The callback ignores the status code: it closes any open detail screen
		// of the notification's task type and then requests the details again.
		switch (v.getId()) {
		case R.id.tv_enter:
			if (suspensionView != null && suspensionView.isShowing()) {
				suspensionView.dismiss();
				if (mSVProgressHUD != null && !mSVProgressHUD.isShowing())
					mSVProgressHUD.showWithStatus("请稍候...");
				Map<String, String> map = new HashMap<>();
				map.put("id", notification.taskId);
				map.put("isSelected", "YES");
				putResultData("/notifications", map, new DataBackCallback() {
					@Override
					public void onDataBackListener(String data, int statusCode) {
						ActivityStack activityStack = ActivityStack.getInstance();
						for (Activity activity : activityStack.activities) {
							if ("OTHER".equals(notification.taskType)) {
								if (activity instanceof OtherDetailActivity)
									((OtherDetailActivity) activity).finish((OtherDetailActivity) activity);
							} else if ("ERRAND".equals(notification.taskType)) {
								if (activity instanceof ErrandsDetailActivity)
									((ErrandsDetailActivity) activity).finish((ErrandsDetailActivity) activity);
							}
						}
						getDetail(notification, getUsers(DialogActivity.this));
					}
				});
			}
			break;
		// Close only dismisses the prompt.
		case R.id.ll_close:
			if (suspensionView != null && suspensionView.isShowing()) {
				suspensionView.dismiss();
			}
			break;
		default:
			break;
		}
	}
}
