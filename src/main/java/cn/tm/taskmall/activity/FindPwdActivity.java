/*
 * Runs the password-recovery screen: the user enters a phone number and an image captcha, asks for
 * an SMS code, and submits phone plus SMS code for verification. Captcha images are fetched on a
 * background thread and handed to the UI thread through a handler message. An SMS broadcast
 * receiver fills the code field automatically, and a countdown, resumed from an end time kept by
 * the application object, blocks repeated SMS requests. The fields phoneNumber, smsCode and
 * captchaCode are overwritten from the inputs before each use.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.HttpUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.PermissionUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.StreamUtils;
import cn.tm.taskmall.util.TimeUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.receiver.SMSBroadcastReceiver;

import io.bugtags.agent.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneEdit, smsCodeEdit, captchaEdit;
	private Button getSmsCodeButton, registerButton, findButton, loginButton;
	private LinearLayout captchaLayout;
	private ImageView captchaImage;

	private SmsCountDownTimer smsTimer;

	private String phoneNumber = null;
	private String smsCode = null;
	private String captchaCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound before initState runs, because initState uses captchaLayout,
		// captchaImage and getSmsCodeButton.
		super.onCreate(savedInstanceState);
		initViews();
		initState();
		bindListeners();
	}
	
	//短信监听器
	private SMSBroadcastReceiver smsReceiver;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver instance is reused across restarts; only the listener below is replaced on
		// each start.
		if(smsReceiver==null){
			smsReceiver = new SMSBroadcastReceiver();
		}
		//添加接收短信广播的意图过滤器，优先级拉满
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, filter);
		//实现自动填充接口
		smsReceiver.setListener(new SMSBroadcastReceiver.SmsListener() {
			@Override
			public void onSms(String verification) {
				// Takes the first run of six digits, e.g. "code 482913 valid" gives "482913", and
				// "1234567" gives "123456"; a message with no such run leaves the field unchanged.
				String regEx = "\\d{6}";		// 截取6位数字
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(verification);
				if (m.find()) {     // 截取验证码
					String realCode = m.group().substring(0, 6);
					smsCodeEdit.setText(realCode);
					// Places the cursor after the filled code.
					smsCodeEdit.setSelection(realCode.length());
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in onStart.
		unregisterReceiver(smsReceiver);
	}
	


	private void initViews() {
		// The layout must be set before any findViewById call below, or they return null.
		setContentView(R.layout.activity_findpwd);
		phoneEdit = (EditText) findViewById(R.id.et_name);
		getSmsCodeButton = (Button) findViewById(R.id.btn_getsmsyzm);
		smsCodeEdit = (EditText) findViewById(R.id.et_smsyzm);
		captchaLayout = (LinearLayout) findViewById(R.id.ll_captcha);
		captchaEdit = (EditText) findViewById(R.id.et_yzm);
		captchaImage = (ImageView) findViewById(R.id.iv_refreshyzm);
		registerButton = (Button) findViewById(R.id.btn_register);
		findButton = (Button) findViewById(R.id.btn_find);
		loginButton = (Button) findViewById(R.id.btn_login);

		TextView registerphonetip = (TextView) findViewById(R.id.tv_phone);
		registerphonetip.setText(Html.fromHtml(getResources().getString(R.string.registerphonetip)));
		
		//设置电话咨询
		final TextView callservice = (TextView) findViewById(R.id.tv_tel);
		callservice.setText(Html.fromHtml("收不到验证码？<br/>请拔打<a><font color=\"#007AFF\">&nbsp<u>400-000-0000</u>&nbsp</font><a/>申请人工验证"));
		
		callservice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The call starts only when the permission helper reports the permission
					// granted; any exception is printed rather than crashing the screen.
					if (PermissionUtils.requestPermission(FindPwdActivity.this, "android.permission.CALL_PHONE")) {
						final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:400-000-0000"));
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initState() {
		// The captcha row starts visible; it is hidden only after a successful SMS send and shown
		// again when the countdown ends.
		captchaLayout.setVisibility(View.VISIBLE);
		loadCaptcha();
		// Resumes a countdown left running by an earlier visit, so reopening the screen does not
		// re-enable the SMS button early.
		startSmsCountdown();
	}
	
	private void bindListeners(){
		getSmsCodeButton.setOnClickListener(this);
		captchaImage.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		findButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Both inputs are re-read on every click, so each branch below sees the current text.
		phoneNumber = phoneEdit.getText().toString().trim();
		captchaCode = captchaEdit.getText().toString().trim();
		switch (view.getId()) {
		case R.id.iv_refreshyzm:
			loadCaptcha();
			break;
		case R.id.btn_getsmsyzm:
			KeyboardUtils.hideKeyboard(this);
			// The checks run in order: non-empty phone, valid format, non-empty captcha. The first
			// failure shows its toast and stops.
			if (phoneNumber != null && !phoneNumber.equals("")) {
				if (RegexUtils.isValidPhone(phoneNumber)) {
					if (captchaCode != null && !captchaCode.equals("")) {
						isRegister(phoneNumber, new DataBackCallback() {
							@Override
							public void onDataBackListener(String result, int code) {
								// Any status other than 200 from the registration check is ignored
								// without a message.
								if (code == 200) {
									try {
										JSONObject extObj = new JSONObject(result);
										boolean exist = extObj.getBoolean("exist");
										if (!exist) {
											ToastUtils.showMessage(FindPwdActivity.this, "手机号码未注册");
										} else {
											// The SMS request is sent only for a registered
											// number, with the captcha text and the purpose
											// "FETCH_PASSWORD".
											getSmsYZM(phoneNumber, captchaCode, "FETCH_PASSWORD", new DataBackCallback() {
												@Override
												public void onDataBackListener(String result, int code) {
													// The countdown restarts and the captcha hides only
													// when the SMS was sent (204, as getSmsYZM reads it).
													if (code == 204) {
														startSmsCountdown();
														captchaLayout.setVisibility(View.GONE);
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
					} else {
						ToastUtils.showMessage(this, "请填写图形码");
					}
				} else {
					ToastUtils.showMessage(this, "请填写正确的手机号码");
				}
			} else {
				ToastUtils.showMessage(this, "请填写手机号码");
			}
			break;
		// Uses the same phone and captcha checks as the SMS button before calling findPassword.
		case R.id.btn_find:
			if (phoneNumber != null && !phoneNumber.equals("")) {
				if (RegexUtils.isValidPhone(phoneNumber)) {
					if (captchaCode != null && !captchaCode.equals("")) {
						findPassword();
					} else {
						ToastUtils.showMessage(this, "请填写图形验证码");
					}
				} else {
					ToastUtils.showMessage(this, "请填写正确的手机号码");
				}
			} else {
				ToastUtils.showMessage(this, "请填写手机号码");
			}
			break;
		case R.id.btn_register:
			startActivity(new Intent(this, RegisterActivity.class));
			finish(this);
			break;
		case R.id.btn_login:
			startActivity(new Intent(this, LoginActivity.class));
			finish(this);
			break;
		}
	}


	
	
	/**
	 * Drives the SMS button label while a send is blocked. onTick disables the button and onFinish
	 * restores it together with the captcha row.
	 */
	class SmsCountDownTimer extends CountDownTimer {
		public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			getSmsCodeButton.setText("获取验证码");
			getSmsCodeButton.setEnabled(true);
			captchaLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getSmsCodeButton.setEnabled(false);
			// Shows whole seconds left, rounded down: 59500 ms displays "59".
			getSmsCodeButton.setText(String.valueOf((millisUntilFinished / 1000)));
		}
	}
	
    private void startSmsCountdown() {
		// The application keeps the countdown's end time in milliseconds; 0 means no countdown is
		// pending.
		long lastUpdateTime = ((DataApplication) getApplication()).getLastUpdateTime();
		long currentTime = TimeUtils.currentMillis();
		LogUtils.logError("time", String.valueOf(lastUpdateTime));
		LogUtils.logError("time", String.valueOf(currentTime));
		if(lastUpdateTime!=0){
			// The remaining time is the end time minus now, e.g. an end 45000 ms ahead gives a
			// 45-second countdown that ticks every second.
			smsTimer = new SmsCountDownTimer(lastUpdateTime-currentTime, 1000);
			getSmsCodeButton.setEnabled(false);
			smsTimer.start();
		}
    }

	/**
	 * 找回密码
	 */
	private void findPassword() {
		// Re-reads the phone and SMS code here because this method does not rely on values set by
		// onClick.
		phoneNumber = phoneEdit.getText().toString().trim();
		smsCode = smsCodeEdit.getText().toString().trim();
		// Passes the "FETCH_PASSWORD" purpose and no callback.
		verification(phoneNumber, "FETCH_PASSWORD", smsCode, null);
	}
	
	/**
	 * 验证码
	 */

	protected void showCaptcha(byte[] bis) {
		// Turns the raw image bytes from the captcha response into a bitmap for the refresh image.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
		captchaImage.setImageBitmap(bitmap);
	}

	protected void loadCaptcha() {
		final String captchaId = PreferencesUtils.getString(this, "captchaId", null);
		// A captcha id is needed before an image can be requested. When none is stored, one is
		// fetched and saved, and loadCaptcha calls itself again, this time taking the image
		// branch.
		if (captchaId == null) {
			getCaptchaId(new DataBackCallback() {
				@Override
				public void onDataBackListener(String result, int code) {
					try {
						JSONObject extObj = new JSONObject(result);
						PreferencesUtils.putString(FindPwdActivity.this, "captchaId", extObj.getString("id"));
						loadCaptcha();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// 获取图形验证码
			new Thread() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					InputStream is = null;
					try {
						// The stored id is URL-encoded into the query string of the captcha
						// endpoint on the configured host.
						URL url = new URL(HttpUtils.HOST + "/captcha?captchaId=" + URLEncoder.encode(captchaId));
						conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
						conn.setRequestMethod("GET");
						// Both timeouts are 5000 ms, so a stalled server ends the thread through
						// the IOException branch.
						conn.setReadTimeout(5000);
						conn.setConnectTimeout(5000);
						int code = conn.getResponseCode();

						LogUtils.logError("http", String.valueOf(code));
						// On 200 the body is read as image bytes. On 403 the JSON error body
						// decides the next step. On 500 an error toast is shown. Any other status
						// returns silently.
						if (code == 200) {
							is = conn.getInputStream();
						} else if (code == 403) {
							is = conn.getErrorStream();
							String json = StreamUtils.toText(is);
							try {
								JSONObject jsonObject = new JSONObject(json);
								int codes = jsonObject.getInt("code");
								if (codes == 1) {
									// Error code 1 clears the stored token and retries the whole
									// load.
									PreferencesUtils.putString(FindPwdActivity.this, "token", "");
									Log.e("baseMenu", "token过期");
									loadCaptcha();
									return;
								} else if (codes == 2) {
									Log.e("baseMenu", "未登录");
									return;
								} else if (codes == 3) {
									final String msg = jsonObject.getString("msg");
									// Toasts must run on the UI thread because this code runs on
									// the worker thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.showMessage(FindPwdActivity.this, msg);
										}
									});
									return;
								}
							} catch (JSONException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.showMessage(FindPwdActivity.this, getResources().getString(R.string.dialog_error));
									}
								});
							}
							// Every 403 path ends here without an image, including unknown codes
							// and unparsable bodies.
							return;
						} else if (code == 500) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showMessage(FindPwdActivity.this, getResources().getString(R.string.dialog_error));
								}
							});
							return;
						} else {
							return;
						}

						byte[] bis = StreamUtils.toByteArray(is);
						// The bytes go to the handler as message 1, so the bitmap is set on the UI
						// thread.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = bis;
						handler.sendMessage(msg);
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (ProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Runs on success and on every early return, releasing the connection and
						// closing whichever stream was opened.
						if (conn != null) {
							conn.disconnect();
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}

	private final CallbackHandler handler = new CallbackHandler(this){
		@Override
		public void handleMessage(Message msg) {
			// The handler keeps only a reference to the activity; if the activity is gone the
			// message is dropped.
			FindPwdActivity activity = (FindPwdActivity) activityRef.get();
			if (activity == null) {
				return;
			} else {
				switch (msg.what) {
				case 1:
					// Only message 1, a captcha image byte array, is handled; other message codes
					// are ignored.
					showCaptcha((byte[]) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};
}
