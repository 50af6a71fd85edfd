/*
 * Lets the user request a new Alipay account. While no pending change is stored on the cached
 * user, the field is editable and the button submits; once a request succeeds, the field is locked
 * showing the new account and the button only closes the screen. submitAccount sends the value
 * and, on success, updates and saves the cached user and then redraws the view.
 */
package cn.tm.taskmall.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.tm.R;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import java.util.HashMap;
import java.util.Map;

public class ChangeAlipayAccountActivity extends BaseMenuDetailActivity implements View.OnClickListener {
	private EditText alipayAccountEdit;
	private Button enterButton;

	@Override
	public View createContentView() {
		View contentView = View.inflate(this, R.layout.activity_change_alipayaccount, null);
		alipayAccountEdit = (EditText) contentView.findViewById(R.id.et_alipayaccount);
		enterButton = (Button) contentView.findViewById(R.id.btn_enter);
		// The progress overlay is created once here so that submitAccount can show and dismiss it.
		if(mSVProgressHUD==null){
			mSVProgressHUD=new SVProgressHUD(this);
		}
		return contentView;
	}

	@Override
	public void onViewsReady() {
		super.onViewsReady();
		users = getUsers(this);
		titleView.setText("个人设置");
		enterButton.setOnClickListener(this);
		updateAccountView();
	}


	private void updateAccountView() {
		// An empty or null changeAlipayAccount means no change is pending.
		if(TextUtils.isEmpty(users.changeAlipayAccount)){
			alipayAccountEdit.setEnabled(true);
			alipayAccountEdit.setText("");
			enterButton.setText("确定");
 		}else{
			alipayAccountEdit.setEnabled(false);
			alipayAccountEdit.setText(users.changeAlipayAccount);
			enterButton.setText("返回");
		}

	}

	/**提交修改支付宝账号*/
	private void submitAccount() {
		final String account = alipayAccountEdit.getText().toString();
		// Rejects backslashes, double quotes and single quotes before any request is made.
		if(account.contains("\\") || account.contains("\"") || account.contains("'")) {
			ToastUtils.showMessage(this, "支付宝账号中不能包含\" ' \\ 符号");
		}else if(account.equals(users.changeAlipayAccount)) {
			ToastUtils.showMessage(this, "变更支付宝账号不能与当前账户一致");
		}else {
			if(mSVProgressHUD!=null&&!mSVProgressHUD.isShowing()){
				mSVProgressHUD.showWithStatus("请稍候...");
			}
			Map<String, String> params = new HashMap<>();
			params.put("changeAlipayAccount", account);
			putResultData("/users/updates", params, new DataBackCallback() {
				@Override
				public void onDataBackListener(String resultData, int statusCode) {
					// Only status 204 counts as success; on any other status the field stays
					// editable, and the overlay is dismissed either way.
					if(statusCode == 204) {
						users.changeAlipayAccount = account;
						setUsers(users);
						updateAccountView();
					}
					if(mSVProgressHUD!=null&&mSVProgressHUD.isShowing()){
						mSVProgressHUD.dismiss();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_enter:
				// Uses the same test as updateAccountView, so the button's action always matches
				// its label.
				if(TextUtils.isEmpty(users.changeAlipayAccount)) {
					submitAccount();
				} else {
					finish(this);
				}
				break;
		}
	}
}
