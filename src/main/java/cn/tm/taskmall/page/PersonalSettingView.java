/*
 * Shows and edits the signed-in user's profile on a page hosted by MainActivity. createView
 * inflates the layout, finds the widgets and builds a confirmation sheet; setup then fills the
 * widgets from the current user held by DataApplication and wires the listeners. Edits go through
 * submitUpdate, which sends a PUT to /users/updates with either the whole form or a single real
 * name. The QR link is fetched from /users/qrurls once and then cached on the shared user. When
 * either request gets a 403 with code 2, it logs in again and repeats itself.
 */
package cn.tm.taskmall.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.ChangeAlipayAccountActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LoginHelper;
import cn.tm.taskmall.util.LoginHelper.LoginListener;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.util.RegexUtils;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.ActionSheet.MenuItemClickListener;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SVProgressHUD.SVProgressHUDMaskType;
import cn.tm.taskmall.view.SuspensionView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * progressHud and activity are inherited rather than declared here. The page is its own
 * OnClickListener, so onClick serves changeButton and the confirmation sheet's views.
 */
public class PersonalSettingView extends BasePage implements OnClickListener{

	private EditText nicknameInput;
	private EditText emailInput;
	private EditText alipayAccountInput;
	private EditText wechatAccountInput;
	private EditText alipayRealnameInput;
	private EditText wxpayRealnameInput;
	
	private TextView inviteCodeView;
	private TextView qrCodeView;
	private TextView sexView;
	private Button   updateButton;
	private Button   copyButton;
	private Button   bindButton;
	private Button   changeButton;
	private Button   wxpayButton;
	private Button   alipayButton;
	
	private SuspensionView mSuspensionView;
	/**
	 * A reference to DataApplication's current user, taken in setup. fetchQrCode writes qrUrl into
	 * it and stores it back.
	 */
	private Users user;
	/**
	 * Stays empty until an item is picked in the sex sheet. submitUpdate sends sex only when this
	 * is non-empty, so an untouched selector sends no sex field.
	 */
	private String selectedSex = "";
	
	public PersonalSettingView(Activity activity) {
		super(activity);
	}

	@SuppressLint("NewApi") 
	@Override
	public void setup() {
		
		// progressHud and every widget used below are assigned in createView, so createView must
		// run before setup.
		progressHud.dismiss();
		
		((MainActivity)activity).ignoreRefresh = true;
		
		// These casts require the host to be a MainActivity whose application is a
		// DataApplication; otherwise they throw ClassCastException.
		user =  ((DataApplication)activity.getApplication()).getCurrentUser();
		
		nicknameInput.setText(user.nickname);
		emailInput.setText(user.email);
		
		alipayAccountInput.setText(user.alipayAccount);
		wechatAccountInput.setText(user.wechatAccount);
		inviteCodeView.setText(user.myInviteCode);
		
		wxpayRealnameInput.setText(user.wxpayRealname);
		alipayRealnameInput.setText(user.alipayRealname);
		
		// A sex value other than MALE or FEMALE leaves sexView with its layout text.
		if(user.sex.equals("MALE")){
			sexView.setText("男");
		}
		else if(user.sex.equals("FEMALE")){
			sexView.setText("女");
		}
		
		changeButton.setOnClickListener(this);
		// Hidden by default and made visible only in the confirmed-Alipay branch below. Its label
		// mirrors onClick's btn_change branch, where an empty changeAlipayAccount means no change
		// request has been made yet.
		changeButton.setVisibility(View.GONE);
		
		// Comparing from the literal sends a null alipayConfirm to the editable branch. Once
		// confirmed, the account and name are locked, and changes go through the change-request
		// flow instead.
		if("OK".equals(user.alipayConfirm)){
			alipayRealnameInput.setEnabled(false);
			alipayButton.setEnabled(false);
			alipayAccountInput.setEnabled(false);
			changeButton.setVisibility(View.VISIBLE);
			if(TextUtils.isEmpty(user.changeAlipayAccount)){
				changeButton.setText("申请更换");
			}else{
				changeButton.setText("申请中");
			}
			alipayButton.setText("已认证");
		}else{
			alipayRealnameInput.setEnabled(true);
			alipayButton.setEnabled(true);
			alipayAccountInput.setEnabled(true);
			alipayButton.setText("提交实名");
		}
		
		// The same lock is applied to WeChat Pay, but it has no change-request path.
		if("OK".equals(user.wxpayConfirm)){
			wxpayButton.setEnabled(false);
			wxpayRealnameInput.setEnabled(false);
			wechatAccountInput.setEnabled(false);
			wxpayButton.setText("已认证");
		}else{
			wxpayButton.setEnabled(true);
			wxpayRealnameInput.setEnabled(true);
			wechatAccountInput.setEnabled(true);
			wxpayButton.setText("提交实名");
		}
		
		copyButton.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				int sdkVersion = Build.VERSION.SDK_INT;
		        // SDK_INT above 10 means API 11 or later, where android.content.ClipboardManager
		        // and ClipData exist; older versions use the text-only
		        // android.text.ClipboardManager.
		        if(sdkVersion > 10) {
		          ClipboardManager cmb = (ClipboardManager) PersonalSettingView.this.activity.getSystemService(PersonalSettingView.this.activity.CLIPBOARD_SERVICE);
		          cmb.setPrimaryClip(ClipData.newPlainText(null,
		        		  PersonalSettingView.this.inviteCodeView.getText()));
		        }
		        else {
		          android.text.ClipboardManager cmb = (android.text.ClipboardManager) PersonalSettingView.this.activity.getSystemService(PersonalSettingView.this.activity.CLIPBOARD_SERVICE);
		          cmb.setText(PersonalSettingView.this.inviteCodeView.getText());
		        }
				ToastUtils.showMessage(PersonalSettingView.this.activity, "邀请码已复制到剪贴板");
			}
		});
		
		qrCodeView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				// With no cached URL, the view is made unclickable so repeated taps cannot start
				// parallel fetches. fetchQrCode restores clickability when it finishes, except
				// while a re-login retry is pending.
				if(PersonalSettingView.this.user.qrUrl == null){
				    PersonalSettingView.this.qrCodeView.setClickable(false);
					fetchQrCode();
				}
				else{
					showQrCode(PersonalSettingView.this.user.qrUrl);
				}
			}
		});
		
		sexView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				// The theme is set before the sheet is built in showSexSheet.
				activity.setTheme(R.style.ActionSheetStyleIOS7);
				showSexSheet();
			}
		});
		
		updateButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Passing two nulls selects submitUpdate's whole-form mode.
				KeyboardUtils.hideKeyboard(activity);
				submitUpdate(null,null);
			}
		});
		
		// The bind listener is attached only when both openids are null; otherwise the button is
		// relabelled and disabled and gets no listener.
		if(user.openid == null && user.appOpenid == null){
			bindButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					PersonalSettingView.this.progressHud.showWithStatus("请稍候...");
					loginWeChat();
				}
			});
		}else{
			bindButton.setText("已绑定");
			bindButton.setEnabled(false);
		}
		
		wxpayButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// This is the same character check the whole-form path uses, applied to this one
				// name. A non-null first argument makes submitUpdate send only wxpayRealname.
				String wxpayRealname = wxpayRealnameInput.getText().toString().trim();
				if(wxpayRealname.contains("\\") ||
						wxpayRealname.contains("\"") ||
							wxpayRealname.contains("'") ){
					ToastUtils.showMessage(activity, "姓名中不能包含\" ' \\ 符号");
					return;
				}
				submitUpdate(wxpayRealname,null);
			}
		});
		
		alipayButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String alipayRealname = alipayRealnameInput.getText().toString().trim();
				if(alipayRealname.contains("\\") ||
						alipayRealname.contains("\"") ||
							alipayRealname.contains("'") ){
					ToastUtils.showMessage(activity, "姓名中不能包含\" ' \\ 符号");
					return;
				}
				// A non-null second argument selects the Alipay name. In submitUpdate's
				// single-field branch the Alipay name is tested first, so it wins if both were
				// given.
				submitUpdate(null,alipayRealname);
			}
		});
		
	}

	@Override
	public View createView() {
		// Inflates the page layout and caches every widget that setup and submitUpdate later read.
		View view = View.inflate(activity, R.layout.personalsetting_menu_detail, null);
		
		nicknameInput  = (EditText) view.findViewById(R.id.et_nikename);
		emailInput = (EditText) view.findViewById(R.id.et_mail);
		wxpayRealnameInput = (EditText) view.findViewById(R.id.et_wxName);
		alipayRealnameInput = (EditText) view.findViewById(R.id.et_alipayName);
		
		alipayAccountInput = (EditText) view.findViewById(R.id.et_alipayaccount);
		wechatAccountInput = (EditText) view.findViewById(R.id.et_wxchataccount);
		
		updateButton   = (Button)view.findViewById(R.id.btn_update);
		copyButton     = (Button)view.findViewById(R.id.btn_copy);
		qrCodeView     = (TextView)view.findViewById(R.id.btn_qrcode);
		inviteCodeView = (TextView)view.findViewById(R.id.tv_inviteCode);
		sexView = (TextView) view.findViewById(R.id.tv_sex);
		bindButton = (Button) view.findViewById(R.id.btn_bind);
		wxpayButton = (Button) view.findViewById(R.id.btn_wxname);
		alipayButton = (Button) view.findViewById(R.id.btn_alipayname);
		changeButton = (Button) view.findViewById(R.id.btn_change);
		
		
		// Builds the confirmation sheet for an Alipay change request; its close, cancel and
		// confirm views all route to this class's onClick.
		View layout = View.inflate(activity, R.layout.standupanddown_dialog, null);
		TextView titleText = (TextView)layout.findViewById(R.id.tv_title);
		titleText.setText("申请更换支付宝");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		layout.findViewById(R.id.ll_close).setOnClickListener(this);
		TextView contentText = (TextView)layout.findViewById(R.id.tv_content);
		contentText.setText("您是否要申请更换已绑定的支付宝");
		TextView cancelText = (TextView)layout.findViewById(R.id.tv_cancel);
		cancelText.setText("否");
		cancelText.setOnClickListener(this);
		TextView enterText = (TextView)layout.findViewById(R.id.tv_enter);
		enterText.setText("是");
		enterText.setTextColor(activity.getResources().getColor(R.color.general));
		enterText.setOnClickListener(this);
		// The sheet is created only once, so a second createView keeps the first sheet, and the
		// layout inflated on that call goes unused.
		if(mSuspensionView == null){
			mSuspensionView = new SuspensionView(activity, layout, SuspensionView.AnimDirectionType.DOWN2TOP, SVProgressHUDMaskType.Black);
		}
		
		((TextView)view.findViewById(R.id.tv_nicknametip)).setText(Html.fromHtml(activity.getResources().getString(R.string.personalsettingnikenametip)));
		((TextView)view.findViewById(R.id.tv_sextip)).setText(Html.fromHtml(activity.getResources().getString(R.string.personalsettingsextip)));
		((TextView)view.findViewById(R.id.tv_mailtip)).setText(Html.fromHtml(activity.getResources().getString(R.string.personalsettingmailtip)));
		((TextView)view.findViewById(R.id.tv_wxtip)).setText(Html.fromHtml(activity.getResources().getString(R.string.personalsettingwxtip)));
		((TextView)view.findViewById(R.id.tv_wxnametip)).setText(Html.fromHtml(activity.getResources().getString(R.string.personalsettingwxnametip)));
		((TextView)view.findViewById(R.id.tv_alipaynametip)).setText(Html.fromHtml(activity.getResources().getString(R.string.personalsettingalipaynametip)));
		
		progressHud = new SVProgressHUD(activity);
		
		return view;
	}
	
	// shows the sex selection sheet
	private void showSexSheet(){
		// A new sheet is built on each tap. Item positions follow the order passed to addItems, so
		// position 0 maps to MALE and 1 to FEMALE.
		ActionSheet actionSheet = new ActionSheet(activity);
		actionSheet.addItems("男","女");
		actionSheet.setItemClickListener(new MenuItemClickListener() {
			
			@Override
			public void onItemClick(int itemPosition) {
				// Only the label and selectedSex change here; nothing is sent until submitUpdate
				// runs.
				switch (itemPosition) {
				case 0:
					selectedSex = "MALE";
					sexView.setText("男");
					break;
				case 1:
					selectedSex = "FEMALE";
					sexView.setText("女");
					break;
				}
			}
		} );
		actionSheet.setCancelableOnTouchMenuOutside(true);
		actionSheet.showMenu();
	}
	
	

	/**
	 * Has two modes. If both arguments are null, it reads and validates the whole form; otherwise
	 * it sends only the given real name. Either way, the map is PUT to /users/updates with the
	 * host's token, and updateButton stays disabled until the callback ends.
	 */
	private void  submitUpdate(final String wxpayRealname,final String alipayRealname){
		
		Map<String,String> map = new HashMap<String, String>();
		
		
		if(wxpayRealname == null && alipayRealname == null){
		
			
			String nickname = nicknameInput.getText().toString().trim();
			String email = emailInput.getText().toString().trim();
			
			String alipayaccount = alipayAccountInput.getText().toString().trim();
			String wechataccount = wechatAccountInput.getText().toString().trim();
			String alipayName = alipayRealnameInput.getText().toString().trim();
			String wxName = wxpayRealnameInput.getText().toString().trim();
			
			// Checks run in this order and stop at the first failure: real names, nickname
			// characters, email format, account characters, then empty nickname. For example, an
			// empty nickname together with an Alipay account containing a quote reports the
			// account error, not the empty nickname.
			if(alipayName.contains("\\") ||
					alipayName.contains("\"") ||
						alipayName.contains("'") ||
							wxName.contains("\\") ||
								wxName.contains("\"") ||
									wxName.contains("'") ){
				ToastUtils.showMessage(activity, "姓名中不能包含\" ' \\ 符号");
				return;
			}
			if(nickname.contains("\\") || 
					nickname.contains("\"") ||
							nickname.contains("'")){
				ToastUtils.showMessage(activity, "昵称中不能包含\" ' \\ 符号");
				return;
			}
			// An empty email is allowed and skipped; only non-empty text is checked with
			// RegexUtils.
			if(!email.equals("")){
				if(!RegexUtils.isValidEmail(email)){
					ToastUtils.showMessage(activity, "邮箱格式不正确");
					return;
				}				
			}
			if(alipayaccount.contains("\\") || 
					alipayaccount.contains("\"") ||
							alipayaccount.contains("'")){
				ToastUtils.showMessage(activity, "支付宝账号中不能包含\" ' \\ 符号");
				return;
			}
			if(wechataccount.contains("\\") || 
					wechataccount.contains("\"") ||
							wechataccount.contains("'")){
				ToastUtils.showMessage(activity, "微信账号中不能包含\" ' \\ 符号");
				return;
			}
			if(nickname.equals("")){
				ToastUtils.showMessage(activity, "昵称不能为空");
				return;
			}
			
			// Nickname is always sent in this mode. The other fields are added only when
			// non-empty, so clearing a field sends no value for it rather than an empty one.
			map.put("nickname", nickname);
			
			if(!email.equals("")){
				map.put("email", email);
			}
			
			if(!wechataccount.equals("")){
				map.put("wechatAccount", wechataccount);
			}
			
			if(!alipayaccount.equals("")){
				map.put("alipayAccount", alipayaccount);
			}
			
			if(!wxName.equals("")){
				map.put("wxpayRealname", wxName);
			}
			
			if(!alipayName.equals("")){
				map.put("alipayRealname", alipayName);
			}

			if(!selectedSex.equals("")){
				map.put("sex", selectedSex);
			}
			
		}else{
			// Alipay is tested first, so if both names were non-null only alipayRealname would be
			// sent. The two buttons in setup each pass just one.
			if(alipayRealname != null){
				map.put("alipayRealname", alipayRealname);				
			}
			else if(wxpayRealname != null){
				map.put("wxpayRealname", wxpayRealname);
			}
		}
		
		String token = ((MainActivity)activity).getToken();
		HttpRequester httpRequester = new HttpRequester();
		// Disabled in both modes, including the real-name buttons, and re-enabled at the end of
		// the callback.
		updateButton.setEnabled(false);
		httpRequester.putRequest(activity, "/users/updates",
				map, token, new HttpRequester.ResultCallback() {

					@Override
					public void onBackListener(String result, int statusCode) {
						
						// 204 means success. A whole-form save shows a toast. A real-name
						// submission opens DialogActivity only when the user has a confirmAward,
						// with a different description when that award is PENDING.
						if (statusCode == 204) {
							if(wxpayRealname == null && alipayRealname == null){
								ToastUtils.showMessage(PersonalSettingView.this.activity, "个人设置已保存");								
							}
							else if(PersonalSettingView.this.user.confirmAward != null){
								Intent intent = new Intent(PersonalSettingView.this.activity,DialogActivity.class);
								intent.putExtra("type", "realname");
								if(PersonalSettingView.this.user.confirmAward.equals("PENDING")){
									intent.putExtra("desc","在您提现后将完成实名认证，并获得实名奖励。");
								}
								else{
									intent.putExtra("desc","在您提现后将完成实名认证");
								}
								PersonalSettingView.this.activity.startActivity(intent);
							}										
						}else if (statusCode == 403) {
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
									// session expired: log in again and retry
									if (code == 2) {
										// On a successful login, the retry calls submitUpdate with
										// the same arguments, so whole-form mode re-reads the
										// inputs as they are at that moment.
										LoginHelper.login(PersonalSettingView.this.activity,
												false, null, null,
												new LoginListener() {

													@Override
													public void onLoginListener(
															String token,
															int status) {
														if (status == 200) {
															((MainActivity)activity).saveLoginData(token);
															submitUpdate(wxpayRealname,alipayRealname);
														} else {
															PersonalSettingView.this.updateButton.setEnabled(true);
														}
													}
												});
										// Returning skips the re-enable at the end. updateButton
										// stays disabled until the retry's own callback ends or
										// the login fails.
										return;
									} else if (code == 3) {
										// Code 3 carries a server message, which is shown as is.
										// Any other 403 code shows nothing and falls through to
										// the re-enable.
										String msg = obj.getString("msg");
										ToastUtils.showMessage(PersonalSettingView.this.activity, msg);
									}
								
							} catch (JSONException e) {
								ToastUtils.showMessage(PersonalSettingView.this.activity, PersonalSettingView.this.activity.getResources().getString(R.string.dialog_error));
							}
						}
						else if(statusCode == 500){
							ToastUtils.showMessage(PersonalSettingView.this.activity, PersonalSettingView.this.activity.getResources().getString(R.string.dialog_error));
						}else if(statusCode == 0){
							ToastUtils.showMessage(PersonalSettingView.this.activity, PersonalSettingView.this.activity.getResources().getString(R.string.dialog_net_tip));
						}
						// A status not handled above, such as 404, shows no message and only
						// re-enables the button.
						PersonalSettingView.this.updateButton.setEnabled(true);
					}
				});
	}
	
	/**
	 * Gets the QR link and caches it on user and in DataApplication, so later taps call showQrCode
	 * directly. It then shows the link.
	 */
	private void fetchQrCode(){
		
		String token = ((MainActivity)activity).getToken();
		HttpRequester httpRequester = new HttpRequester();
		
		httpRequester.getRequest(activity, "/users/qrurls", null,
				token, new HttpRequester.ResultCallback() {

					@Override
					public void onBackListener(String result, int statusCode) {
						if (statusCode == 200) {
							try {
								JSONObject obj = new JSONObject(result);
								// getString throws JSONException when qrUrl is absent; that case
								// only prints the trace and leaves the cache empty, so the next
								// tap fetches again.
								String qrUrl = obj.getString("qrUrl");
								PersonalSettingView.this.user.qrUrl = qrUrl;
								((DataApplication)PersonalSettingView.this.activity.getApplication()).setCurrentUser(PersonalSettingView.this.user);
								showQrCode(qrUrl);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if (statusCode == 403) {
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
									// session expired: log in again and retry
									if (code == 2) {
										LoginHelper.login(PersonalSettingView.this.activity,
												false, null, null,
												new LoginListener() {

													@Override
													public void onLoginListener(
															String token,
															int status) {
														if (status == 200) {
															((MainActivity)activity).saveLoginData(token);
															// A successful re-login repeats the fetch, and
															// qrCodeView stays unclickable until that fetch
															// ends.
															fetchQrCode();
														} else {
															PersonalSettingView.this.qrCodeView.setClickable(true);
														}
													}
												});
										// Returning here skips the clickability restore below, so
										// the retry or a failed login must restore it.
										return;
									} else if (code == 3) {
										String msg = obj.getString("msg");
										ToastUtils.showMessage(PersonalSettingView.this.activity, msg);
									}
								
							} catch (JSONException e) {
								ToastUtils.showMessage(PersonalSettingView.this.activity, PersonalSettingView.this.activity.getResources().getString(R.string.dialog_error));
							}
						}
						else if(statusCode == 500){
							ToastUtils.showMessage(PersonalSettingView.this.activity, PersonalSettingView.this.activity.getResources().getString(R.string.dialog_error));
						}else if(statusCode == 0){
							ToastUtils.showMessage(PersonalSettingView.this.activity, PersonalSettingView.this.activity.getResources().getString(R.string.dialog_net_tip));
						}
						// Reached for every outcome except a pending re-login. It undoes the
						// setClickable(false) done in setup's tap handler.
						PersonalSettingView.this.qrCodeView.setClickable(true);
					}

					
				});
	}
	
	private void showQrCode(String qrUrl){
		
	   // A null URL does nothing. Otherwise DialogActivity receives the link as qrurl with type
	   // qrcode.
	   if(qrUrl != null){
		   Intent intent = new Intent(activity,DialogActivity.class);
		   intent.putExtra("type", "qrcode");
		   intent.putExtra("qrurl", qrUrl);
		   activity.startActivity(intent);
	   }
	}

	@Override
	public void onClick(View v) {
		// Handles the confirmation sheet's close, cancel and confirm views, plus changeButton;
		// other views that use this listener do nothing.
		switch (v.getId()) {
		case R.id.ll_close:
		case R.id.tv_cancel:
			if(mSuspensionView != null && mSuspensionView.isShowing()){
				mSuspensionView.dismiss();
			}
			break;
		// Confirm opens the change screen and then closes the sheet. The isShowing check ignores
		// taps that arrive after the sheet is dismissed.
		case R.id.tv_enter:
			if(mSuspensionView != null && mSuspensionView.isShowing()){
				Intent intent = new Intent(activity, ChangeAlipayAccountActivity.class);
				activity.startActivity(intent);
				mSuspensionView.dismiss();
			}
			break;
		case R.id.btn_change:
			// With no pending request, the confirmation sheet is shown first; with one pending,
			// the change screen opens straight away, which matches the label setup gave the
			// button.
			if(TextUtils.isEmpty(user.changeAlipayAccount)){
				if(mSuspensionView != null && !mSuspensionView.isShowing()){
					mSuspensionView.show();
				}
			}else{
				Intent intent = new Intent(activity, ChangeAlipayAccountActivity.class);
				activity.startActivity(intent);
			}
			break;
		}
	}
}
