/*
 * Lets the user edit Alipay and WeChat payout accounts and their real names, then saves them to
 * the server and the in-app settings. onCreate builds the views in initViews, then initData fills
 * the fields from optional intent extras and wires the listeners. Tapping submit runs saveAccount.
 * It rejects any name or account containing a backslash, double quote or single quote, then posts
 * only the non-empty fields to "/users/updates". If the reply's code is 0, it stores the result in
 * MyApplication.settings and its JSON copy and closes the screen.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import cn.tm.taskmall.R;
import cn.tm.taskmall.util.HttpHelper;
import cn.tm.taskmall.util.ToastUtil;

public class SettingAcountActivity  extends BaseActivity {
	private RelativeLayout accountLayout;
	private  TextView titleText;
	private EditText alipayAccountInput;
	private EditText wechatAccountInput;
	private Button submitButton;
	private TextView bindStatusText;
	private EditText alipayNameInput,wxpayNameInput;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, because initData writes into the views that initViews looks
		// up.
		initViews();
		initData();
	}
	private void initViews(){
		setContentView(R.layout.setting_page);
		titleText=(TextView) findViewById(R.id.title_tv);
		accountLayout=(RelativeLayout) findViewById(R.id.account_layout);
		alipayNameInput=(EditText) findViewById(R.id.alipay_name_et);
		wxpayNameInput=(EditText) findViewById(R.id.wxpay_name_et);
		alipayAccountInput=(EditText) findViewById(R.id.alipay_et);
		wechatAccountInput=(EditText) findViewById(R.id.wechat_et);
		submitButton=(Button) findViewById(R.id.submit_btn);
		bindStatusText=(TextView) findViewById(R.id.bind_status_text);
		TextView alipayHintText=(TextView) findViewById(R.id.apipay_textView);
		// The hint strings are rendered through Html.fromHtml, so any markup in those resources is
		// shown as formatting rather than as raw tags.
		alipayHintText.setText(Html.fromHtml(getResources().getString(R.string.alipay_hint_text)));
		TextView wechatHintText=(TextView) findViewById(R.id.wechat_textView);
		wechatHintText.setText(Html.fromHtml(getResources().getString(R.string.wechat_hint_text)));
		TextView alipayNameHintText=(TextView) findViewById(R.id.alipay_name_tv);
		alipayNameHintText.setText(Html.fromHtml(getResources().getString(R.string.alipay_name_hint_text)));
	}
	private void initData(){
		titleText.setText("设置账号");
		
		Intent data=getIntent();
		String alipayAccount=data.getStringExtra("alipayAccount");
		String wechatAccount=data.getStringExtra("wechatAccount");
		String alipayRealname=data.getStringExtra("alipayRealname");
		String wxpayRealname=data.getStringExtra("wxpayRealname");
		
		// Each extra is optional: a null extra leaves its field empty, so the screen also works
		// when opened with no extras.
		if(alipayRealname!=null){
			alipayNameInput.setText(alipayRealname);
		}
		if(wxpayRealname!=null){
			wxpayNameInput.setText(wxpayRealname);
		}
		if(wechatAccount!=null){
			wechatAccountInput.setText(wechatAccount);
			// Places the cursor after the prefilled text so typing appends to it.
			wechatAccountInput.setSelection(wechatAccount.length());
		}
		if(alipayAccount!=null){
			alipayAccountInput.setText(alipayAccount);
			alipayAccountInput.setSelection(alipayAccount.length());
		}
		submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});
		// Tapping this layout closes the screen without saving anything.
		accountLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		  // If either openid value is set, the label reads as bound, loses its drawables and gets
		  // no click listener. Otherwise, tapping it starts WeChat authorization.
		  if (users.openid!=null||users.appOpenid!=null) {
			 
			bindStatusText.setText("已绑定");
			bindStatusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}else {
			bindStatusText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//微信授权
					Wechat.authorize(SettingAcountActivity.this);
                            }
		});
		}
	}
	final void saveAccount(){
		// These assign the fields declared at the end of the class, not locals; initData's
		// same-named variables are separate locals.
		alipayAccount=alipayAccountInput.getText().toString().trim();
		wechatAccount=wechatAccountInput.getText().toString().trim();
		String alipayNameInputText=alipayNameInput.getText().toString().trim();
		String wxpayNameInputText=wxpayNameInput.getText().toString().trim();
		// Each check stops at the first match with a toast and sends no request; for example, a
		// name of O'Neil fails here before the accounts are looked at.
		if (alipayNameInputText.contains("\\")||
				alipayNameInputText.contains("\"")||
				alipayNameInputText.contains("'")||
				wxpayNameInputText.contains("\\")
				||wxpayNameInputText.contains("\"")
				||wxpayNameInputText.contains("'")) {
			ToastUtil.show(this, "姓名中不能包含\" ' \\ 符号");
			return;
		}
		if (alipayAccount.contains("\\")
				||alipayAccount.contains("\"")
				||alipayAccount.contains("'")) {
			ToastUtil.show(this, "支付宝账号中不能包含\" ' \\ 符号");
			return;
		}
		if (wechatAccount.contains("\\")
				||wechatAccount.contains("\"")
				||wechatAccount.contains("'")) {
			ToastUtil.show(this, "微信账号中不能包含\" ' \\ 符号");
			return;
		}
		String token=getToken();
		HttpHelper httpHelper=new HttpHelper();
		Map<String, String> map=new HashMap<String, String>();
		// Empty values are left out of the request, so filling only the Alipay account sends a map
		// with the single key alipayAccount.
		if (!wechatAccount.equals("")) {
			map.put("wechatAccount", wechatAccount);
		}
		if (!alipayAccount.equals("")) {
			map.put("alipayAccount", alipayAccount);
		}
		if (!wxpayNameInputText.equals("")) {
			map.put("wxpayRealname", wxpayNameInputText);
		}
		if (!alipayNameInputText.equals("")) {
			map.put("alipayRealname", alipayNameInputText);
		}
		httpHelper.sendRequest(SettingAcountActivity.this,
		"/users/updates", map,token,new HttpCallback() {
			
			@Override
			public void OnSuccess(String body) {
				JSONObject 	object=JSONObject.parseObject(body);
				int code = object.getIntValue("code");

				switch (code) {
				case 0:
					// On success, the stored accounts come from the server's reply, while the real
					// names come from what was typed locally.
					String wechatAccount=object.getString("wechatAccount");
					String account=object.getString("alipayAccount");
					MyApplication.settings.wechatAccount=wechatAccount;
					MyApplication.settings.alipayAccount=account;
					
					MyApplication.settings.alipayRealname=alipayNameInputText;
					MyApplication.settings.wxpayRealname=wxpayNameInputText;
					// settings_j is rebuilt from the updated settings so the JSON copy matches the
					// fields set just above.
					MyApplication.settings_j=new Gson().toJson(MyApplication.settings);
					ToastUtil.show(SettingAcountActivity.this, "保存成功");
					finish();
					
					break;

				default:
					// Any non-zero code shows a generic failure toast and keeps the screen open so
					// the user can retry.
					ToastUtil.show(SettingAcountActivity.this, "保存失败，请稍后重试");
					break;
				}
				
			}
			
			@Override
			public void OnFailure(String statusCode) {
			}
		});
		
	}
	/**
	 * Hold the trimmed input from the most recent saveAccount call.
	 */
	String alipayAccount,wechatAccount;
}
