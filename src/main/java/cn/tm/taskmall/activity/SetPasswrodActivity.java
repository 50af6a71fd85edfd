/*
 * Final step of registration or password recovery. The user enters a new password twice for the
 * phone number handed over in the intent, and it is posted with the verification code to an
 * endpoint chosen by the type extra. On success, registration logs in at once and opens the main
 * screen, after finishing earlier registration, recovery, login and main screens held in
 * ActivityStack. Recovery instead shows a dialog that leads back to login. The other two buttons
 * restart the current flow or open login, and close this screen.
 */
package cn.tm.taskmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetPasswrodActivity extends BaseActivity implements View.OnClickListener{
	private EditText etName,etPassword, etRepassword;
	private Button btnRegister, btnFind, btnLogin;
	/**
	 * type is REGISTER or FETCH_PASSWORD and picks apiPath; username, verifyCode and inviteCode
	 * come from the previous screen.
	 */
	private String username,verifyCode,type, apiPath,inviteCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntent writes into etName, so the views must exist first.
		initViews();
		readIntent();
		bindListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_setpassword);
		etName = (EditText) findViewById(R.id.et_name);
		etPassword = (EditText) findViewById(R.id.et_password);
		etRepassword = (EditText) findViewById(R.id.et_repassword);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnFind = (Button) findViewById(R.id.btn_find);
		btnLogin = (Button) findViewById(R.id.btn_login);
		((TextView)findViewById(R.id.tv_phone)).setText(Html.fromHtml(getResources().getString(R.string.settingphonetip)));
		((TextView)findViewById(R.id.tv_password)).setText(Html.fromHtml(getResources().getString(R.string.settingpwdtip)));
	}

	private void readIntent() {
		Intent intent = this.getIntent();
		username = intent.getStringExtra("username");
		verifyCode = intent.getStringExtra("code");
		type = intent.getStringExtra("type");
		inviteCode = intent.getStringExtra("inviteCode");
		// A supplied username locks the name field, so the number verified earlier is the one
		// submitted.
		if(username != null) {
			etName.setEnabled(false);
			etName.setText(username);
		}
		// The type extra is required here; any value other than these two leaves apiPath null.
		if(type.equals("FETCH_PASSWORD")) {
			apiPath = "/individuals/fetches";
		}else if(type.equals("REGISTER")) {
			apiPath = "/individuals/registers";
		}
	}

	private void bindListeners() {
		btnRegister.setOnClickListener(this);
		btnFind.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			KeyboardUtils.hideKeyboard(SetPasswrodActivity.this);
			submitPassword();
			break;
		case R.id.btn_find:
			KeyboardUtils.hideKeyboard(SetPasswrodActivity.this);
			// Opens the first screen of the current flow: FindPwdActivity for recovery or
			// RegisterActivity for registration. This screen then finishes.
			if(type.equals("FETCH_PASSWORD")) {
				btnFind.setText(getResources().getString(R.string.register));
				startActivity(new Intent(SetPasswrodActivity.this, FindPwdActivity.class));
			}else if(type.equals("REGISTER")) {
				btnFind.setText(getResources().getString(R.string.FindPwdTitle));
				startActivity(new Intent(SetPasswrodActivity.this, RegisterActivity.class));
			}
			finish(SetPasswrodActivity.this);
			break;
		case R.id.btn_login://已有账号登录
			KeyboardUtils.hideKeyboard(SetPasswrodActivity.this);
			startActivity(new Intent(SetPasswrodActivity.this, LoginActivity.class));
			finish(SetPasswrodActivity.this);
			break;
		}
		
	}
	
	/**
	 * Checks run in order, and the first failure toasts and stops: both fields filled, trimmed
	 * length 6 to 16, and equal. For example, abc12 fails the length check, and abcdef against
	 * abcdeg fails the match. The username must then pass the phone regex, and the password is
	 * sent as its MD5 hash.
	 */
	private void submitPassword() {
		String username = this.username;
		final String password = etPassword.getText().toString().trim();
		String repassword = etRepassword.getText().toString().trim();
		if(password == null || password.equals("")) {
			ToastUtils.showMessage(SetPasswrodActivity.this, "请输入用户密码");
			return;
		}
		if(repassword == null || repassword.equals("")) {
			ToastUtils.showMessage(SetPasswrodActivity.this, "请再次输入用户密码");
			return;
		}
		if(password.length() < 6) {
			ToastUtils.showMessage(SetPasswrodActivity.this, "密码最小长度不能小于6位");
			return;
		}
		if(password.length()>16) {
			ToastUtils.showMessage(SetPasswrodActivity.this, "密码长度不能大于16位");
			return;
		}
		if(!password.equals(repassword)) {
			ToastUtils.showMessage(SetPasswrodActivity.this, "两次输入的密码不一致，请重新输入");
			return;
		}
		if(RegexUtils.isValidPhone(username)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", this.username);
			params.put("code", verifyCode);
			params.put("password", Md5Utils.md5(password));
			// inviteCode is sent only when the earlier screen supplied one, and source only for
			// registration.
			if(inviteCode != null) {
				params.put("inviteCode", inviteCode);
			}
			if ("REGISTER".equals(type)) {
				params.put("source", "ANDROID");
			}
			postResultData(apiPath, params, new DataBackCallback() {
				
				@Override
				public void onDataBackListener(String result, int statusCode) {
					// Only 204 is acted on in this callback.
					if(statusCode == 204) {
						if(type.equals("REGISTER")) {
							// The plain password is passed on because LoginHelper.login takes it;
							// autoLogin stores only its hash.
							autoLogin(password);
						}else if(type.equals("FETCH_PASSWORD")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(SetPasswrodActivity.this);
							builder.setTitle(getResources().getString(R.string.dialog_title));
							builder.setMessage("修改密码成功");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Finishes the earlier registration and recovery screens, so
									// going back from login cannot return to them.
									ArrayList<Activity> activites  = ActivityStack.getInstance().activities;
									for(int i=0; i<activites.size(); i++) {
										Activity activity = activites.get(i);
										if(activity instanceof RegisterActivity) {
											((RegisterActivity)activity).finish((RegisterActivity)activity);
										}
										if(activity instanceof FindPwdActivity) {
											((FindPwdActivity)activity).finish((FindPwdActivity)activity);
										}
									}
									startActivity(new Intent(SetPasswrodActivity.this, LoginActivity.class));
									finish(SetPasswrodActivity.this);
								}
							});
							AlertDialog dialog = builder.create();
							// The dialog cannot be dismissed, so its confirm button, which leads
							// to login, is the only way out.
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}
					}
				}
			});
		}else {
			ToastUtils.showMessage(SetPasswrodActivity.this, "请输入正确的手机号");
		}
	}
	
	/**
	 * Logs in with the username and new password. On 200 it stores the token and the password's
	 * MD5 under pwd, then goes to the main screen; other statuses leave the user here.
	 */
	private void autoLogin(final String password) {
		LoginHelper.login(SetPasswrodActivity.this, true, username, password, new LoginHelper.LoginListener() {
			@Override
			public void onLoginListener(String token, int statusCode) {
				if(statusCode == 200) {
					setToken(token);
					PreferencesUtils.putString(SetPasswrodActivity.this,"pwd", Md5Utils.md5(password));
					goToMain();
				}
			}
		});
	}
	
	private void goToMain() {
		// Finishes every registration, recovery, login and main activity on the stack, then starts
		// a fresh MainActivity with isShowRegisterDialog set and closes this screen.
		ArrayList<Activity> activites  = ActivityStack.getInstance().activities;
		for(int i=0; i<activites.size(); i++) {
			Activity activity = activites.get(i);
			if(activity instanceof RegisterActivity) {
				((RegisterActivity)activity).finish((RegisterActivity)activity);
			}
			if(activity instanceof FindPwdActivity) {
				((FindPwdActivity)activity).finish((FindPwdActivity)activity);
			}
			if(activity instanceof LoginActivity) {
				((LoginActivity)activity).finish((LoginActivity)activity);
			}
			if(activity instanceof MainActivity) {
				((MainActivity)activity).finish();
			}
		}
		Intent intent = new Intent(SetPasswrodActivity.this, MainActivity.class);
		intent.putExtra("isShowRegisterDialog", true);
		startActivity(intent);
		finish(SetPasswrodActivity.this);
	}

}
