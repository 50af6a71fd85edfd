/*
 * Sets the user's Alipay account and real name. The fields are prefilled from intent extras and
 * checked, then sent by PUT to /users/updates. On 204 the activity sets result code 1 with the
 * saved values but stays open; the HUD shown during the request is dismissed whatever the status.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import java.util.HashMap;
import java.util.Map;

/**
 * @ 描述：设置支付宝账号
 */
public class SettingAlipayActivity extends BaseMenuDetailActivity {
	
	private Button submitButton;
	private EditText nameEdit, accountEdit;

	@Override
	public View createContentView() {
		View rootView = View.inflate(this, R.layout.activity_setting_alipay, null);
		nameEdit = (EditText) rootView.findViewById(R.id.et_alipayName);
		accountEdit = (EditText) rootView.findViewById(R.id.et_alipayaccount);
		submitButton = (Button) rootView.findViewById(R.id.btn_update);
		// A HUD is created only when none exists yet.
		if(mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return rootView;
	}

	@Override
	public void onViewsReady() {
		titleView.setText("设置支付宝账号");
		Intent intent = getIntent();
		String account = intent.getStringExtra("alipayAccount");
		String realname = intent.getStringExtra("alipayRealname");
		if (realname != null) {
			nameEdit.setText(realname);
		}
		
		if (account != null) {
			accountEdit.setText(account);
			// Puts the cursor at the end of the prefilled account.
			accountEdit.setSelection(account.length());
		}
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(SettingAlipayActivity.this);
				submitAlipay();
			}
		});
	}
	
	/**
	 * The account is checked before the name. Each must be non-empty and is rejected when
	 * isContains returns true; the toast names double quote, single quote and backslash. The first
	 * failure shows a toast and sends nothing.
	 */
	private void submitAlipay() {
		final String account = accountEdit.getText().toString().trim();
		final String realName = nameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			ToastUtils.showMessage(this, "账号不能为空");
		}else if (isContains(account)) {
			ToastUtils.showMessage(this, "支付宝账号中不能包含\" ' \\ 符号");
		}else if (TextUtils.isEmpty(realName)) {
			ToastUtils.showMessage(this, "姓名不能为空");
		}else if (isContains(realName)) {
			ToastUtils.showMessage(this, "姓名中不能包含\" ' \\ 符号");
		}else {
			if(mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
				mSVProgressHUD.showWithStatus("请稍候...");
			}
			Map<String, String> params = new HashMap<String, String>();
			// After the checks above both values are non-empty, so both keys are sent.
			if (!account.equals("")) {
				params.put("alipayAccount", account);
			}
			if (!realName.equals("")) {
				params.put("alipayRealname", realName);
			}
			
			putResultData("/users/updates", params, new BaseActivity.DataBackCallback() {
				
				@Override
				public void onDataBackListener(String result, int statusCode) {
					if (statusCode == 204) {
						ToastUtils.showMessage(SettingAlipayActivity.this, "设置账号成功");
						Intent intent = new Intent();
						if (!account.equals("")) {
							intent.putExtra("alipayAccount", account);
						}
						
						if (!realName.equals("")) {
							// The name comes back under alipayName, while the incoming extra is
							// alipayRealname.
							intent.putExtra("alipayName", realName);
						}
						setResult(1, intent);
					}
					if(mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
						mSVProgressHUD.dismiss();
					}
				}
			});
		}
	}

}
