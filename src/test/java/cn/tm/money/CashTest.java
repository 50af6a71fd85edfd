/*
 * Drives the cash-withdrawal screen, its progress page and the fund-record list through the real
 * UI against the backend that Launcher starts, then checks both the on-screen amounts and the
 * balance the backend reports. Each test builds a fresh user with my(), which funds the account in
 * cents and can register an Alipay withdrawal beforehand, and then moves between screens with
 * open(). The screens show yuan while balance() returns cents, so ￥10.00 on screen matches 1000
 * from the backend. my() sets the token field that balance() reads, so my() must run first in
 * every test.
 */
package cn.tm.money;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.CashActivity;
import cn.tm.taskmall.activity.CashProgressActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.FundRecordActivity;
import cn.tm.taskmall.activity.SettingAlipayActivity;
import cn.tm.taskmall.activity.SettingWxActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CashTest {
	/**
	 * Token of the user made by the latest my() call; balance() queries the backend as this user.
	 */
	private String token;

	/** 充值 cents 后登录，进入“我的”页；alipay 不为空时先在替身上设好支付宝账号并提现 withdraw 分 */
	private Activity my(int cents, String alipay, int withdraw) throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		TestData.fund(token, cents);
		if (alipay != null) {
			TestData.call("PUT", "/users/updates", TestData.form("alipayAccount", alipay, "alipayRealname", "张三"), token);
			TestData.call("POST", "/accounts/withdrawals", TestData.form("money", String.valueOf(withdraw), "type", "ALIPAY"), token);
		}
		Activity main = TestData.startLoggedIn(phone, "abc123");
		((RadioButton) main.findViewById(R.id.rb_my)).performClick();
		Launcher.settle();
		return main;
	}

	/**
	 * Returns whatever Launcher.settle gives back after the click: the newly opened screen, or the
	 * same activity when the click opened nothing, which the asserts at 80 and 174 rely on.
	 */
	private Activity open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		return Launcher.settle();
	}

	private long balance() throws Exception {
		// remainingMoney comes back in cents, so ￥4.00 on screen pairs with 400 here.
		return TestData.json(TestData.call("GET", "/users", null, token)).get("remainingMoney").getAsLong();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void withdrawToAlipayAfterSettingTheAccount() throws Exception {
		Activity cash = open(my(1000, null, 0), R.id.tv_cash);
		assertEquals(CashActivity.class, cash.getClass());
		assertEquals("￥10.00", text(cash, R.id.tv_money));
		Activity setting = open(cash, R.id.ll_alipay);
		assertEquals(SettingAlipayActivity.class, setting.getClass());
		// The setting screen that opens from the Alipay row carries no wechatAccount extra.
		assertNull(setting.getIntent().getStringExtra("wechatAccount"));
		((EditText) setting.findViewById(R.id.et_alipayaccount)).setText("zs@example.com");
		((EditText) setting.findViewById(R.id.et_alipayName)).setText("张三");
		setting.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		assertEquals("设置账号成功", ShadowToast.getTextOfLatestToast());
		// The menu button returns to the very same cash instance, which now shows the saved
		// account.
		setting.findViewById(R.id.btn_menu).performClick();
		assertEquals(cash, Launcher.settle());
		assertEquals("zs@example.com", text(cash, R.id.alipaycount));

		((EditText) cash.findViewById(R.id.et_money)).setText("6");
		// Clicking the row selects Alipay as the payout type before the request is sent.
		cash.findViewById(R.id.ll_alipay).performClick();
		cash.findViewById(R.id.btn_request).performClick();
		Launcher.settle();
		// The request first shows a confirmation dialog, and only its positive button submits the
		// withdrawal.
		AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
		fee.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertTrue(TopUpTest.dialogText().contains("提现成功"));
		// Withdrawing 6 yuan from 10 leaves ￥4.00 (400 cents), and tv_not_account shows the 6 yuan
		// taken out.
		assertEquals("￥4.00", text(cash, R.id.tv_money));
		assertEquals("￥6.00", text(cash, R.id.tv_not_account));
		assertEquals(400, balance());
	}

	@Test
	public void secondWithdrawalCountsTheFirst() throws Exception {
		// 100 cents were withdrawn in setup, then 3 and 2 yuan go through the screen: 1000 − 100 −
		// 300 − 200 = 400 cents remain. tv_not_account shows ￥6.00, the total of all three
		// withdrawals.
		Activity cash = open(my(1000, "zs@example.com", 100), R.id.tv_cash);
		for (String yuan : new String[] { "3", "2" }) {
			((EditText) cash.findViewById(R.id.et_money)).setText(yuan);
			// The Alipay row is clicked again on each pass, so the type is selected before every
			// request.
			cash.findViewById(R.id.ll_alipay).performClick();
			cash.findViewById(R.id.btn_request).performClick();
			Launcher.settle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Launcher.settle();
		}
		assertEquals(400, balance());
		assertEquals("￥4.00", text(cash, R.id.tv_money));
		assertEquals("￥6.00", text(cash, R.id.tv_not_account));
	}

	@Test
	public void withdrawalProgressFromTheCashScreen() throws Exception {
		// Setup withdraws 300 cents from 1000, so the progress page shows 3.00元 taken and ￥7.00
		// left.
		Activity cash = open(my(1000, "zs@example.com", 300), R.id.tv_cash);
		Activity progress = open(cash, R.id.tv_sel_inprogress);
		assertEquals(CashProgressActivity.class, progress.getClass());
		assertEquals("支付宝提现中", text(progress, R.id.tv_state));
		assertEquals("3.00元", text(progress, R.id.tv_cash_money));
		assertEquals("￥7.00", text(progress, R.id.tv_remain_money));
		assertEquals(FundRecordActivity.class, open(progress, R.id.btn_fund).getClass());
	}

	@Test
	public void fundRecordsListDepositAndWithdrawal() throws Exception {
		Activity records = open(my(1000, "zs@example.com", 300), R.id.tv_fund);
		assertEquals(FundRecordActivity.class, records.getClass());
		ListView list = (ListView) records.findViewById(R.id.lv_list);
		String all = String.join("|", Launcher.texts(records));
		// In the joined texts, the withdrawal row (-3.00 with its progress button) comes before
		// the deposit row, and the 10.00 deposit is the last text on the screen.
		assertTrue(all, all.contains("|提现|") && all.contains("|-3.00|进度|余额充值|") && all.endsWith("|10.00"));
		android.view.View row = null;
		// Keeps the last laid-out row whose progress button is visible, which here is the
		// withdrawal row.
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View b = list.getChildAt(i).findViewById(R.id.btn_progress);
			if (b != null && b.getVisibility() == android.view.View.VISIBLE) {
				row = b;
			}
		}
		row.performClick();
		Activity progress = Launcher.settle();
		assertEquals(CashProgressActivity.class, progress.getClass());
		assertEquals("3.00元", text(progress, R.id.tv_cash_money));
		// From a progress page opened out of the records, btn_fund returns to that same records
		// instance.
		assertEquals(records, open(progress, R.id.btn_fund));
	}

	@Test
	public void cashAmountChecks() throws Exception {
		// 500 − 100 cents leaves 400 for the checks below.
		Activity cash = open(my(500, "zs@example.com", 100), R.id.tv_cash);
		cash.findViewById(R.id.ll_alipay).performClick();
		((EditText) cash.findViewById(R.id.et_money)).setText("2.5");
		cash.findViewById(R.id.btn_request).performClick();
		assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
		((EditText) cash.findViewById(R.id.et_money)).setText("1");
		cash.findViewById(R.id.btn_request).performClick();
		assertEquals("支付宝最小提现额是2元", ShadowToast.getTextOfLatestToast());
		((EditText) cash.findViewById(R.id.et_money)).setText("5");
		cash.findViewById(R.id.btn_request).performClick();
		// 5 yuan passes the screen's checks and gets the confirmation dialog, but it exceeds the
		// 400 cents left, so the submission is refused and the balance stays at 400.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		assertEquals(400, balance());
	}

	/** 绑定微信后，已存的支付宝账号那一行不变，点它就选中支付宝 */
	@Test
	public void settingWeChatKeepsTheAlipayRow() throws Exception {
		Activity cash = open(my(500, "zs@example.com", 100), R.id.tv_cash);
		Activity setting = open(cash, R.id.ll_wx);
		((EditText) setting.findViewById(R.id.et_wxchataccount)).setText("zs_wx");
		((EditText) setting.findViewById(R.id.et_wxName)).setText("李四");
		setting.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		setting.findViewById(R.id.btn_menu).performClick();
		assertEquals(cash, Launcher.settle());
		assertEquals("zs@example.com", text(cash, R.id.alipaycount));
		// With an account already set, clicking the Alipay row stays on the cash screen and marks
		// it checked, instead of opening the setting screen as at 71.
		assertEquals(cash, open(cash, R.id.ll_alipay));
		assertEquals(android.view.View.VISIBLE, cash.findViewById(R.id.alipay_checked).getVisibility());
	}

	@Test
	public void weChatWithdrawalNeedsABoundWeChat() throws Exception {
		Activity cash = open(my(500, null, 0), R.id.tv_cash);
		Activity setting = open(cash, R.id.ll_wx);
		assertEquals(SettingWxActivity.class, setting.getClass());
		// An empty form is refused with a toast straight away.
		setting.findViewById(R.id.btn_update).performClick();
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) setting.findViewById(R.id.et_wxchataccount)).setText("zs_wx");
		((EditText) setting.findViewById(R.id.et_wxName)).setText("张三");
		setting.findViewById(R.id.btn_update).performClick();
		Launcher.settle();
		setting.findViewById(R.id.btn_menu).performClick();
		Launcher.settle();
		assertEquals("zs_wx", text(cash, R.id.wxcount));
		assertEquals("zs_wx", TestData.json(TestData.call("GET", "/users", null, token)).get("wechatAccount").getAsString());
		((EditText) cash.findViewById(R.id.et_money)).setText("3");
		cash.findViewById(R.id.ll_wx).performClick();
		cash.findViewById(R.id.btn_request).performClick();
		// Even with the account saved on the backend (192), a WeChat withdrawal opens a
		// DialogActivity asking to bind WeChat first, and the balance stays at 500.
		Activity dialog = Launcher.settle();
		assertEquals(DialogActivity.class, dialog.getClass());
		assertTrue(TopUpTest.dialogText().contains("请先绑定微信"));
		assertEquals(500, balance());
	}
}
