/*
 * Builds the account menu header: it inflates the profile layout, shows the stored user at once
 * and then refreshes it from the server. setup binds the cached user, shows a progress HUD and
 * either marks the first-run guide as seen or fetches the user directly. Both paths end in
 * parseUserInfo and bindUserInfo, which dismisses the HUD. onClick routes each menu entry to its
 * screen and disables most entries on tap; setup turns seven of them back on and the logout
 * callback restores its own. Avatar changes go through an action sheet to the camera or an image
 * picker, and logout posts to the server and clears local session data.
 */
package cn.tm.taskmall.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.tm.Constants;
import cn.tm.R;
import cn.tm.taskmall.activity.AchievementActivity;
import cn.tm.taskmall.activity.ApproveActivity;
import cn.tm.taskmall.activity.CashActivity;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.FundRecordActivity;
import cn.tm.taskmall.activity.IntegralShopActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.MyFollowActivity;
import cn.tm.taskmall.activity.MyParticipationActivity;
import cn.tm.taskmall.activity.MyReleaseActivity;
import cn.tm.taskmall.activity.PCompanyResourceActivity;
import cn.tm.taskmall.activity.TopUpGuideActivity;
import cn.tm.taskmall.base.BasePage;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.HttpRequester;
import cn.tm.taskmall.util.KeyboardUtils;
import cn.tm.taskmall.util.LogUtils;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.util.ServiceUtils;
import cn.tm.taskmall.util.ToastUtils;
import cn.tm.taskmall.entity.ChatUsersInfo;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.services.InformationCollectionService;
import cn.tm.taskmall.services.NotificationService;
import cn.tm.taskmall.services.TimeoutService;
import cn.tm.taskmall.view.ActionSheet;
import cn.tm.taskmall.view.ActionSheet.MenuItemClickListener;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.SVProgressHUD;
import cn.tm.taskmall.view.SVProgressHUD.SVProgressHUDMaskType;
import cn.tm.taskmall.view.SuspensionView;

import com.dianyou.api.promotesdk.DYPromoteOpenApi;
import com.dianyou.api.promotesdk.OnGameCenterStartListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on createView running before setup, clearUserInfo or any binding, because every view
 * field is assigned only there.
 */
public class MyMenuHeader extends BasePage implements OnClickListener {

	private TextView integral;
	private TextView nickname;
	private CircleImageView avatar;
    private TextView totalRevenue;
	private TextView balance;
	private TextView recharge;
	private TextView cash;
	private TextView follow;
	private TextView participation;
	private TextView exchange;
	private TextView releaseButton;
	private TextView fund;
	private TextView achievement;
	private TextView setting;
	private TextView feedback;
	private TextView game;
	private TextView resources;
	private TextView auth;
	private TextView logout;
	/**
	 * Local copy of the application's current user; it is re-read from DataApplication in setup,
	 * parseUserInfo and each click, so it can go stale only between those points.
	 */
	private Users currentUser;
	
	/**
	 * Created on the first guide display and reused afterwards, so a later showGuide shows the
	 * same overlay again.
	 */
	private SuspensionView suspensionView;
	
	public MyMenuHeader(Activity activity) {
		super(activity);
	}

	/**
	 * Resets the header to the logged-out look; nulling currentUser makes the next avatar tap open
	 * the login screen instead of the photo menu.
	 */
	public void clearUserInfo() {
		avatar.setImageResource(R.drawable.head_portrait);
        nickname.setText("未登录");
        logout.setText("立即登录");
        integral.setText("");
        totalRevenue.setText("");
        balance.setText("");
        currentUser = null;
	}
	
	@Override
	public View createView() {
		// Only the views listed below are looked up; any other id in this layout is not wired by
		// this class.
		View view = View.inflate(activity, R.layout.my_menu_head_detail, null);

		avatar = (CircleImageView) view.findViewById(R.id.iv_nickImage);
		nickname = (TextView) view.findViewById(R.id.tv_nickname); //用户昵称
        totalRevenue = (TextView) view.findViewById(R.id.tv_total_revenue); //收入
        balance = (TextView) view.findViewById(R.id.tv_balance); //余额
        recharge = (TextView) view.findViewById(R.id.tv_recharge); //我要充值
        cash = (TextView) view.findViewById(R.id.tv_cash); //我要提现
        integral = (TextView) view.findViewById(R.id.tv_integral); //积分
        exchange = (TextView) view.findViewById(R.id.tv_exchange); //积分兑换

		releaseButton = (TextView) view.findViewById(R.id.btn_release); //我的发布
		fund = (TextView) view.findViewById(R.id.tv_fund); //资金记录
		setting = (TextView) view.findViewById(R.id.tv_setting); //个人设置
		logout = (TextView) view.findViewById(R.id.tv_out); //退出登录

		resources = (TextView) view.findViewById(R.id.btn_resources); //我的资源
		auth = (TextView) view.findViewById(R.id.tv_auth); //我的资质
		achievement = (TextView) view.findViewById(R.id.tv_achievement); //我的成就
		feedback = (TextView) view.findViewById(R.id.tv_feedback); //意见反馈
		game = (TextView) view.findViewById(R.id.tv_game); //游戏试玩
		// Only the row is hidden; the game entry still gets its click listener in setup.
		if(Constants.DISABLED) {
			view.findViewById(R.id.ll_game).setVisibility(View.GONE);
		}

		follow = (TextView) view.findViewById(R.id.btn_follow); //我的关注
		participation = (TextView) view.findViewById(R.id.btn_participation); //我的参与

		// The HUD is built once and kept across later createView calls, so setup and the feedback
		// entry can assume it is non-null.
		if (progressHud == null) {
			progressHud = new SVProgressHUD(activity);
		}

		return view;
	}

	/**
	 * Shows a full-screen guide image in a suspension overlay with a black mask; tapping the image
	 * dismisses the overlay.
	 */
	private void showGuide() {
		ImageView imageView = new ImageView(activity);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);

		// RGB_565 stores two bytes per pixel instead of four, halving the memory of the
		// full-screen bitmap; the purgeable flags let the system reclaim its pixels.
		Options opt = new Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// The stream is closed right after decoding because the bitmap no longer needs it; a close
		// failure is only logged.
		InputStream is = activity.getResources().openRawResource(R.drawable.my_guide_first);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bitmap);
		imageView.setImageDrawable(bd);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (suspensionView != null && suspensionView.isShowing()) {
					suspensionView.dismiss();
				}
			}
		});

		if (suspensionView == null) {
			suspensionView = new SuspensionView(activity, imageView, SuspensionView.AnimDirectionType.DEFAULT, 
					SVProgressHUDMaskType.Black);
		}
		
		suspensionView.show();
	}

	// Marks the guide shade as seen on the server, then reloads the user info
	private void updateShadeState() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("showShade", "NONE");
		// The server response is ignored, and the refresh runs even if the update failed, so the
		// HUD shown in setup is still dismissed by the later binding.
		postData("/users/updates", params, new ResultCallback() {
			@Override
			public void onResult(String result) {
				fetchUserInfo();
			}
		});
	}
	
	@Override
	public void setup() {
		// Clears the upload flag on every setup; showAvatarMenu sets it back to true only when the
		// user picks a photo source.
		PreferencesUtils.putBoolean(activity, "isUploadProtrait", false);
		KeyboardUtils.hideKeyboard(activity);

		// Guide display depends on the cached user, before any server refresh; a null user skips
		// the guide and goes to login below.
		currentUser = ((DataApplication)activity.getApplication()).getCurrentUser();
		if(currentUser!=null && "SHOW".equals(currentUser.showShade)) {
			showGuide();
		}

		// Entries disabled on tap in onClick are re-enabled here on the next setup; fund, setting
		// and logout are not in this list.
		participation.setClickable(true);
		releaseButton.setClickable(true);
		recharge.setClickable(true);
		cash.setClickable(true);
		exchange.setClickable(true);
		resources.setClickable(true);
		game.setClickable(true);

		avatar.setImageResource(R.drawable.head_portrait);

		participation.setOnClickListener(this);
		follow.setOnClickListener(this);
		releaseButton.setOnClickListener(this);
		recharge.setOnClickListener(this);
		cash.setOnClickListener(this);
		exchange.setOnClickListener(this);
		fund.setOnClickListener(this);
		setting.setOnClickListener(this);
		logout.setOnClickListener(this);
		resources.setOnClickListener(this);
		achievement.setOnClickListener(this);
		feedback.setOnClickListener(this);
		game.setOnClickListener(this);
		// Resets the label that clearUserInfo changes to the login prompt.
		logout.setText("退出登录");

		// With no cached user the login screen is started and no request is made, so the HUD is
		// never shown.
		if (currentUser == null) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else {
			// Binding the cached user first gives an immediate display; the HUD is shown after
			// this call, so the dismiss inside bindUserInfo cannot close it here.
			bindUserInfo(currentUser);
			progressHud.showWithStatus("加载中...");
			// When the guide is due, the shade state is cleared on the server before refreshing,
			// so the refreshed user should no longer carry SHOW and the HUD gets dismissed.
			if("SHOW".equals(currentUser.showShade)) {
				updateShadeState();
			} else {
				fetchUserInfo();
			}
		}

		// Checks the field at tap time, so a later clearUserInfo or failed refresh changes the
		// avatar's behaviour without re-registering the listener.
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (currentUser != null) {
					activity.setTheme(R.style.ActionSheetStyleIOS7);
					showAvatarMenu(new String[] { "拍照", "从相册选取" });
				} else {
					Intent intent = new Intent(activity, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * An empty response skips parsing and only dismisses the HUD, leaving the cached user on
	 * screen.
	 */
	private void fetchUserInfo() {
		loadData("/users", null, new ResultCallback() {
			@Override
			public void onResult(String result) {
				if (!TextUtils.isEmpty(result)) {
					parseUserInfo(result);
				} else {
					if (progressHud != null && progressHud.isShowing()) {
						progressHud.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Replaces the application's current user with the parsed response and redisplays it.
	 */
	protected void parseUserInfo(String result) {
		Users users = null;
		Gson gson = new Gson();
		try {
			// The title of the previously stored user is cleared before that object is replaced
			// below.
			currentUser = ((DataApplication) activity.getApplication()).getCurrentUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(currentUser != null) {
			currentUser.title = null;
		}
		// On malformed JSON the exception is only logged and users stays null; that null is still
		// stored in the application and passed to bindUserInfo.
		try {
			users = gson.fromJson(result, Users.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		((DataApplication) activity.getApplication()).setCurrentUser(users);

		bindUserInfo(users);
	}

	/**
	 * Fills the header from one user object; callers pass either the cached user from setup or a
	 * freshly parsed one.
	 */
	protected void bindUserInfo(Users users) {
		nickname.setText(users.nickname);
		integral.setText(users.point + "个");
        // Amounts are scaled by 0.01 before formatting, so a stored totalIncome of 12345 is shown
        // as 123.45 after the currency sign.
        totalRevenue.setText("￥" + DecimalMath.format2(DecimalMath.multiply2(users.totalIncome, 0.01)));
		balance.setText("￥" + DecimalMath.format2(DecimalMath.multiply2(users.remainingMoney, 0.01)));
		// With a portrait URL the image loads asynchronously and falls back to the default
		// drawable on failure; without one the default is set directly.
		if (users.portrait != null) {
			BitmapUtils bitmapUtils = new BitmapUtils(
					activity);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
			bitmapUtils.display(avatar, users.portrait);
		} else {
			avatar.setImageResource(R.drawable.head_portrait);
		}

		if ("SUCCESS".equals(users.authStatus)) {
			auth.setText("已认证");
		} else {
			auth.setText("未认证");
		}
		
		// The HUD stays up while showShade is still SHOW, since a shade update and another fetch
		// are expected to follow.
		if(!"SHOW".equals(users.showShade)) {
			if (progressHud != null && progressHud.isShowing()) {
				progressHud.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {
		DataApplication app = (DataApplication) activity.getApplication();
		// Reads the user from the application on every tap rather than trusting the field, so a
		// session cleared elsewhere sends the user to login and skips the switch.
		currentUser = app.getCurrentUser();
		if (currentUser == null) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return;
		}

		Intent intent;
		switch (v.getId()) {
		case R.id.btn_release:
			// Disabling the entry until the next setup stops a quick second tap from starting
			// the same screen twice.
			releaseButton.setClickable(false);
			app.setSdkLoaded(true);
			intent = new Intent(activity, MyReleaseActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.tv_recharge:
			recharge.setClickable(false);
			activity.startActivity(new Intent(activity, TopUpGuideActivity.class));
			break;
		case R.id.tv_cash:
			cash.setClickable(false);
			intent = new Intent(activity, CashActivity.class);
			// The cash screen receives the account data as extras; a non-empty changeAlipayAccount
			// takes precedence over alipayAccount.
			intent.putExtra("wechatAccount", currentUser.wechatAccount);
			if(!TextUtils.isEmpty(currentUser.changeAlipayAccount)) {
				intent.putExtra("alipayAccount", currentUser.changeAlipayAccount);
			} else {
				intent.putExtra("alipayAccount", currentUser.alipayAccount);
			}            
			intent.putExtra("realname", currentUser.alipayRealname);
			activity.startActivity(intent);
			break;
		case R.id.btn_participation:
			participation.setClickable(false);
			app.setSdkLoaded(true);
			intent = new Intent(activity, MyParticipationActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.btn_follow:
			intent = new Intent(activity, MyFollowActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.btn_resources:
			resources.setClickable(false);
			// Only a user whose authStatus is SUCCESS and whose publishResource is YES reaches the
			// resource screen; everyone else is sent to the approval screen.
			if ("SUCCESS".equals(currentUser.authStatus) && "YES".equals(currentUser.publishResource)) {
				intent = new Intent(activity, PCompanyResourceActivity.class);
			} else {
				intent = new Intent(activity, ApproveActivity.class);
			}
			activity.startActivity(intent);
			break;
		case R.id.tv_exchange:
			exchange.setClickable(false);
			intent = new Intent(activity, IntegralShopActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.tv_fund:
			fund.setClickable(false);
			intent = new Intent(activity, FundRecordActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.tv_achievement:
			intent = new Intent(activity, AchievementActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.tv_setting:
			setting.setClickable(false);
			// Switches to the tab at index 1 through the base page instead of starting a new
			// activity.
			loadTab(1);
			break;
		case R.id.tv_feedback:
			// The HUD covers the lookup and is dismissed in the callback whether or not a chat
			// screen opens.
			progressHud.showWithStatus("请稍候...");
			loadNotifications("00000000000000000000000000000000", new BasePage.ResultCallback() {
				@Override
				public void onResult(String result) {
					ChatUsersInfo chatInfo = null;
					if (!TextUtils.isEmpty(result)) {
						Gson gson = new Gson();
						try {
							chatInfo = gson.fromJson(result, ChatUsersInfo.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						// A non-null adminId marks the conversation as an admin chat and sets the
						// fixed display name before it is passed on.
						if (chatInfo.adminId != null) {
							chatInfo.type = "ADMIN";
							chatInfo.toNickname = "管理员";
						}
						// The same uid that was queried is passed to ChatActivity together with
						// the parsed info as a serializable extra.
						Intent intent = new Intent(activity, ChatActivity.class);
						intent.putExtra("uid", "00000000000000000000000000000000");
						Bundle bundle = new Bundle();
						bundle.putSerializable("chatInfo", chatInfo);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					}
					progressHud.dismiss();
				}
			});
			break;
		case R.id.tv_game:
			game.setClickable(false);
			startGameCenter();
			break;
		case R.id.tv_out:
			logout.setClickable(false);
			logout();
			break;
		}
	}

	/**
	 * Checks device support first and SDK initialisation second; each failed check shows a toast
	 * and returns without starting anything.
	 */
	public void startGameCenter() {
		if (!DYPromoteOpenApi.get().isSupport()) {
			ToastUtils.showMessage(activity, "当前设备不支持");
			return;
		}
		if (!DYPromoteOpenApi.get().checkSDKLoaded(activity)) {
			ToastUtils.showMessage(activity, "初始化未完成");
			return;
		}
		// Both outcomes are only logged; the game entry stays disabled until the next setup either
		// way.
		DYPromoteOpenApi.get().startDianyouCenter(activity, new OnGameCenterStartListener() {

			@Override
			public void onSuccess() {
				LogUtils.logInfo("点游", "点游启动");
			}

			@Override
			public void onFail(int errorCode, String errorMsg) {
				LogUtils.logInfo("点游", "errorCode>>" + errorCode + ",errorMsg" + errorMsg);
			}
		});
	}
	
	/**
	 * Position 0 launches the camera and position 1 the single-image picker; both set the upload
	 * flag before leaving so the result can be recognised later.
	 */
	protected void showAvatarMenu(final String[] items) {
		final ActionSheet menu = new ActionSheet(activity);
		menu.addItems(items);
		menu.setItemClickListener(new MenuItemClickListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0:
					PreferencesUtils.putBoolean(activity, "isUploadProtrait", true);
					LogUtils.logDebug(items[0]);
					launchCamera();
					break;
				case 1:
					LogUtils.logDebug(items[1]);
					PreferencesUtils.putBoolean(activity, "isUploadProtrait", true);
					// The picker is limited to one image with its own camera tile hidden, and its
					// result comes back to the hosting activity under request code 8.
					MultiImageSelector.create()
					        .single()
					        .showCamera(false)
					        .start(activity, 8);
					break;
				}
			}
		});
		menu.setCancelableOnTouchMenuOutside(true);
		menu.showMenu();
	}
	
	/**
	 * Any existing temp file is deleted first, so a file found after capture comes from this shot.
	 */
	private void launchCamera() {
		File tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
		if (tempFile.exists()) {
			tempFile.delete();
		}
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Without mounted external storage no output URI is given, and the camera app returns its
	    // result in the intent data instead of writing the file.
	    if (isSdCardMounted()) {
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
	    }
	    // The result arrives in the hosting activity's onActivityResult under request code 7.
	    activity.startActivityForResult(intent, 7);
	}

	private boolean isSdCardMounted() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Requires the host to be a MainActivity, since the token comes from its getToken.
	 */
	private void logout() {
		MainActivity masterActy = (MainActivity) activity;
		String token = masterActy.getToken();

		HttpRequester client = new HttpRequester();
		
		client.postRequest(masterActy, "/individuals/logouts", null, token, new HttpRequester.ResultCallback() {
			@Override
			public void onBackListener(String result, int statusCode) {
				// Only 204 counts as success: running services are stopped, stored credentials
				// cleared, the login screen started and the application's user and patch flag
				// reset.
				if (statusCode == 204) {
					if (ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.NotificationService")) {
						LogUtils.logInfo("关闭NotificationService服务");
						activity.stopService(new Intent(activity, NotificationService.class));
					} 
					if(ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.InformationCollectionService")) {
						activity.stopService(new Intent(activity, InformationCollectionService.class));
						LogUtils.logInfo("关闭InformationCollectionService服务");
					} 
					if(ServiceUtils.isServiceRunning(activity, "cn.tm.taskmall.services.TimeoutService")) {
						activity.stopService(new Intent(activity, TimeoutService.class));
						LogUtils.logInfo("关闭TimeoutService服务");
					}
					
					// The UID, username, password and token preferences are overwritten with empty
					// strings rather than removed.
					PreferencesUtils.putString(activity, "UID", "");
					PreferencesUtils.putString(activity, "username", "");
					PreferencesUtils.putString(activity, "pwd", "");
					PreferencesUtils.putString(activity, "token", "");
					activity.startActivity(new Intent(activity, LoginActivity.class));
					((DataApplication) activity.getApplication()).setCurrentUser(null);
					((DataApplication) activity.getApplication()).setPatchLoaded(false);

				} else if (statusCode == 403) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						int code = json.getInt("code");
						// Only a 403 body with code 3 shows its msg text; code 2 and other codes
						// fall through with no message, and an unparsable body shows the generic
						// error.
						if (code == 2) {

						} else if (code == 3) {
							String msg = json.getString("msg");
							ToastUtils.showMessage(activity, msg);
							// This early return skips the re-enable below, so the logout entry
							// stays disabled after this response.
							return;
						}
					} catch (JSONException e) {
						ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
					}
				} else if (statusCode == 500) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_error));
				} else if (statusCode == 0) {
					ToastUtils.showMessage(activity, activity.getResources().getString(R.string.dialog_net_tip));
				}
				// Every other outcome, including success, makes the logout entry tappable again.
				logout.setClickable(true);
			}
		});
	}
}
