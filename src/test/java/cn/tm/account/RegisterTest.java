/*
 * Drives the register and password-recovery screens end to end against the test backend under
 * Robolectric. Each test reaches the login screen through the My tab and requests an SMS code
 * behind a captcha. The captcha and SMS answers are read back from Launcher.backend, so the UI
 * path runs with valid input, and the failure tests derive values that cannot match. The helpers
 * click a view and return whatever activity is on top after Launcher.settle(), so a test follows
 * navigation by checking the class of the returned activity.
 */
package cn.tm.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.FindPwdActivity;
import cn.tm.taskmall.activity.InnerHTMLActivity;
import cn.tm.taskmall.activity.LoginActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.RegisterActivity;
import cn.tm.taskmall.activity.SetPasswrodActivity;
import cn.tm.taskmall.util.PreferencesUtils;

import static cn.tm.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Before
	public void startBackend() {
		// Runs before every test so Launcher.backend is up for requestSms and for the TestData
		// calls.
		Launcher.startBackend();
	}

	/**
	 * Returns the top activity once the click has settled. When the click does not navigate, this
	 * is the same activity, which is how tests assert that the user stayed put.
	 */
	private static Activity click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return Launcher.settle();
	}

	/** 读图上的图形码，填手机号并获取短信验证码 */
	private static void requestSms(Activity a, String phone) throws Exception {
		type(a, R.id.et_name, phone);
		// The captcha id is the one the screen saved in preferences when it loaded the image, so
		// the backend returns the answer for exactly that image.
		type(a, R.id.et_yzm, Launcher.backend.lastCaptcha(PreferencesUtils.getString(a, "captchaId", null)));
		click(a, R.id.btn_getsmsyzm);
	}

	/**
	 * The class check comes first so a failed earlier step shows up here instead of as a missing
	 * view. Both password fields get the same value before submitting.
	 */
	private static Activity setPassword(Activity set, String pwd) throws Exception {
		assertEquals(SetPasswrodActivity.class, set.getClass());
		type(set, R.id.et_password, pwd);
		type(set, R.id.et_repassword, pwd);
		return click(set, R.id.btn_register);
	}

	@Test
	public void registerWithInviteCodeThenLogsInAutomatically() throws Exception {
		String inviterPhone = TestData.newPhone();
		// newUser returns the inviter's token, which GET /users uses to fetch the inviter's own
		// invite code and id.
		JsonObject inviter = TestData.json(TestData.call("GET", "/users", null, TestData.newUser(inviterPhone, "abc123")));
		Activity reg = click(LoginTest.openLoginFromMyTab(), R.id.btn_register);
		assertEquals(RegisterActivity.class, reg.getClass());
		String phone = TestData.newPhone();
		requestSms(reg, phone);
		// A successful request hides the captcha row and disables the get-code button.
		assertEquals(View.GONE, reg.findViewById(R.id.ll_captcha).getVisibility());
		assertFalse(reg.findViewById(R.id.btn_getsmsyzm).isEnabled());
		type(reg, R.id.et_smsyzm, Launcher.backend.lastSmsCode(phone));
		type(reg, R.id.et_inviteCode, inviter.get("myInviteCode").getAsString());
		// Register stays disabled until the agreement is accepted, even with every field filled.
		assertFalse(reg.findViewById(R.id.btn_register).isEnabled());
		Activity agreement = click(reg, R.id.tv_xieyi);
		assertEquals(InnerHTMLActivity.class, agreement.getClass());
		((CheckBox) agreement.findViewById(R.id.cb_accept)).setChecked(true);
		// Cancelling the agreement screen returns to the same register activity, and the tick set
		// there is carried into that activity's own checkbox.
		assertEquals(reg, click(agreement, R.id.btn_cancel));
		assertTrue(((CheckBox) reg.findViewById(R.id.cb_accept)).isChecked());
		Activity main = setPassword(click(reg, R.id.btn_register), "pass1234");
		assertEquals(MainActivity.class, main.getClass());
		assertEquals(phone, ((DataApplication) main.getApplication()).getCurrentUser().username);
		JsonObject me = TestData.json(TestData.call("GET", "/users", null, PreferencesUtils.getString(main, "token", null)));
		// The new account, fetched with the token saved at auto-login, records the inviter's id.
		assertEquals(inviter.get("id").getAsString(), me.get("invitedBy").getAsString());
	}

	@Test
	public void registerRejectsKnownPhoneAndWrongSmsCode() throws Exception {
		String taken = TestData.newPhone();
		TestData.newUser(taken, "abc123");
		Activity reg = click(LoginTest.openLoginFromMyTab(), R.id.btn_register);
		requestSms(reg, taken);
		// An already registered phone is refused at SMS time. The button is enabled again so
		// another number can be tried on the same screen.
		assertEquals("手机号码已被注册", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.findViewById(R.id.btn_getsmsyzm).isEnabled());
		String phone = TestData.newPhone();
		requestSms(reg, phone);
		// Picks whichever of the two six-digit codes differs from the one really sent, so the code
		// entered is always wrong.
		type(reg, R.id.et_smsyzm, "000000".equals(Launcher.backend.lastSmsCode(phone)) ? "111111" : "000000");
		((CheckBox) reg.findViewById(R.id.cb_accept)).performClick();
		// A wrong code keeps the user on the register screen.
		assertEquals(reg, click(reg, R.id.btn_register));
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recoverPasswordThenLoginWithNewOne() throws Exception {
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity find = click(LoginTest.openLoginFromMyTab(), R.id.btn_find);
		assertEquals(FindPwdActivity.class, find.getClass());
		requestSms(find, phone);
		type(find, R.id.et_smsyzm, Launcher.backend.lastSmsCode(phone));
		Activity set = click(find, R.id.btn_find);
		assertEquals(SetPasswrodActivity.class, setPassword(set, "newpw99").getClass());
		// Saving the new password shows a confirmation dialog, and its positive button leads to
		// the login screen.
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(done);
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = Launcher.settle();
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals(MainActivity.class, LoginTest.submit(login, phone, "newpw99").getClass());
	}

	@Test
	public void recoverPasswordWrongCaptchaKeepsTheCaptchaForAnotherTry() throws Exception {
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity find = click(LoginTest.openLoginFromMyTab(), R.id.btn_find);
		type(find, R.id.et_name, phone);
		// Any text other than the real captcha answer makes the SMS request fail and leaves the
		// captcha row showing.
		type(find, R.id.et_yzm, "wrong!");
		click(find, R.id.btn_getsmsyzm);
		assertEquals(View.VISIBLE, find.findViewById(R.id.ll_captcha).getVisibility());
		assertTrue(find.findViewById(R.id.btn_getsmsyzm).isEnabled());
		// A retry on the same screen then succeeds with the answer for the captcha id now stored.
		requestSms(find, phone);
		assertEquals(View.GONE, find.findViewById(R.id.ll_captcha).getVisibility());
		assertFalse(find.findViewById(R.id.btn_getsmsyzm).isEnabled());
	}
}
