/*
 * Tests the top-up flow from the amount guide to the payment page for Alipay and WeChat. topUp()
 * makes a new user, enters an amount on the guide, clicks submit only when the button is enabled,
 * and returns whatever screen settles on top: the pay page, or the guide itself when the amount is
 * refused. PayTask.answerPaidForTest decides whether an Alipay payment reports success, and
 * unpaid() resets it to false after each test so one test's setting cannot leak into the next.
 * dialogText() and texts() are shared with the other test classes for reading dialog contents.
 */
package cn.tm.money;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.TopUpActivity;
import cn.tm.taskmall.activity.TopUpGuideActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
	private String token;

	@After
	public void unpaid() {
		PayTask.answerPaidForTest(false);
	}

	/** 登录并从“我的”页进入充值，输入金额进入支付页 */
	private Activity topUp(String money) throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		Activity main = TestData.startLoggedIn(phone, "abc123");
		((RadioButton) main.findViewById(R.id.rb_my)).performClick();
		Launcher.settle();
		main.findViewById(R.id.tv_recharge).performClick();
		Activity guide = Launcher.settle();
		assertEquals(TopUpGuideActivity.class, guide.getClass());
		((EditText) guide.findViewById(R.id.et_money)).setText(money);
		// A disabled button means the amount was refused; skipping the click leaves the guide on
		// top for the caller to inspect.
		if (guide.findViewById(R.id.btn_request).isEnabled()) {
			guide.findViewById(R.id.btn_request).performClick();
		}
		return Launcher.settle();
	}

	private long balance() throws Exception {
		return TestData.json(TestData.call("GET", "/users", null, token)).get("remainingMoney").getAsLong();
	}

	@Test
	public void alipayTopUpCreditsBalanceOnlyWhenPaid() throws Exception {
		Activity pay = topUp("25");
		assertEquals(TopUpActivity.class, pay.getClass());
		assertEquals("25.00元", ((TextView) pay.findViewById(R.id.tv_money)).getText().toString());
		pay.findViewById(R.id.ll_alipay).performClick();
		pay.findViewById(R.id.btn_request).performClick();
		Launcher.settle();
		// While the payment reports unpaid, the page toasts a failure and nothing is credited.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, balance());

		PayTask.answerPaidForTest(true);
		pay.findViewById(R.id.btn_request).performClick();
		Launcher.settle();
		assertTrue(dialogText().contains("支付成功"));
		// 25 yuan credits 2500 cents once the payment reports success.
		assertEquals(2500, balance());
		pay.findViewById(R.id.btn_menu).performClick();
		Activity back = Launcher.settle();
		assertEquals(MainActivity.class, back.getClass());
		// Back on MainActivity, the application's cached current user also holds 2500, compared as
		// a double with a small tolerance.
		assertEquals(2500.0, ((cn.tm.taskmall.activity.DataApplication) back.getApplication()).getCurrentUser().remainingMoney, 0.001);
	}

	@Test
	public void weChatNotInstalledAndAmountRules() throws Exception {
		Activity guide = topUp("0");
		assertEquals(TopUpGuideActivity.class, guide.getClass());
		// "0" and "1.5" both leave the request button disabled, while "3" enables it.
		assertFalse(guide.findViewById(R.id.btn_request).isEnabled());
		((EditText) guide.findViewById(R.id.et_money)).setText("1.5");
		assertFalse(guide.findViewById(R.id.btn_request).isEnabled());
		((EditText) guide.findViewById(R.id.et_money)).setText("3");
		guide.findViewById(R.id.btn_request).performClick();
		Activity pay = Launcher.settle();
		pay.findViewById(R.id.ll_wxpay).performClick();
		pay.findViewById(R.id.btn_request).performClick();
		Launcher.settle();
		// Choosing WeChat shows a not-detected toast, leaves the button enabled for another try,
		// and credits nothing.
		assertEquals("未检测到微信", ShadowToast.getTextOfLatestToast());
		assertTrue(pay.findViewById(R.id.btn_request).isEnabled());
		assertEquals(0, balance());
	}

	static String dialogText() {
		// Reads the latest dialog from ShadowAlertDialog and puts each text of its decor view on
		// its own line.
		Dialog d = ShadowAlertDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder();
		for (String s : texts(d.getWindow().getDecorView())) {
			sb.append(s).append('\n');
		}
		return sb.toString();
	}

	static java.util.List<String> texts(android.view.View v) {
		java.util.List<String> out = new java.util.ArrayList<>();
		collect(v, out);
		return out;
	}

	/**
	 * Depth-first in layout order: a view's own text is added before its children's. EditText and
	 * Button extend TextView, so their texts are collected too.
	 */
	private static void collect(android.view.View v, java.util.List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
