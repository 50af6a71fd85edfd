/*
 * Decides on launch whether to log in automatically or wait for the user. checkLoginStatus waits
 * half a second, registers the device if no deviceId is stored, and otherwise auto-logs in when a
 * UID is stored or enables the login and register buttons when it is not. A successful auto-login
 * stores the user and token and opens MainActivity, and a failed one opens MainActivity anyway.
 * The buttons open the login or register screen and close this one.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.tm.R;
import cn.tm.taskmall.util.ResponseHandler;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动过渡页面
 * 
 */
public class TransitionActivity extends BaseActivity implements View.OnClickListener {
	private Button loginButton, registerButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		checkLoginStatus();
		setListeners();

	}

	private void initViews() {
		setContentView(R.layout.activity_transition);

		loginButton = (Button) findViewById(R.id.btn_login);
		registerButton = (Button) findViewById(R.id.btn_register);

		// mSVProgressHUD is shown by checkLoginStatus, so it must exist before that call in
		// onCreate.
		mSVProgressHUD = new SVProgressHUD(this);

		ImageView imageView = (ImageView) findViewById(R.id.iv_bg);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
				.getLayoutParams();
		System.out.println(params.topMargin);
	}

	// 检测登录状态
	private void checkLoginStatus() {
		if (!mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("登录中...");
		}
		// Both buttons stay disabled until a check finds no stored UID.
		loginButton.setEnabled(false);
		registerButton.setEnabled(false);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				HttpRequester httpRequester = new HttpRequester();
				// 加载数据
				String uId = PreferencesUtils.getString(TransitionActivity.this, "UID", "");
				String deviceId = PreferencesUtils.getString(TransitionActivity.this,
						"deviceId", "");
				// With no stored deviceId the device is registered first, and after
				// ResponseHandler handles the reply the whole check runs again, so both stored
				// values are read anew.
				if (deviceId.equals("")) {
					httpRequester.registerDevice(TransitionActivity.this,
							new HttpRequester.ResultCallback() {
								@Override
								public void onBackListener(String result,
										int statusCode) {

									// 进行异常处理
									ResponseHandler.handleResponse(
											TransitionActivity.this, result,
											statusCode);
									checkLoginStatus();
								}
							});
				} else {
					// No UID: hide the progress and let the user pick login or register.
					if (uId.equals("")) {
						// 停留在当前界面
						mSVProgressHUD.dismiss();
						loginButton.setEnabled(true);
						registerButton.setEnabled(true);
					} else if (!uId.equals("")) {
						// 自动登录
						autoLogin();
					}
				}
			}
		}, 500);
	}

	// 自动登录
	private void autoLogin() {
		// Any code other than 200 still opens MainActivity and closes this screen, so a failed
		// auto-login does not leave the user here.
		LoginHelper.login(this, false, null, null, new LoginHelper.LoginListener() {
			@Override
			public void onLoginListener(String users, int code) {
				if (code == 200) {
					// 登陆成功
					onLoginSuccess(users, true);
				} else {
					startActivity(new Intent(TransitionActivity.this,
							MainActivity.class));
					finish(TransitionActivity.this);
				}
			}
		});
	}

	/**
	 * Parses the "user" object from the login result, stores it as current user and cached users,
	 * saves the token from the full result, then opens MainActivity. A JSONException from the
	 * outer parse only logs and stays on this screen; a user object that cannot be read opens
	 * MainActivity as a failed auto-login does.
	 */
	protected void onLoginSuccess(String result, boolean isAutoLogin) {
		Gson mGson = new Gson();
		try {
			JSONObject mJsonObject = new JSONObject(result);
			Users users = null;
			// Json syntax exception 解析
			try {
				users = mGson.fromJson(mJsonObject.getJSONObject("user")
						.toString(), Users.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (users == null) {
				// 与自动登录失败一样进入主界面
				LogUtils.logInfo("异常");
				startActivity(new Intent(this, MainActivity.class));
				finish(this);
				return;
			}

			// The application object must be a DataApplication for this cast to succeed; it
			// receives the current user in addition to the copy saved by setUsers.
			DataApplication app = (DataApplication) getApplication();
			app.setCurrentUser(users);

			// 保存Token值
			setToken(result);
			// 保存用户状态
			PreferencesUtils.putString(this, "status", users.status);
			Intent intent = new Intent(this, MainActivity.class);

			// 更新自定义缓存信息
			setUsers(users);
			startActivity(intent);
			finish(this);

		} catch (JSONException e) {
			// 异常
			e.printStackTrace();
			LogUtils.logInfo("异常");
		}
	}

	private void setListeners() {
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each button opens its screen and finishes this one, so going back from there does not
		// return here.
		switch (v.getId()) {
		case R.id.btn_login:
			startActivity(new Intent(this, LoginActivity.class));
			finish(this);
			break;

		case R.id.btn_register:
			startActivity(new Intent(this, RegisterActivity.class));
			finish(this);
			break;
		}
	}

}
