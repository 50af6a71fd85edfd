/*
 * Lets the signed-in user change their password. createView inflates the form and fills two labels
 * from HTML string resources. setup wires the button, which validates the three fields before
 * updatePassword posts both passwords as MD5 hashes with the session token. On success the saved
 * login values are blanked and a confirmation dialog appears. A 403 with code 2 triggers a login
 * and retries the request once the new login data is saved.
 */
package cn.tm.taskmall.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DialogUtils;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改密码界面
 */
public class ChangePasswordPage extends BasePage {

	private EditText oldPwdInput;// 旧密码
	private EditText newPwdInput;// 新密码
	private EditText rePwdInput;// 再次输入密码
	private Button updateButton;
 
	
	public ChangePasswordPage(Activity activity) {
		super(activity);
	}

	@SuppressLint("InflateParams")
	@Override
	public View createView() {
		View updateView = View.inflate(activity, R.layout.changethepassword_menu_detail, null);
		oldPwdInput = (EditText)updateView.findViewById(R.id.et_rawpwd);
		newPwdInput = (EditText)updateView.findViewById(R.id.et_newpwd);
		rePwdInput = (EditText)updateView.findViewById(R.id.et_repwd);
		updateButton = (Button)updateView.findViewById(R.id.btn_update);
		TextView pwdTv = (TextView) updateView.findViewById(R.id.tv_pwd);
        pwdTv.setText(Html.fromHtml(activity.getResources().getString(R.string.update_pwd)));
        TextView newpwdTv = (TextView) updateView.findViewById(R.id.tv_newpwd);
        newpwdTv.setText(Html.fromHtml(activity.getResources().getString(R.string.update_newpwd)));
		return updateView;
	}

	@Override
	public void setup() {
		super.setup();
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPwd = oldPwdInput.getText().toString().trim();
				String newPwd = newPwdInput.getText().toString().trim();
				String rePwd = rePwdInput.getText().toString().trim();
				// Checks run in order and only the first failure is shown, so a 5-character new
				// password is refused before the two fields are compared.
				if (("").equals(oldPwd) || oldPwd == null) {
					ToastUtils.showMessage(activity, "原密码不能为空");
				} else if (("").equals(newPwd) || newPwd == null) {
					ToastUtils.showMessage(activity, "新密码不能为空");
				} else if (("").equals(rePwd) || rePwd == null) {
					ToastUtils.showMessage(activity, "重复新密码不能为空");
				} else if (newPwd.length() < 6) {
					ToastUtils.showMessage(activity, "密码最小长度不能小于6位");
				} else if (newPwd.length() > 16) {
					ToastUtils.showMessage(activity, "密码长度不能大于16位");
				} else if (!newPwd.equals(rePwd)) {
					ToastUtils.showMessage(activity, "两次密码不一致");
				} else {
					updatePassword();
				}
			}
		});
	}
	
	// 修改密码
	private void updatePassword() {
		// The hosting activity must be MainActivity, whose token authorises the request.
		String token = ((MainActivity) activity).getToken();
		HttpRequester hr = new HttpRequester();
		// The fields are read again here rather than passed in, so a retry after login sends
		// whatever the fields hold at that moment.
		String oldPwd = oldPwdInput.getText().toString().trim();
		String newPwd = newPwdInput.getText().toString().trim();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("password", Md5Utils.md5(oldPwd));
		maps.put("newPassword", Md5Utils.md5(newPwd));
		hr.postRequest(activity, "/individuals/passwords/updates", maps,
				token, new HttpRequester.ResultCallback() {
					@Override
					public void onBackListener(String s, int code) {
						// A 204 response means the change succeeded.
						if (code == 204) {
							// 清空
							PreferencesUtils.putString(activity, "username", "");
							PreferencesUtils.putString(activity, "pwd", "");
							PreferencesUtils.putString(activity, "UID", "");
							PreferencesUtils.putString(activity, "status", "");
							PreferencesUtils.putString(activity, "token", "");
							DialogUtils.showDialog(activity, "修改密码成功", "change");
						} else if (code == 400) {
						} else if (code == 403) {
							JSONObject jsonobject;
							try {
								jsonobject = new JSONObject(s);
								// The body's code field picks the case: 2 starts a silent login, 3
								// carries a msg to show, and other values show nothing.
								int co = jsonobject.getInt("code");
								if (co == 2) {
									// 自动登录
									LoginHelper.login(activity, false, null,
											null, new LoginHelper.LoginListener() {
												@Override
												public void onLoginListener(
														String s, int code) {
													if (code == 200) {
														((MainActivity)activity).saveLoginData(s);
														// Retries only after a 200 login; any other login
														// result ends without a message.
														updatePassword();
													}
												}
											});
								} else if (co == 3) {
									String msg = jsonobject.getString("msg");
									ToastUtils.showMessage(activity, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showMessage(activity,
										activity.getResources().getString(R.string.dialog_error));
							}
						} else if (code == 500) {
							ToastUtils.showMessage(activity, activity.getResources()
									.getString(R.string.dialog_error));
						} else if (code == 0) {
							ToastUtils.showMessage(activity,activity.getResources()
									.getString(R.string.dialog_net_tip));
						}
					}
				});
	}

	
}
