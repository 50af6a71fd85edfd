/*
 * Signs a user in from the name and password form, then moves on to the main screen. A click on
 * login trims both fields, rejects empty input with a toast, shows the progress HUD, disables the
 * button and calls LoginHelper.login. A 200 status leads to saveUserInfo, which stores the parsed
 * Users and token, persists them to preferences, closes every login, register and recovery screen,
 * and starts MainActivity if none is open. Any other status or an unreadable user object restores
 * the form so the user can retry.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.tm.R;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText etName;
	private EditText etPwd;
	private Button btnLogin;
	private Button btnRegister;
	private Button btnFind;
	public String account;
	public String password;
	private Users user;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		initListeners();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the same patch-loaded flag that a successful login sets, then closes through
		// BaseActivity's finish(Activity). Returning true consumes the key so the default back
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((DataApplication)getApplication()).setPatchLoaded(false);
			finish(this);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	private void initViews() {
		setContentView(R.layout.activity_login);
		btnLogin = (Button) findViewById(R.id.btn_login);
        btnFind = (Button) findViewById(R.id.btn_find);
        btnRegister = (Button) findViewById(R.id.btn_register);
        etName = (EditText) findViewById(R.id.et_name);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        mSVProgressHUD = new SVProgressHUD(this);
	}
	
	private void initData() {
		account = etName.getText().toString().trim();
		password = etPwd.getText().toString().trim();
	}

	private void initListeners() {
		btnLogin.setOnClickListener(this);
		btnFind.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_find:
			KeyboardUtils.hideKeyboard(this);
			startActivity(new Intent(this, FindPwdActivity.class));
			finish(this);
			break;
		case R.id.btn_register:
			KeyboardUtils.hideKeyboard(this);
			startActivity(new Intent(this, RegisterActivity.class));
			finish(this);
			break;
		case R.id.btn_login:
			KeyboardUtils.hideKeyboard(this);
			account = etName.getText().toString().trim();
			password = etPwd.getText().toString().trim();
			// The checks use trimmed text, so input made only of spaces counts as empty and no
			// request is sent.
			if(account.equals("") || account == null){
	    		ToastUtils.showMessage(this, "请填写手机号码");
				return;
			}
			if(password.equals("") || password == null){
				ToastUtils.showMessage(this, "请输入密码");
				return;
			}
			mSVProgressHUD.showWithStatus("登录中...");
			btnLogin.setEnabled(false);
			login(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * isLogin is passed to LoginHelper unchanged. On status 200 the HUD stays up and the button
	 * stays disabled, because saveUserInfo either navigates away or restores them itself. Every
	 * other status restores the form here.
	 */
	public void login(boolean isLogin) {
		LoginHelper.login(this, isLogin, account, password, new LoginHelper.LoginListener() {
			
			@Override
			public void onLoginListener(String response, int status) {
				if (status == 200) {
					((DataApplication)getApplication()).setPatchLoaded(true);
					saveUserInfo(response);
				} else {
					mSVProgressHUD.dismiss();
					btnLogin.setEnabled(true);
				}
			}
		});
	}
	
	protected void saveUserInfo(String response) {
		Gson gson = new Gson();
		try {
			JSONObject  oj = new JSONObject (response);
			try {
				user = gson.fromJson(oj.getJSONObject("user").toString(), Users.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} //将user json串转换为实体类users
			// user is null when the user object could not be bound, since the Gson error is caught
			// above. In that case the form is restored and nothing is persisted.
			if (user == null) {
				mSVProgressHUD.dismiss();
				btnLogin.setEnabled(true);
				return;
			}
			setUsers(user);
			setToken(response);
			
			// Persists UID and status from the entity, username as typed, and pwd as Md5Utils.md5
			// of the typed password.
			PreferencesUtils.putString(this, "UID", user.id);
			PreferencesUtils.putString(this, "username", account);
			PreferencesUtils.putString(this, "pwd", Md5Utils.md5(password));
			PreferencesUtils.putString(this, "status", user.status);
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.logInfo("异常");
		}
		jumpToMain(true);
		
	}
	
	private void jumpToMain(boolean isFirst) {
		boolean isMain = false;
		Intent intent = new Intent();
		setUsers(user);
		ArrayList<Activity> mActivities = ActivityStack.getInstance().activities;
		//结束其他登录注册相关activity
		for (int i = 0; i < mActivities.size(); i++) {
			Activity activity = mActivities.get(i);
			if (activity instanceof RegisterActivity) {
				((RegisterActivity) activity).finish((RegisterActivity) activity);
			}
			if (activity instanceof FindPwdActivity) {
				((FindPwdActivity) activity).finish((FindPwdActivity) activity);
			}
			if (activity instanceof LoginActivity) {
				((LoginActivity) activity).finish((LoginActivity) activity);
			}
		}
		
		// This second pass only checks whether a MainActivity is already in the stack. If one is
		// found, finishing the login screens brings it back to the front and no new instance is
		// started.
		for (int i = 0; i < mActivities.size(); i++) {
			Activity activity = mActivities.get(i);
			if (activity instanceof MainActivity) {
				isMain = true;
				break;
			} 
			isMain = false;
		}
		if (!isMain) {
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
	}
}
