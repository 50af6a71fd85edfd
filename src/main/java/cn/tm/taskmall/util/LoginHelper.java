/*
 * Logs a user in with either the saved credentials or ones just typed, and reports the outcome to
 * a LoginListener through a static Handler. When no device id is stored, it first registers the
 * device and then calls login again with the same arguments. Otherwise it posts the credentials,
 * device id and app version to /individuals/logins. Missing credentials open LoginActivity
 * instead.
 */
package cn.tm.taskmall.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.tm.R;
import cn.tm.taskmall.activity.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
	private static LoginListener loginListener;
	/**
	 * Handler() without a Looper binds to the thread that loads this class; it passes msg.what as
	 * the status and msg.obj as the text to whichever listener login set most recently.
	 */
	private static Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loginListener.onLoginListener(msg.obj.toString(), msg.what);
		}
	};

	public interface LoginListener {
		void onLoginListener(String responseString, int statusCode);
	}
	
	public static void login(final Context context, final boolean keyExist, final String inputUsername, final String inputPassword, final LoginListener listener) {
		loginListener = listener;

		String username = "";
		String password = "";
		// keyExist false reads the stored username and pwd; true uses the given inputs.
		if (!keyExist) {
			username = PreferencesUtils.getString(context, "username", null);
			password = PreferencesUtils.getString(context, "pwd", null);
		} else {
			username = inputUsername;
			password = inputPassword;		
		}
		
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			// A username that is not 1 followed by ten digits ends the attempt: the listener gets
			// status -1 with an empty response, and a toast is shown.
			if (!RegexUtils.isValidPhone(username)) {
				if (!username.equals("")) {
					Message message = loginHandler.obtainMessage();
					message.what = -1;
					message.obj = "";
					loginHandler.sendMessage(message);
					ToastUtils.showMessage(context, "请输入正确的手机号");
				}
				return;
			}

			Map<String, String> params = new HashMap<String, String>();
			// A stored pwd is sent unchanged, while a typed password is MD5-hashed before sending.
			if (!keyExist) {
				params.put("password", password);
			} else {
				params.put("password", Md5Utils.md5(password));
			}
			
			final String deviceId = PreferencesUtils.getString(context, "deviceId", null);
			if (deviceId != null) {
				LogUtils.logInfo(deviceId);
			}
			
			HttpRequester httpRequester = new HttpRequester();
			
			// After registration the callback re-enters login, which reads the device id from
			// preferences again.
			if (TextUtils.isEmpty(deviceId)) { //注册device
				httpRequester.registerDevice(context, new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String responseString, int statusCode) {
						ResponseHandler.handleResponse(context, responseString, statusCode);
						login(context, keyExist, inputUsername, inputPassword, listener);
					}
				});
			} else {
				params.put("username", username);
				params.put("type", "ANDROID");
				params.put("deviceId", deviceId);

				PackageManager manager = context.getPackageManager();
				try {
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					// If the package lookup fails, appVersion is simply left out of the request.
					params.put("appVersion", info.versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			
				httpRequester.postRequest(context, "/individuals/logins", params, null, new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String responseString, int statusCode) {
						// A 403 with JSON code 3 shows the server's message and clears deviceId,
						// so the next login registers the device again; an unparsable 403 body, or
						// a 500, clears the saved UID, username, pwd and token.
						if (statusCode == 403) {  //用户名或者密码 错误
							try {
								JSONObject jsonObject = new JSONObject(responseString);
	                            int code = jsonObject.getInt("code");
	                            if (code == 3) { //device error
	                            	String msg = jsonObject.getString("msg");
	                            	ToastUtils.showMessage(context, msg);
	                            	
	                            	PreferencesUtils.putString(context, "deviceId", "");
	                            }
							} catch (JSONException e) {
								ToastUtils.showMessage(context, "手机号或者密码错误");
								PreferencesUtils.putString(context, "UID", "");
								PreferencesUtils.putString(context, "username", "");
								PreferencesUtils.putString(context, "pwd", "");
								PreferencesUtils.putString(context, "token", "");
							}
						} else if (statusCode == 500) {
							ToastUtils.showMessage(context, "手机号或者密码错误");
							PreferencesUtils.putString(context, "UID", "");
							PreferencesUtils.putString(context, "username", "");
							PreferencesUtils.putString(context, "pwd", "");
							PreferencesUtils.putString(context, "token", "");
						} else if (statusCode == 0) {
							ToastUtils.showMessage(context, context.getResources().getString(R.string.dialog_net_tip));
						}
						
						// Every path through this callback reports to the listener; only 200
						// passes the response body, and all other statuses pass an empty string.
						Message message = loginHandler.obtainMessage();
						message.what = statusCode;
						if (statusCode == 200) {   //登录成功
							message.obj = responseString;
						} else {
							message.obj = "";
						}
						loginHandler.sendMessage(message);
					}
				});
			}
		} else {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
}
