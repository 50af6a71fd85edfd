/*
 * Shows one order passed in the "order" intent extra and lets the user either pay it or view its
 * receipt image. onCreate builds the views, fills them from the order and then wires the
 * listeners, and the action button's click branches on order.status to pay() or fetchReceipt().
 * Both network calls disable the button while the request is in flight and re-enable it on
 * failure. On a 403 whose JSON code is 2 they log in again, store the new token and repeat the
 * same call. The paid flag and setResult(1) record a successful payment for the caller and for
 * onResume.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDeatilActivity extends BaseActivity {
	private TextView titleTextView;
	private RelativeLayout titleButton;
	private TextView ortitleTextView, onumberTextView, usernameTextView,
			moneyTextView, expireTimeTextView, orbodyTextView, addTimeTextView,serviceTextView;
	private Button button;
	private Order order;
	/**
	 * Set only after pay() gets a 204; onResume reads it so a paid order's button is not
	 * re-enabled.
	 */
	private boolean paid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		bindData();
		bindListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_order_detail);
		titleTextView = (TextView) findViewById(R.id.tv_title);
		titleButton = (RelativeLayout) findViewById(R.id.btn_menu);
		ortitleTextView = (TextView) findViewById(R.id.tv_ordertitle);
		onumberTextView = (TextView) findViewById(R.id.tv_ordernumber);
		usernameTextView = (TextView) findViewById(R.id.tv_username);
		moneyTextView = (TextView) findViewById(R.id.tv_money);
		serviceTextView=(TextView)findViewById(R.id.tv_service);
		expireTimeTextView = (TextView) findViewById(R.id.tv_date);
		addTimeTextView = (TextView) findViewById(R.id.tv_addTime);
		orbodyTextView = (TextView) findViewById(R.id.tv_orderbody);
		button = (Button) findViewById(R.id.btn);
	}

	private void bindData() {
		// When the extra is absent, order stays null and every view keeps the text from the
		// layout.
		order = (Order) getIntent().getSerializableExtra("order");
		titleTextView.setText("我的订单");
		if (order != null) {
			ortitleTextView.setText(order.title);
			serviceTextView.setText("用途："+order.service);
			onumberTextView.setText("订单编号：" + order.number);
			usernameTextView.setText("转出账号：" + order.username);
			// Money is stored in hundredths and divided by 100.0 with scale 2 for display, e.g. a
			// stored 1250 shows as the amount 12.5 in 元.
			moneyTextView.setText("订单金额：" +DecimalMath.divideToString(order.money, 100.0, 2) + "元");
			expireTimeTextView.setText("有效期："
					+ DateUtils.formatDate(longToDate(order.expireTime), false));
			addTimeTextView.setText("添加时间："
					+ DateUtils.formatDate(longToDate(order.addTime), false));
			orbodyTextView.setText(order.body);
			// Any other status leaves the button's layout text, but the click handler still sends
			// every non-INPROGRESS status to fetchReceipt.
			if (order.status.equals("INPROGRESS")) {
				button.setText("付\t款");
			} else if (order.status.equals("FINISHED")) {
				button.setText("查看凭证");
			}
		}
	}

	private void bindListeners() {
		titleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(OrderDeatilActivity.this);
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order.status.equals("INPROGRESS")) {
					pay();
				} else {
					fetchReceipt(order.number);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// fetchReceipt() leaves the button disabled after success, so coming back here,
		// e.g. from ZoomActivity, is what enables it again; a paid order keeps it disabled.
		if (!paid) {
			button.setEnabled(true);
		}
	}

	/**
	 * 付款
	 */
	private void pay() {
		// Disabled first so repeated taps cannot post the payment twice while the request is
		// pending.
		button.setEnabled(false);
		String url = "/services/orders/payments";
		String token = getToken();
		Map<String, String> params = new HashMap<String, String>();
		params.put("number", order.number);
		// Sends the raw stored amount, not the value divided by 100 that the screen shows.
		params.put("money", String.valueOf(order.money));
		HttpRequester httpUtil = new HttpRequester();
		httpUtil.postRequest(this, url, params, token,
				new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String result, int code) {
						// On success the button stays disabled and now reads as paid, and result 1
						// lets OrdersActivity drop this order from its list.
						if (code == 204) {
							DialogUtils.showDialog(OrderDeatilActivity.this,
									"订单支付成功", null);
							button.setText("已支付");
							paid = true;
							setResult(1);
						} else if (code == 403) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int errorcode = jsonObject.getInt("code");
								// Returning here skips the re-enable at the end, so the button
								// stays disabled while the login and the repeated pay() run.
								if (errorcode == 2) {// token过期, 重新登录
									LoginHelper.login(
											OrderDeatilActivity.this, false,
											null, null,
											new LoginHelper.LoginListener() {
												@Override
												public void onLoginListener(
														String data, int code2) {
													if (code2 == 200) {
														setToken(data);
														pay();
													}
												}
											});
									return;
								} else if (errorcode == 3) {
									String msg = jsonObject.getString("msg");
									ToastUtils.showMessage(
											OrderDeatilActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(
										OrderDeatilActivity.this,
										getResources().getString(
												R.string.dialog_error));
							}
						} else if (code == 500) {
							ToastUtils.showMessage(OrderDeatilActivity.this,
									getResources().getString(R.string.dialog_error));
						} else if (code == 0) {
							ToastUtils.showMessage(OrderDeatilActivity.this,
									getResources().getString(R.string.dialog_net_tip));
						}
						// Every code except 204 re-enables the button, including codes not handled
						// above, so the user can try again.
						if (code != 204) {
							button.setEnabled(true);
						}
					}
				});
	}

	private void fetchReceipt(final String number) {
		button.setEnabled(false);
		// The order number is appended directly as the last path segment.
		String url = "/services/orders/receipt/" + number;
		String token = getToken();
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.getRequest(this, url, null, token,
				new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String result, int code) {
						if (code == 200) {
							try {
								JSONObject jsonObject=new JSONObject(result);
								 // JSONObject.getString throws JSONException when receiptImg is
								 // missing, so that case ends in the catch below and is only
								 // logged.
								 String imageUri=jsonObject.getString("receiptImg");
								if (imageUri != null) {
									Intent intent = new Intent(OrderDeatilActivity.this,
											ZoomActivity.class);
									// ZoomActivity takes an array of URIs under "uri", so the
									// single receipt image is wrapped in a one-element array.
									String[] uris = new String[] { imageUri };
									Bundle bundle = new Bundle();
									bundle.putSerializable("uri", uris);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (code == 403) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int errorcode = jsonObject.getInt("code");
								// The same re-login and retry as in pay(), repeating the request
								// for the same order number.
								if (errorcode == 2) {// token过期, 重新登录
									LoginHelper.login(
											OrderDeatilActivity.this, false,
											null, null,
											new LoginHelper.LoginListener() {
												@Override
												public void onLoginListener(
														String data, int code2) {
													if (code2 == 200) {
														setToken(data);
														fetchReceipt(number);
													}
												}
											});
									return;
								} else if (errorcode == 3) {
									String msg = jsonObject.getString("msg");
									ToastUtils.showMessage(
											OrderDeatilActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(
										OrderDeatilActivity.this,
										getResources().getString(
												R.string.dialog_error));
							}
						} else if (code == 500) {
							ToastUtils.showMessage(OrderDeatilActivity.this,
									getResources().getString(R.string.dialog_error));
						} else if (code == 0) {
							ToastUtils.showMessage(OrderDeatilActivity.this,
									getResources().getString(R.string.dialog_net_tip));
						}
						// After a 200 the button stays disabled until onResume runs on return to
						// this screen.
						if (code != 200) {
							button.setEnabled(true);
						}
					}
				});
	}

}
