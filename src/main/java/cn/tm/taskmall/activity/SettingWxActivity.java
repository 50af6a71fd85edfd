/*
 * Activity where the user edits a WeChat account and real name and submits them to
 * "/users/updates", saves a bundled QR code image to external storage and the gallery, and sees
 * whether WeChat is already bound. createContentView inflates the layout and fills the view fields
 * that onViewsReady then prefills from the launching intent and wires to click handlers. The
 * progress HUD is shared by the save and submit paths, each showing it only if hidden and
 * dismissing it only if showing. onResume re-applies the bound label whenever users has an openid
 * or appOpenid.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.view.SVProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SettingWxActivity extends BaseMenuDetailActivity{
	
	private EditText wechatAccountInput,realnameInput;
	private Button updateButton;
	private TextView bindButton;
	private Button saveImageButton;

	@Override
	public View createContentView() {
		View contentView = View.inflate(this, R.layout.activity_setting_wx, null);
		wechatAccountInput = (EditText) contentView.findViewById(R.id.et_wxchataccount);			
		realnameInput=(EditText)contentView.findViewById(R.id.et_wxName);
		bindButton = (Button) contentView.findViewById(R.id.btn_bind);
		updateButton = (Button) contentView.findViewById(R.id.btn_update);
		saveImageButton = (Button) contentView.findViewById(R.id.btn_save_img);
		
		// The HUD is created only if none exists yet, so one instance serves both the save and
		// submit paths.
		if (mSVProgressHUD == null) {
			mSVProgressHUD = new SVProgressHUD(this);
		}
		return contentView;
	}

	@Override
	public void onViewsReady() {
		titleView.setText("设置微信账号");
		Intent intent=getIntent();
		String wechatAccount=intent.getStringExtra("wechatAccount");
		String wxname=intent.getStringExtra("wxpayRealname");

		// Each intent extra is optional; a missing one leaves its field empty. setSelection puts
		// the caret after the text, e.g. "abc" gives caret position 3.
		if(wxname!=null){
			realnameInput.setText(wxname);	
		}
		if (wechatAccount != null) {
			wechatAccountInput.setText(wechatAccount);
			wechatAccountInput.setSelection(wechatAccount.length());
		}
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(SettingWxActivity.this);
				submitAccount();
			}
		});
		saveImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays unclickable until the finally block in saveQrCodeImage
				// re-enables it, so a second tap cannot start another save meanwhile.
				saveImageButton.setClickable(false);
				Drawable drawable = getResources().getDrawable(R.drawable.taskmall_qrcode);
				saveQrCodeImage(drawable);
			}
		});
		// Binding is offered only when both openid and appOpenid are null; otherwise the button
		// shows the bound label, ignores taps and loses its compound drawables.
		if (users.openid == null && users.appOpenid == null) {
			bindButton.setClickable(true);
			bindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bindWeChat();
				}
			});
		} else {
			bindButton.setText("已绑定");
			bindButton.setClickable(false);
			bindButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the bound-state styling on every resume so a binding completed while away shows
		// on return; the users null check guards this path.
		if(users != null && (users.openid != null || users.appOpenid != null)) {
			bindButton.setText("已绑定");
			bindButton.setClickable(false);
			bindButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	
	/**
	 * 保存二维码图片到相册
	 * 
	 * @param drawable
	 */
	private void saveQrCodeImage(Drawable drawable) {
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("保存中...");
		}
		// The cast requires a BitmapDrawable; any other Drawable type would throw
		// ClassCastException here.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		String dir = Environment.getExternalStorageDirectory() + "/taskmall/";
		new File(dir).mkdirs();
		String filePath = dir + "taskmall.png";
		File file = new File(filePath);
		// Deleting first makes each save overwrite the single fixed path ending in taskmall.png.
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();

			// The file is inserted into MediaStore and then announced with a media-scanner
			// broadcast; a failure in the broadcast is only logged and the success toast still
			// appears.
			MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), null);
			// 更新图库
			try {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ToastUtils.showMessage(SettingWxActivity.this, "图片已保存至：" + filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			saveImageButton.setClickable(true);
			if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
				mSVProgressHUD.dismiss();
			}
		}
	}
	
	/**
	 * 提交微信账号
	 */
	private void submitAccount() {
		final String accountValue = wechatAccountInput.getText().toString().trim();
		final String nameValue=realnameInput.getText().toString().trim();

		// Checks run in order: empty account, forbidden characters in the account, empty name,
		// forbidden characters in the name; the first failure shows a toast and returns before any
		// request is made.
		if (TextUtils.isEmpty(accountValue)) {
			ToastUtils.showMessage(SettingWxActivity.this, "账号不能为空");
			return;
		}else if(isContains(accountValue)){
			ToastUtils.showMessage(SettingWxActivity.this, "微信账号中不能包含\" ' \\ 符号");
			return;
		}else if(TextUtils.isEmpty(nameValue)){
			ToastUtils.showMessage(SettingWxActivity.this, "姓名不能为空");
			return;
		}
		else if(isContains(nameValue)){
			ToastUtils.showMessage(SettingWxActivity.this, "姓名中不能包含\" ' \\ 符号");
			return;
		}
		if (mSVProgressHUD != null && !mSVProgressHUD.isShowing()) {
			mSVProgressHUD.showWithStatus("请稍候...");
		}

		final Map<String, String> params = new HashMap<String, String>();
		// Both trimmed values already passed the empty checks above, so both keys are put into the
		// request.
		if(!accountValue.equals("")){
			params.put("wechatAccount", accountValue);
		}
		if(!nameValue.equals("")){
			params.put("wxpayRealname", nameValue);
		}
		putResultData("/users/updates", params, new DataBackCallback() {

			@Override
			public void onDataBackListener(String result, int statusCode) {
				// Only status 204 counts as success; it sets result code 1 with the values under
				// "wechatAccount" and "wxName", and the activity is not finished here. Any other
				// status just hides the HUD without a message.
				if (statusCode == 204) {
					ToastUtils.showMessage(SettingWxActivity.this, "设置账号成功");
					Intent intent=new Intent();
					if(!accountValue.equals("")){
						intent.putExtra("wechatAccount", accountValue);
					}
					if(!nameValue.equals("")){
						intent.putExtra("wxName", nameValue);
					}
					setResult(1, intent);
				}
				if (mSVProgressHUD != null && mSVProgressHUD.isShowing()) {
					mSVProgressHUD.dismiss();
				}
			}
		});

	}
}
