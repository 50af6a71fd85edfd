/*
 * Robolectric tests of the My tab and settings: account figures, profile edits, invite code copy
 * and QR image, real name and Alipay account change, WeChat binding without WeChat, avatar capture
 * and crop, password change and logout. Each test gets a freshly registered user and an emptied
 * activity stack, then drives the app's own pages. Results are checked by reading the user back
 * from /users with the token the app currently holds.
 */
package cn.tm.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.ChangeAlipayAccountActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.PreferencesUtils;
import cn.tm.taskmall.view.QrImgDialog;

import static cn.tm.Screens.tapDialog;
import static cn.tm.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * The phone and token of the user created before each test; the token comes from
	 * TestData.newUser.
	 */
	private String phone, token;

	@Before
	public void user() throws Exception {
		Launcher.startBackend();
		ActivityStack.getInstance().activities.clear();// 像新启动的进程：前一个测试的页面不在栈里
		phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
	}

	private JsonObject me() throws Exception {
		// Reads the user with the token the app now holds in preferences, falling back to the
		// registration token when none is stored.
		return TestData.json(TestData.call("GET", "/users", null, PreferencesUtils.getString(Launcher.top(), "token", token)));
	}

	/** 登录进主页，点“我的”，再点“设置” */
	private Activity openSettings() throws Exception {
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		main.findViewById(R.id.tv_setting).performClick();
		Launcher.settle();
		return main;
	}

	/**
	 * Unlike Screens.all, this matches by id and also walks into list rows, adding every match to
	 * out.
	 */
	private static List<View> all(View v, int id, List<View> out) {
		if (v.getId() == id)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), id, out);
		return out;
	}

	private static Activity menuItem(Activity main, int position) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.lv_list);
		// The position is passed as both position and id, with no header offset.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return Launcher.settle();
	}

	@Test
	public void myTabShowsAccountFigures() throws Exception {
		// 25050 cents must show as ￥250.50.
		TestData.fund(token, 25050);
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		assertEquals("￥250.50", ((TextView) main.findViewById(R.id.tv_balance)).getText().toString());
		assertEquals("￥0.00", ((TextView) main.findViewById(R.id.tv_total_revenue)).getText().toString());
		assertEquals("0个", ((TextView) main.findViewById(R.id.tv_integral)).getText().toString());
		assertEquals("未认证", ((TextView) main.findViewById(R.id.tv_auth)).getText().toString());
	}

	@Test
	public void editProfileAndPayoutNames() throws Exception {
		Activity main = openSettings();
		type(main, R.id.et_nikename, "小猫");
		type(main, R.id.et_mail, "cat@example.com");
		type(main, R.id.et_wxchataccount, "wx_cat");
		type(main, R.id.et_wxName, "张三");
		type(main, R.id.et_alipayaccount, "cat@alipay.example");
		type(main, R.id.et_alipayName, "张三");
		main.findViewById(R.id.tv_sex).performClick();
		// Sex is chosen by tapping the text 女 in the dialog, and the backend then reports FEMALE.
		tapDialog("女");
		main.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		assertEquals("个人设置已保存", ShadowToast.getTextOfLatestToast());
		JsonObject me = me();
		assertEquals("小猫", me.get("nickname").getAsString());
		assertEquals("cat@example.com", me.get("email").getAsString());
		assertEquals("FEMALE", me.get("sex").getAsString());
		assertEquals("wx_cat", me.get("wechatAccount").getAsString());
		assertEquals("张三", me.get("alipayRealname").getAsString());
		assertEquals("cat@alipay.example", me.get("alipayAccount").getAsString());
	}

	@Test
	public void profileFormRejectsBadEmailAndEmptyNickname() throws Exception {
		Activity main = openSettings();
		type(main, R.id.et_mail, "not-a-mail");
		main.findViewById(R.id.btn_update).performClick();
		// There is no settle here: the email check toasts before any request.
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		type(main, R.id.et_mail, "");
		type(main, R.id.et_nikename, "");
		main.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		// Neither failed save changed the default nickname, 用户 plus the phone's last four digits;
		// for example, 13900001234 gives 用户1234.
		assertEquals("用户" + phone.substring(7), me().get("nickname").getAsString());
	}

	@Test
	public void inviteCodeCopiedAndQrShown() throws Exception {
		Activity main = openSettings();
		String code = me().get("myInviteCode").getAsString();
		main.findViewById(R.id.btn_copy).performClick();
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Activity.CLIPBOARD_SERVICE);
		// The copy must put exactly the backend's invite code into the clipboard.
		assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
		main.findViewById(R.id.btn_qrcode).performClick();
		Activity dialogActivity = Launcher.settle();
		assertEquals(DialogActivity.class, dialogActivity.getClass());
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr instanceof QrImgDialog);
		assertNotNull(((ImageView) qr.findViewById(R.id.iv_nikeimage)).getDrawable());
		// 图上的邀请码整行画在图里，不被右边缘截掉
		java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.net.URL(
				TestData.json(TestData.call("GET", "/users/qrurls", null, token)).get("qrUrl").getAsString()));
		// right ends as the largest x holding any pure white pixel, since columns are scanned in
		// increasing order and alpha is masked off.
		int right = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				right = (img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? x : right;
		// At least five columns must remain right of that pixel; for example, a width of 300 needs
		// right below 295.
		assertTrue("text reaches x=" + right, right < img.getWidth() - 5);
	}

	@Test
	public void realNameSubmittedShowsTheRewardNote() throws Exception {
		Activity main = openSettings();
		type(main, R.id.et_alipayName, "张三");
		main.findViewById(R.id.btn_alipayname).performClick();
		assertEquals(DialogActivity.class, Launcher.settle().getClass());
		assertTrue(cn.tm.Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("在您提现后将完成实名认证，并获得实名奖励。"));
		// The real name is saved together with showing the dialog.
		assertEquals("张三", me().get("alipayRealname").getAsString());
	}

	@Test
	public void alipayAccountChangeRequested() throws Exception {
		// An Alipay account already set through the API makes settings offer the change button.
		TestData.call("PUT", "/users/updates", TestData.form("alipayAccount", "old@alipay.example", "alipayRealname", "张三"), token);
		Activity main = openSettings();
		TextView change = (TextView) main.findViewById(R.id.btn_change);
		assertEquals("申请更换", change.getText().toString());
		change.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Activity page = Launcher.settle();
		assertEquals(ChangeAlipayAccountActivity.class, page.getClass());
		type(page, R.id.et_alipayaccount, "new@alipay.example");
		page.findViewById(R.id.btn_enter).performClick();
		Launcher.settle();
		assertEquals("new@alipay.example", me().get("changeAlipayAccount").getAsString());
		// After the request is stored as changeAlipayAccount, the page's enter button reads 返回.
		assertEquals("返回", ((TextView) page.findViewById(R.id.btn_enter)).getText().toString());
	}

	@Test
	public void wechatBindingWithoutWechatInstalled() throws Exception {
		Activity main = openSettings();
		main.findViewById(R.id.btn_bind).performClick();
		Launcher.settle();
		assertEquals("未检测到微信", ShadowToast.getTextOfLatestToast());
		// No openid is stored when binding fails.
		assertNull(me().get("openid"));
		// “请稍候...”随之关掉，页面还能用
		Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(cn.tm.Screens.texts(hud.getWindow().getDecorView()).contains("请稍候..."));
		assertTrue(!hud.isShowing());
	}

	@Test
	public void avatarFromCameraIsCroppedAndUploaded() throws Exception {
		// Mounted external storage lets the camera option proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);// 装有存储卡的设备
		Activity main = TestData.startLoggedIn(phone, "abc123");
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		// Clicks every view with the avatar id, including ones inside list rows, found by the
		// helper above.
		for (View avatar : all(main.getWindow().getDecorView(), R.id.iv_nickImage, new ArrayList<View>()))
			avatar.performClick();
		tapDialog("拍照");
		// A 250x250 PNG is written to temp_photo.png in external storage before the camera result
		// is delivered.
		File photo = new File(Environment.getExternalStorageDirectory(), "temp_photo.png");
		Bitmap shot = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera result comes back as RESULT_OK with no data intent.
		shadowOf(main).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
		Launcher.settle();
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		// Skips earlier started activities until the crop intent. The crop result then returns the
		// bitmap as the "data" extra.
		while (!"com.android.camera.action.CROP".equals(crop.getAction()))
			crop = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		Launcher.settle();
		assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
		String portrait = me().get("portrait").getAsString();
		// The object key is the URL path without its leading slash: the text after the first slash
		// that follows the host.
		String key = portrait.substring(portrait.indexOf('/', portrait.indexOf("//") + 2) + 1);
		assertTrue(key.startsWith("portrait/"));
		// The uploaded portrait must be stored on the backend under that key.
		assertNotNull(Launcher.backend.storedObject(key));
	}

	@Test
	public void changePasswordFromLeftMenuThenLoginAgain() throws Exception {
		Activity main = TestData.startLoggedIn(phone, "abc123");
		// Left menu position 4 opens the password form in the main page.
		menuItem(main, 4);
		type(main, R.id.et_rawpwd, "abc123");
		type(main, R.id.et_newpwd, "xyz789");
		type(main, R.id.et_repwd, "xyz789");
		main.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修改密码成功", shadowOf(done).getMessage().toString());
		// Accepting the success dialog leads to the login page, where only the new password is
		// then tried.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = Launcher.settle();
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals(MainActivity.class, LoginTest.submit(login, phone, "xyz789").getClass());
	}

	@Test
	public void changePasswordRejectsWrongOldOne() throws Exception {
		Activity main = TestData.startLoggedIn(phone, "abc123");
		menuItem(main, 4);
		type(main, R.id.et_rawpwd, "nope000");
		type(main, R.id.et_newpwd, "xyz789");
		// A mismatched repeat is rejected locally with no request. The wrong old password is
		// reported only after settling.
		type(main, R.id.et_repwd, "xyz788");
		main.findViewById(R.id.btn_update).performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(main, R.id.et_repwd, "xyz789");
		main.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong old password keeps the user on the main page.
		assertEquals(MainActivity.class, Launcher.top().getClass());
	}

	@Test
	public void logoutFromLeftMenuAndFromMyTab() throws Exception {
		Activity main = TestData.startLoggedIn(phone, "abc123");
		String first = PreferencesUtils.getString(main, "token", null);
		Activity login = menuItem(main, 8);
		assertEquals(LoginActivity.class, login.getClass());
		assertNull(((DataApplication) main.getApplication()).getCurrentUser());
		// Logout clears the stored password to an empty string, and the backend then rejects the
		// first token.
		assertEquals("", PreferencesUtils.getString(main, "pwd", null));
		assertRejected(first);
		main = LoginTest.submit(login, phone, "abc123");
		String second = PreferencesUtils.getString(main, "token", null);
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		// The second logout route is tv_out on the My tab.
		main.findViewById(R.id.tv_out).performClick();
		assertEquals(LoginActivity.class, Launcher.settle().getClass());
		assertNull(((DataApplication) main.getApplication()).getCurrentUser());
		assertRejected(second);
	}

	private static void assertRejected(String token) throws Exception {
		try {
			TestData.call("GET", "/users", null, token);
			throw new AssertionError("token still valid");
		} catch (IllegalStateException expected) {
			// Logged-out tokens answer 403, unlike the 404 that Screens.assertGone expects for
			// removed paths.
			assertTrue(expected.getMessage().contains("403"));
		}
	}
}
