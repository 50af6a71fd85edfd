/*
 * Robolectric tests of logging in: from the My tab, with wrong or empty input, and silent re-login
 * when the backend no longer accepts the stored token. Users are registered directly through
 * TestData, while the login itself goes through the real login page. openLoginFromMyTab and submit
 * are reused by ProfileTest.
 */
package cn.tm.account;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void startBackend() {
		Launcher.startBackend();
	}

	/** 看过引导、没有账号：进主页后点“我的”，打开登录页 */
	static Activity openLoginFromMyTab() throws Exception {
		Launcher.startBackend();
		// With the guide marked as seen and no stored account, launch opens the main page, and the
		// My tab then sends the user to the login page.
		PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "is_user_guide_showed", true);
		Activity main = Launcher.launch();
		assertEquals(MainActivity.class, main.getClass());
		main.findViewById(R.id.rb_my).performClick();
		Activity login = Launcher.settle();
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	/**
	 * Fills the phone and password fields, presses login and returns whatever page is on top after
	 * settling.
	 */
	static Activity submit(Activity login, String phone, String pwd) throws Exception {
		((EditText) login.findViewById(R.id.et_name)).setText(phone);
		((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return Launcher.settle();
	}

	@Test
	public void loginStoresSessionAndReturnsToMain() throws Exception {
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity top = submit(openLoginFromMyTab(), phone, "abc123");
		assertEquals(MainActivity.class, top.getClass());
		DataApplication app = (DataApplication) top.getApplication();
		// The session must be kept: current user, MD5 password and user id in preferences. The
		// stored token must also pass GET /users, or call throws.
		assertEquals(phone, app.getCurrentUser().username);
		assertEquals(Md5Utils.md5("abc123"), PreferencesUtils.getString(top, "pwd", null));
		assertEquals(app.getCurrentUser().id, PreferencesUtils.getString(top, "UID", null));
		TestData.call("GET", "/users", null, PreferencesUtils.getString(top, "token", null));
	}

	@Test
	public void wrongPasswordAndEmptyFieldStayOnLogin() throws Exception {
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity login = openLoginFromMyTab();
		// An empty password is rejected on the same login page object, and the toast shows why.
		assertEquals(LoginActivity.class, submit(login, phone, "").getClass());
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, submit(login, phone, "wrong99").getClass());
		assertEquals("手机号或者密码错误", ShadowToast.getTextOfLatestToast());
		// After a failed login no current user is set, and the button is enabled again for another
		// try.
		assertNull(((DataApplication) login.getApplication()).getCurrentUser());
		assertEquals(true, login.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void unknownTokenLogsInSilentlyAndRetries() throws Exception {
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity main = TestData.startLoggedIn(phone, "abc123");
		String old = PreferencesUtils.getString(main, "token", null);
		// 1234 cents is funded under the old token, so the balance shown later proves which
		// account was loaded.
		TestData.fund(old, 1234);
		// Logging the token out on the backend makes it unknown while the app still holds it.
		TestData.call("POST", "/individuals/logouts", "", old);
		main.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		// Opening the My tab uses the rejected token. The app logs in again with the stored
		// password, gets a new token and retries, so the balance reads ￥12.34.
		assertNotEquals(old, PreferencesUtils.getString(main, "token", null));
		assertEquals("￥12.34", ((TextView) main.findViewById(R.id.tv_balance)).getText().toString());
	}
}
