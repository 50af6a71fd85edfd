/*
 * Runs one top-up payment. The amount comes in as the "money" extra; tapping a row picks Alipay or
 * WeChat, and the request button asks /accounts/deposits for an order of that type. The reply,
 * parsed into aliPay or wxPay, drives the matching SDK call: Alipay's result comes back through
 * mHandler, while a WeChat payment is checked in onResume as long as wxPay is still set. Both
 * paths end in queryOrder, which reads the order status and, on FINISHED, credits the cached user
 * and sets result code 4.
 */
package cn.tm.taskmall.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tm.R;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.PayParamsBuilder;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.PayResult;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.AliPay;
import cn.tm.taskmall.entity.WxPay;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值页面
 * 
 */
public class TopUpActivity extends BaseActivity implements IWXAPIEventHandler {

	/**
	 * Message.what value for the Alipay result that the pay thread posts to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 0;

	private TextView titleView;
	private RelativeLayout menuLayout;
	private Button requestButton;
	private LinearLayout alipayLayout, wxpayLayout;
	private ImageView alipayChecked, wxpayChecked;
	private TextView moneyView;
	private String moneyText;
	private double money;
	private WxPay wxPay;
	private AliPay aliPay;
	private IWXAPI wxApi;

	// 处理支付宝支付结果
	private final BaseActivity.CallbackHandler mHandler = new BaseActivity.CallbackHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			// Skips the message once activityRef no longer yields the activity.
			if ((TopUpActivity) activityRef.get() != null) {
				switch (msg.what) {
				case SDK_PAY_FLAG: {
					PayResult payResult = new PayResult((String) msg.obj);
					LogUtils.logError("resultInfo", payResult.getResult());
					String resultStatus = payResult.getResultStatus();
					// Status "9000" goes straight to the server check, with the amount recomputed
					// from money the same way createOrder sent it, e.g. 12.5 becomes 1250.
					if (TextUtils.equals(resultStatus, "9000")) {
						queryOrder(aliOrderPath, aliPay.out_trade_no,
								(int) DecimalMath.multiply2(money, 100));
						break;
					}
					// Status "8000" first shows that the result is still being confirmed, then
					// runs the same server check.
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtils.showMessage(TopUpActivity.this, "支付结果确认中");
						queryOrder(aliOrderPath, aliPay.out_trade_no,
								(int) DecimalMath.multiply2(money, 100));
						break;
					}
					// Any other status, a missing one included, shows a failure toast and dialog
					// and makes no server check.
					ToastUtils.showMessage(TopUpActivity.this, "支付失败");
					DialogUtils.showDialog(TopUpActivity.this, "支付失败", null);
					break;
				}
				default:
					break;
				}
			}
		}
	};

	private final String wxType = "WXPAY";
	private final String aliType = "ALIPAY";
	/**
	 * queryOrder appends the order number to these prefixes.
	 */
	private String wxOrderPath = "/payments/wxpay/orders/";
	private String aliOrderPath = "/payments/alipay/orders/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first, because initListeners uses the views it looks up.
		initViews();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_topup);

		titleView = (TextView) findViewById(R.id.tv_title);
		menuLayout = (RelativeLayout) findViewById(R.id.btn_menu);
		requestButton = (Button) findViewById(R.id.btn_request);
		alipayLayout = (LinearLayout) findViewById(R.id.ll_alipay);
		wxpayLayout = (LinearLayout) findViewById(R.id.ll_wxpay);
		alipayChecked = (ImageView) findViewById(R.id.alipay_checked);
		wxpayChecked = (ImageView) findViewById(R.id.wxpay_checked);
		moneyView = (TextView) findViewById(R.id.tv_money);
	}

	private void initListeners() {
		titleView.setText("充值");

		Intent intent = getIntent();
		// parseDouble throws if the extra is absent or not a number, so onCreate fails without it.
		moneyText = intent.getStringExtra("money");
		moneyView.setText(DecimalMath.format2(Double.parseDouble(moneyText)) + "元");

		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(TopUpActivity.this);
			}
		});

		// The visible check mark is the only record of the chosen method, and the request button
		// reads it back, so these two listeners keep exactly one mark visible.
		alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alipayChecked.setVisibility(View.VISIBLE);
				wxpayChecked.setVisibility(View.GONE);
				requestButton.setEnabled(true);
			}
		});

		wxpayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alipayChecked.setVisibility(View.GONE);
				wxpayChecked.setVisibility(View.VISIBLE);
				requestButton.setEnabled(true);
			}
		});

		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Disabled to block repeat taps; the deposit reply callback or the missing-WeChat
				// branch turns it back on.
				requestButton.setEnabled(false);
				if (alipayChecked.getVisibility() == View.VISIBLE) {
					// Clearing the old order first means a reply that fails to parse leaves the
					// field null, so no stale order is paid.
					aliPay = null;
					createOrder(aliType);
				}
				if (wxpayChecked.getVisibility() == View.VISIBLE) {
					if (isWeixinAvilible()) {
						wxPay = null;
						createOrder(wxType);
					} else {
						ToastUtils.showMessage(TopUpActivity.this, "未检测到微信");
						requestButton.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * Puts the server's fields plus fixed values into a TreeMap, so their order is fixed, and
	 * passes them with aliPay.sign to PayParamsBuilder.buildSignedParams. It then runs PayTask on
	 * a new thread; without a parsed order it only shows an error toast.
	 */
	protected void payAlipay() {

		if (aliPay == null) {
			ToastUtils.showMessage(this, getResources().getString(R.string.dialog_error));
		} else {
			SortedMap<String, String> params = new TreeMap<String, String>();
			params.put("partner", aliPay.partner);
			params.put("notify_url", aliPay.notify_url);
			params.put("out_trade_no", aliPay.out_trade_no);
			params.put("subject", aliPay.subject);
			params.put("seller_id", aliPay.seller_id);
			params.put("total_fee", aliPay.total_fee);
			params.put("body", aliPay.body);
			params.put("service", "\"mobile.securitypay.pay\"");
			params.put("payment_type", "\"1\"");
			params.put("_input_charset", "\"utf-8\"");

			LogUtils.logError("notify_url", aliPay.notify_url);

			final String orderInfo = PayParamsBuilder.buildSignedParams(params,
					aliPay.sign);

			// PayTask.pay blocks until the payment UI closes, so it runs off the main thread and
			// hands its result string to mHandler as an SDK_PAY_FLAG message.
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(TopUpActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(orderInfo, true);

					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};

			// 在子线程中调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
	}

	/**
	 * Sends the WeChat pay request built from wxPay. The button is re-enabled at the end whether
	 * or not a request went out; with wxPay null nothing is sent or shown.
	 */
	private void payWeixin() {

		requestButton.setEnabled(false);

		if (wxPay != null) {
			PayReq req = new PayReq();
			req.appId = wxPay.appid;
			req.partnerId = wxPay.partnerid;
			req.prepayId = wxPay.prepayid;
			req.nonceStr = wxPay.noncestr;
			req.timeStamp = wxPay.timestamp;
			req.packageValue = "Sign=WXPay";
			req.sign = wxPay.sign;

			PreferencesUtils.putString(this, "appid", wxPay.appid);

			// wxApi is created here with the server's app id; onNewIntent relies on it having been
			// set.
			wxApi = WXAPIFactory.createWXAPI(this, wxPay.appid);
			wxApi.sendReq(req);
		}
		requestButton.setEnabled(true);
	}

	/**
	 * Checks moneyText with RegexUtils.isValidDecimal, then posts the amount and type with the
	 * stored token. By reply: 200 parses the order and starts payment; 403 with code 2 calls
	 * LoginHelper.login and, when that reports 200, saves the token and repeats this call; 403
	 * with code 3 shows the server's msg; 500 and 0 show error or network toasts.
	 */
	protected void createOrder(final String payType) {
		// 验证输入的充值金额合法性。
		if (RegexUtils.isValidDecimal(moneyText)) {
			// Kept in the field because the Alipay handler, onResume and queryOrder recompute the
			// amount from it.
			money = Double.parseDouble(moneyText);
			// 充值
			HttpRequester httpRequester = new HttpRequester();
			String token = getToken();
			Map<String, String> params = new HashMap<String, String>();
			// Amount in hundredths as an int, e.g. 12.34 becomes "1234".
			params.put("money", String.valueOf((int) DecimalMath.multiply2(money, 100)));
			params.put("type", payType);
			httpRequester.postRequest(this, "/accounts/deposits", params,
					token, new HttpRequester.ResultCallback() {
						@Override
						public void onBackListener(String result, int statusCode) {
							if (statusCode == 200) {
								requestButton.setEnabled(true);

								// payType is the type captured at the call, so the reply is parsed
								// as what was requested even if the check marks changed meanwhile.
								if (payType.equals(wxType)) {
									onWxOrder(result);
								} else if (payType.equals(aliType)) {
									onAlipayOrder(result);
								}
							} else if (statusCode == 403) {
								try {
									JSONObject json = new JSONObject(result);
									int code = json.getInt("code");
									if (code == 2) {
										// 重新登录后重试
										LoginHelper.login(TopUpActivity.this,
												false, null, null,
												new LoginHelper.LoginListener() {
													@Override
													public void onLoginListener(
															String users,
															int code) {
														if (code == 200) {
															setToken(users);
															createOrder(payType);
														}
													}
												});
									} else if (code == 3) {
										String msg = json.getString("msg");
										ToastUtils.showMessage(TopUpActivity.this, msg);
									}
								} catch (JSONException e1) {
									ToastUtils.showMessage(
											TopUpActivity.this,
											getResources().getString(
													R.string.dialog_error));
								}
							} else if (statusCode == 500) {
								// 友好错误提示
								ToastUtils.showMessage(TopUpActivity.this, getResources()
										.getString(R.string.dialog_error));
							} else if (statusCode == 0) {

								// 网络连接失败
								ToastUtils.showMessage(
										TopUpActivity.this,
										getResources().getString(
												R.string.dialog_net_tip));

							}
							// Runs for every status, unmatched ones included.
							requestButton.setEnabled(true);
						}
					});
		} else {
			// 提示信息不合法
			ToastUtils.showMessage(this, "输入不正确");
		}
	}

	private void onAlipayOrder(String result) {
		Gson mGson = new Gson();
		try {
			aliPay = mGson.fromJson(result, AliPay.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// 支付
		payAlipay();
	}

	/**
	 * On success wxPay stays set until queryOrder clears it, and that is what makes onResume check
	 * this order.
	 */
	private void onWxOrder(String result) {
		Gson mGson = new Gson();
		try {
			wxPay = mGson.fromJson(result, WxPay.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		payWeixin();
	}

	/**
	 * Coming back to this screen with wxPay set, as after the WeChat app, checks that order. wxPay
	 * is cleared only after a 200 reply with a readable status, so other outcomes repeat the check
	 * on the next resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.e("topup", "onResume");
		if (null != wxPay) {
			queryOrder(wxOrderPath, wxPay.orderNo,
					(int) DecimalMath.multiply2(money, 100));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("topup", "onPause");
	}

	/**
	 * 查询订单状态
	 */
	private void queryOrder(final String prefix, final String seqNumber,
			final int amount) {
		// Double quotes are removed from the order number before it is appended; amount goes along
		// as the "money" parameter.
		String url = prefix + seqNumber.replaceAll("\"", "");

		String token = getToken();
		HttpRequester mHttpRequester = new HttpRequester();

		Map<String, String> params = new HashMap<String, String>();
		params.put("money", String.valueOf(amount));

		mHttpRequester.getRequest(this, url, params, token,
				new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String result, int statusCode) {

						Intent mIntent;
						if (statusCode == 200) {

							try {
								JSONObject json = new JSONObject(result);
								String status = json.getString("status");

								// INPROGRESS, CANCELED and CLOSED only show a dialog; an unlisted
								// status shows nothing.
								if (status.equals("INPROGRESS")) {
									DialogUtils.showDialog(TopUpActivity.this, "正在等待确认",
											null);
								} else if (status.equals("CANCELED")) {
									DialogUtils.showDialog(TopUpActivity.this, "订单取消",
											null);
								} else if (status.equals("CLOSED")) {
									DialogUtils.showDialog(TopUpActivity.this, "订单关闭",
											null);
								} else if (status.equals("FINISHED")) {
									DialogUtils.showDialog(TopUpActivity.this, "支付成功",
											null);

									// 充值成功后更新用户余额
									users = getUsers(TopUpActivity.this);
									if (users != null) {
										users.remainingMoney += amount;
										setUsers(users);
									}

									// 设置结果值
									mIntent = new Intent();
									mIntent.putExtra("money", amount);
									// Result code 4 with the int amount is what TopUpGuideActivity
									// passes on to its caller; this screen does not finish here.
									setResult(4, mIntent);
								}
								// Cleared for any readable status so onResume stops checking; a
								// reply without "status" throws first and leaves wxPay set.
								wxPay = null;
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if (statusCode == 403) {
							try {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("code");
								// Same relogin rule as createOrder; the retry reuses prefix, order
								// number and amount.
								if (code == 2) {
									// 重新登录后重试
									LoginHelper.login(TopUpActivity.this,
											false, null, null,
											new LoginHelper.LoginListener() {
												@Override
												public void onLoginListener(
														String users, int code) {
													if (code == 200) {
														setToken(users);
														queryOrder(prefix,
																seqNumber,
																amount);
													}
												}
											});
								} else if (code == 3) {
									String msg = json.getString("msg");
									ToastUtils.showMessage(TopUpActivity.this, msg);
								}
							} catch (JSONException e1) {
								ToastUtils.showMessage(TopUpActivity.this, getResources()
										.getString(R.string.dialog_error));
							}
						} else if (statusCode == 500) {
							// 友好错误提示
							ToastUtils.showMessage(TopUpActivity.this, getResources()
									.getString(R.string.dialog_error));
						} else if (statusCode == 0) {

							// 网络连接失败
							ToastUtils.showMessage(TopUpActivity.this, getResources()
									.getString(R.string.dialog_net_tip));

						}
					}
				});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// wxApi decodes an intent from WeChat and calls back onReq or onResp here; it is only
		// assigned in payWeixin.
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT)
				.show();

		// Messages from WeChat open a dialog, a launch from WeChat shows a toast, and other
		// request types are ignored.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			showWxMessage((ShowMessageFromWX.Req) req);
			break;
		case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
			Toast.makeText(this, R.string.launch_from_wx, Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Toast.makeText(this, "openid = " + resp.openId, Toast.LENGTH_SHORT)
				.show();

		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			Toast.makeText(this, "code = "
					+ ((SendAuth.Resp) resp).code, Toast.LENGTH_SHORT).show();
		}

		int result = 0;

		// errCode picks the text resource; any code other than the three listed shows the
		// unknown-error text.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();

	}

	private void showWxMessage(ShowMessageFromWX.Req req) {
		WXMediaMessage msg = req.message;
		// The cast assumes the message carries a WXAppExtendObject.
		WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;

		StringBuffer msgSb = new StringBuffer();
		msgSb.append("description: ");
		msgSb.append(msg.description);
		msgSb.append("\n");
		msgSb.append("extInfo: ");
		msgSb.append(obj.extInfo);
		msgSb.append("\n");
		msgSb.append("filePath: ");
		msgSb.append(obj.filePath);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg.title);
		builder.setMessage(msgSb.toString());
		// A thumbnail view is added only when thumbData is non-empty.
		if (msg.thumbData != null && msg.thumbData.length > 0) {
			ImageView view = new ImageView(this);
			view.setImageBitmap(BitmapFactory.decodeByteArray(msg.thumbData, 0,
					msg.thumbData.length));
			builder.setView(view);
		}
		builder.show();
	}
}
