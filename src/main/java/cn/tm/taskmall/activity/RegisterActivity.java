/*
 * Registration screen that takes a phone number, an image captcha, an SMS code, an optional invite
 * code and a terms checkbox. onCreate builds the views, shows the captcha row, disables
 * registering, loads a captcha and resumes any running send countdown; onStart registers an SMS
 * receiver that copies a six-digit code from incoming messages into the code field, and onDestroy
 * unregisters it. The get-code button validates input, asks isRegister whether the phone already
 * exists, and only then requests an SMS; a 204 reply starts CountDownHelper and hides the captcha
 * row until the timer ends. The captcha id is cached in preferences and the image is fetched on a
 * background thread, then handed to captchaHandler for decoding.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.receiver.SMSBroadcastReceiver;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.HttpUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.StreamUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;

import io.bugtags.agent.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * etName holds the phone number; onClick and register read it as phone.
	 */
	private EditText etName, etSmsCode, etCaptcha;
	private EditText etInviteCode; // 邀请码
	private Button btnGetSmsCode, btnRegister, btnFind, btnLogin;

	private ImageView ivCaptcha;

	private SMSBroadcastReceiver smsReceiver;
	private LinearLayout llCaptcha;
	/**
	 * phone and captcha are re-read from their fields at the start of every onClick, so callbacks
	 * see the values from the click that started them.
	 */
	private String phone;
	private String smsCode;
	private String captcha;

	private CheckBox cbAccept;

	private CountDownHelper countDownHelper;

	// 接收后台线程下载的验证码图片
	private final BaseActivity.CallbackHandler captchaHandler = new BaseActivity.CallbackHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			// The activityRef check drops messages once the activity is gone; what 1 carries the
			// captcha image bytes sent by refreshCaptcha's thread.
			if (activityRef.get() != null) {
				switch (msg.what) {
				case 1:
					showCaptcha((byte[]) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, because initState and bindListeners use the view fields it
		// assigns.
		initViews();
		initState();
		bindListeners();
	}

	/**
	 * Activity 可见
	 *
	 * 
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver object is reused across onStart calls; only its registration and listener
		// are set again.
		if (smsReceiver == null) {
			smsReceiver = new SMSBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Maximum priority puts this receiver early in the ordered SMS broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, filter);
		smsReceiver.setListener(new SMSBroadcastReceiver.SmsListener() {

			@Override
			public void onSms(String message) {
				// Takes the first run of six digits, so "Your code is 482913" fills in 482913; the
				// group is already six characters long, so substring leaves it unchanged.
				Pattern p = Pattern.compile("\\d{6}");
				Matcher m = p.matcher(message);

				if (m.find()) {
					// 获取六位数字
					String code = m.group().substring(0, 6);

					etSmsCode.setText(code);
					// Moves the cursor to the end of the filled-in code.
					etSmsCode.setSelection(code.length());
				}
			}
		});
	}

	/**
	 * Activity 销毁
	 *
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsReceiver);
	}

	private void initViews() {
		setContentView(R.layout.activity_register);

		etInviteCode = (EditText) findViewById(R.id.et_inviteCode);// 邀请码

		etName = (EditText) findViewById(R.id.et_name);
		etSmsCode = (EditText) findViewById(R.id.et_smsyzm);
		btnGetSmsCode = (Button) findViewById(R.id.btn_getsmsyzm);
		llCaptcha = (LinearLayout) findViewById(R.id.ll_captcha);
		etCaptcha = (EditText) findViewById(R.id.et_yzm);
		ivCaptcha = (ImageView) findViewById(R.id.iv_refreshyzm);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnFind = (Button) findViewById(R.id.btn_find);
		btnLogin = (Button) findViewById(R.id.btn_login);

		cbAccept = (CheckBox) findViewById(R.id.cb_accept);

		findViewById(R.id.tv_xieyi).setOnClickListener(this);

		TextView tvCode = (TextView) findViewById(R.id.tv_inviteCode);
		tvCode.setText(Html.fromHtml(getResources()
				.getString(R.string.registercodetip)));

		TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvPhone.setText(Html.fromHtml(getResources().getString(
				R.string.registerphonetip)));

		TextView tvtel = (TextView) findViewById(R.id.tv_tel);
		tvtel.setText(Html
				.fromHtml("收不到验证码？<br/>请拔打<a><font color=\"#007AFF\">&nbsp<u>400-555-0100</u>&nbsp</font><a/>申请人工验证"));
		tvtel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Dials only when requestPermission returns true; any exception from the call
					// is printed and ignored.
					if (PermissionUtils.requestPermission(RegisterActivity.this,
							android.Manifest.permission.CALL_PHONE)) {
						Intent phoneIntent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + "400-555-0100"));
						// 启动
						startActivity(phoneIntent);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initState() {

		// Register stays disabled until the terms are accepted, either with the checkbox or by
		// returning from the agreement screen.
		llCaptcha.setVisibility(View.VISIBLE);
		btnRegister.setEnabled(false);
		refreshCaptcha();
		// Resumes the send countdown if the application holds a stored time, so reopening the
		// screen keeps the button locked.
		startCountDown();
	}

	private void bindListeners() {
		btnGetSmsCode.setOnClickListener(this);
		ivCaptcha.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnFind.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		cbAccept.setOnClickListener(this);
	}

	/**
	 * 控件事件
	 *
	 * 
	 */
	@Override
	public void onClick(View v) {
		phone = etName.getText().toString().trim();
		captcha = etCaptcha.getText().toString().trim();
		switch (v.getId()) {
		case R.id.iv_refreshyzm:
			refreshCaptcha();
			break;
		case R.id.btn_getsmsyzm: // 获取验证码
			KeyboardUtils.hideKeyboard(RegisterActivity.this);

			// Empty phone, a phone that fails the regex or an empty captcha each stop here with a
			// toast and send nothing.
			if (phone == null || phone.equals("")) {
				ToastUtils.showMessage(RegisterActivity.this, "请填写手机号码");
				return;
			}

			if (!RegexUtils.isValidPhone(phone)) {
				ToastUtils.showMessage(RegisterActivity.this, "请填写正确的手机号码");
				return;
			}

			if (captcha == null || captcha.equals("")) {
				ToastUtils.showMessage(RegisterActivity.this, "请填写图形验证码");
				return;
			}

			// An SMS is requested only after a 200 reply whose exist flag is false; any other
			// status is ignored with no message.
			isRegister(phone, new DataBackCallback() {

				@Override
				public void onDataBackListener(String resultStr, int status) {
					if (status == 200) {
						JSONObject jsonObject;

						try {
							jsonObject = new JSONObject(resultStr);
							if (jsonObject.getBoolean("exist")) {
								ToastUtils.showMessage(RegisterActivity.this,
										"手机号码已被注册");
							} else {
								getSmsYZM(phone, captcha, "REGISTER", new DataBackCallback() {

									@Override
									public void onDataBackListener(String resultStr, int status) {
										// Only a sent SMS (204) starts the countdown and hides the
										// captcha row until the timer ends.
										if (status == 204) {
											// Starting the timer and hiding the captcha row happen
											// only on 204, so a failed send leaves the button
											// usable.
											startCountDown();
											llCaptcha.setVisibility(View.GONE);
										}
									}

								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			break;
		case R.id.btn_register: // 注册
			KeyboardUtils.hideKeyboard(RegisterActivity.this);

			if (phone == null || phone.equals("")) {
				ToastUtils.showMessage(RegisterActivity.this, "请填写手机号码");
				return;
			}

			if (!RegexUtils.isValidPhone(phone)) {
				ToastUtils.showMessage(RegisterActivity.this, "请填写正确的手机号码");
				return;
			}

			if (captcha == null || captcha.equals("")) {
				ToastUtils.showMessage(RegisterActivity.this, "请填写图形验证码");
				return;
			}

			// register re-reads the phone and also reads the SMS and invite codes itself.
			register();
			break;
		case R.id.btn_find: // 找回密码
			KeyboardUtils.hideKeyboard(RegisterActivity.this);

			startActivity(new Intent(RegisterActivity.this, FindPwdActivity.class));
			finish(RegisterActivity.this);
			break;
		case R.id.btn_login: // 登录
			KeyboardUtils.hideKeyboard(RegisterActivity.this);

			startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
			finish(RegisterActivity.this);
			break;
		case R.id.cb_accept:
			// Keeps the register button's enabled state in step with the checkbox.
			if (cbAccept.isChecked()) {
				btnRegister.setEnabled(true);
			} else {
				btnRegister.setEnabled(false);
			}
			break;
		case R.id.tv_xieyi:
			Intent intent = new Intent(this, InnerHTMLActivity.class);
			intent.putExtra("title", "用户协议");
			intent.putExtra("url",
					"https://wap.appsite.example/#/app_resources_handbook");
			// The current checkbox state is passed to the agreement screen; request code 3 is
			// matched in onActivityResult.
			intent.putExtra("accept", cbAccept.isChecked());
			intent.putExtra("isShowBtn", true);// 是否显示
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 from the agreement screen counts as acceptance: it ticks the box and
		// enables register.
		if (requestCode == 3 && resultCode == 10) {
			cbAccept.setChecked(true);
			btnRegister.setEnabled(true);
		}
	}

	/**
	 * 开启发送验证码倒计时
	 *
	 * 
	 */
	private void startCountDown() {
		// The countdown length is the stored time minus now, so a stored time 60,000 ms ahead
		// gives a 60 s timer ticking each second; a non-positive value skips the timer.
		long lastUpdateTime = ((DataApplication) getApplication())
				.getLastUpdateTime();
		long currentMillis = TimeUtils.currentMillis();

		LogUtils.logError("time", String.valueOf(lastUpdateTime));
		LogUtils.logError("time", String.valueOf(currentMillis));

		if (lastUpdateTime > 0) {
			countDownHelper = new CountDownHelper(
					(lastUpdateTime - currentMillis), 1000);
			// The button is disabled before the timer starts, so it cannot be clicked before the
			// first tick.
			btnGetSmsCode.setEnabled(false);
			countDownHelper.start();
		}
	}

	/**
	 * 注册
	 *
	 * 
	 */
	private void register() {
		phone = etName.getText().toString().trim();
		smsCode = etSmsCode.getText().toString().trim();
		String inviteCode = etInviteCode.getText().toString();

		// A true from isContains stops registration with a toast and sends no request.
		if (isContains(inviteCode)) {
			ToastUtils.showMessage(RegisterActivity.this,
					"邀请码中不能包含\" ' \\ 符号");
			return;
		}

		// Unlike phone and SMS code, the invite code is passed untrimmed.
		verification(phone, "REGISTER", smsCode, inviteCode);

	}

	/**
	 * 显示注册验证码
	 *
	 * 
	 */
	protected void showCaptcha(byte[] data) {
		// decodeByteArray returns null for bytes it cannot decode, which leaves the image view
		// empty.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		ivCaptcha.setImageBitmap(bitmap);
	}

	/**
	 * 刷新注册验证码
	 *
	 */
	protected void refreshCaptcha() {
		// With no cached id, one is fetched and stored, and refreshCaptcha calls itself again so
		// the next pass takes the download branch.
		final String captchaId = PreferencesUtils.getString(
				RegisterActivity.this, "captchaId", null);
		if (captchaId == null) {
			getCaptchaId(new DataBackCallback() {

				@Override
				public void onDataBackListener(String resultStr, int responseCode) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(resultStr);

						PreferencesUtils.putString(RegisterActivity.this,
								"captchaId", jsonObject.getString("id"));
						refreshCaptcha();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {

			// The request runs off the UI thread; results return through captchaHandler or
			// runOnUiThread, since views cannot be touched here.
			new Thread() {
				@Override
				public void run() {
					HttpURLConnection connection = null;
					InputStream input = null;
					try {
						URL url = new URL(HttpUtils.HOST + "/captcha?captchaId="
								+ URLEncoder.encode(captchaId));
						connection = (HttpURLConnection) HttpInstrumentation
								.openConnection(url.openConnection());
						connection.setRequestMethod("GET");
						// Five-second timeouts raise IOException, which is only printed, so a slow
						// server shows no error to the user.
						connection.setReadTimeout(5000);
						connection.setConnectTimeout(5000);

						int code = connection.getResponseCode();
						LogUtils.logError("http", String.valueOf(code));

						// A 200 body is the raw image, read whole into bytes and sent as message
						// what 1.
						if (code == 200) {
							input = connection.getInputStream();
							byte[] frame = StreamUtils.toByteArray(input);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = frame;
							captchaHandler.sendMessage(msg);
						} else if (code == 403) {
							input = connection.getErrorStream();
							String s = StreamUtils.toText(input);
							try {
								JSONObject jObj = new JSONObject(s);
								int responseCode = jObj.getInt("code");
								if (responseCode == 1) {
									PreferencesUtils.putString(
											RegisterActivity.this, "token", "");
									// The retry reads the same cached captchaId from preferences
									// and starts a new download thread.
									refreshCaptcha();
								} else if (responseCode == 2) {
								} else if (responseCode == 3) {
									final String message = jObj.getString("msg");
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.showMessage(
													RegisterActivity.this, message);
										}
									});
								}
							} catch (JSONException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils
												.showMessage(
														RegisterActivity.this,
														getResources()
																.getString(
																		R.string.dialog_error));
									}
								});
							}
						} else if (code == 500) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showMessage(
											RegisterActivity.this,
											getResources().getString(
													R.string.dialog_error));
								}
							});
						}
					} catch (ProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The connection and stream are closed here whether the request succeeded,
						// failed or threw.
						if (connection != null)
							connection.disconnect();
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 发送验证码倒计时
	 *
	 * 
	 */
	class CountDownHelper extends CountDownTimer {
		/**
		 * Both arguments are in milliseconds; startCountDown passes the remaining time and a 1000
		 * ms interval.
		 */
		public CountDownHelper(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the button text and shows the captcha row again, since a new SMS request
			// needs a fresh captcha.
			btnGetSmsCode.setText("获取验证码");
			btnGetSmsCode.setEnabled(true);
			llCaptcha.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btnGetSmsCode.setEnabled(false);
			// Shows whole seconds left; 59,400 ms remaining divides to 59.
			btnGetSmsCode.setText(String.valueOf(millisUntilFinished / 1000));
		}
	}

}
