/*
 * Robolectric UI tests for the points shop. Each test starts the backend, creates a user with a
 * given number of points, logs in and goes from the "my" tab into IntegralShopActivity. The tests
 * tap grid buttons that open DialogActivity dialogs, confirm through each dialog's tv_enter view,
 * and check both the dialog texts and the balance the backend reports. The token field is written
 * by shop() and read by points(), so shop() must run first in every test.
 */
package cn.tm.money;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.Screens;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AddressActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.IntegralShopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * Session token of the user created in shop(); points() sends it to the /users call.
	 */
	private String token;

	/** 有 points 个猫豆的用户登录后从“我的”页进入积分商城 */
	private Activity shop(int points) throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		// Points are added on the backend before the app logs in, so the shop sees the full
		// balance from the start.
		Launcher.backend.addPoints(phone, points);
		Activity main = TestData.startLoggedIn(phone, "abc123");
		((RadioButton) main.findViewById(R.id.rb_my)).performClick();
		Launcher.settle();
		main.findViewById(R.id.tv_exchange).performClick();
		// settle() returns the activity now on top. The class check proves the exchange entry on
		// the "my" tab opened the shop.
		Activity shop = Launcher.settle();
		assertEquals(IntegralShopActivity.class, shop.getClass());
		return shop;
	}

	/** 点格子里第 pos 个的按钮，返回打开的对话框 */
	private Dialog tapItem(Activity shop, int pos) throws Exception {
		GridView grid = (GridView) shop.findViewById(R.id.gv_shop_detail);
		// getChildAt indexes only laid-out children, so pos must be a row currently on screen. The
		// tests use positions 0 to 3 of the four items.
		grid.getChildAt(pos).findViewById(R.id.btn_exchange).performClick();
		// The exchange button opens DialogActivity, and its dialog is the one returned.
		assertEquals(DialogActivity.class, Launcher.settle().getClass());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks confirm, settles, and returns whatever dialog is latest afterwards. That is the next
	 * step's dialog when one opened, otherwise the same dialog.
	 */
	private Dialog enter(Dialog d) throws Exception {
		d.findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Joins the dialog's texts with "|", so an assertion can match adjacent labels in order, such
	 * as "猫豆：3000个|价值：30元|定制水杯".
	 */
	private static String texts(Dialog d) {
		return String.join("|", TopUpTest.texts(d.getWindow().getDecorView()));
	}

	/** 手指在 v 上从 y0 拖到 y1 后松开（上拉加载更多、下拉刷新） */
	private static void drag(View v, float y0, float y1) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, y0, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / 5, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 50, y1, 0));
		Launcher.settle();
	}

	/**
	 * Reads the balance from the backend rather than the screen, so it reflects only exchanges the
	 * server accepted.
	 */
	private long points() throws Exception {
		return TestData.json(TestData.call("GET", "/users", null, token)).get("point").getAsLong();
	}

	@Test
	public void browseAndExchangeVirtualAndRealProducts() throws Exception {
		// 3100 points: the red packet takes 10 (leaving 3090), then the 3000-point cup leaves 90,
		// as the later balance checks show.
		Activity shop = shop(3100);
		String shown = String.join("|", Launcher.texts(shop));
		assertTrue(shown, shown.contains("1角红包") && shown.contains("猫豆：3000个|价值：30元|定制水杯"));
		GridView grid = (GridView) shop.findViewById(R.id.gv_shop_detail);
		// Pulling up (load more) and then down (refresh) must both leave exactly four items, with
		// no duplicates and nothing dropped.
		drag(shop.findViewById(R.id.refreshloadmore), 200, 20);
		assertEquals(4, grid.getAdapter().getCount());
		drag(shop.findViewById(R.id.refreshloadmore), 20, 200);
		assertEquals(4, grid.getAdapter().getCount());

		// 连点三下“兑换”只兑换一次
		Dialog confirm = tapItem(shop, 0);
		// Two extra clicks before enter()'s third. The 3090 balance proves only one 10-point
		// exchange went through.
		confirm.findViewById(R.id.tv_enter).performClick();
		confirm.findViewById(R.id.tv_enter).performClick();
		Dialog success = enter(confirm);
		assertTrue(texts(success), texts(success).contains("兑换成功") && texts(success).contains("1角红包\n卡号："));
		success.findViewById(R.id.tv_enter).performClick();
		assertEquals(shop, Launcher.settle());
		assertEquals(3090, points());

		// Item 3 is a physical product, so confirming opens an address dialog instead of a success
		// dialog.
		Dialog address = enter(tapItem(shop, 3));
		((EditText) address.findViewById(R.id.et_name)).setText("张三");
		((EditText) address.findViewById(R.id.et_phone)).setText("13900000000");
		((EditText) address.findViewById(R.id.et_address)).setText("北京市海淀区1号");
		((EditText) address.findViewById(R.id.et_postcode)).setText("1000");
		address.findViewById(R.id.tv_enter).performClick();
		// A four-digit postcode is rejected with a toast. Settling lets the dialog state finish
		// before the field is corrected.
		assertEquals("邮政编码长度必须为6位", ShadowToast.getTextOfLatestToast());
		Launcher.settle();
		((EditText) address.findViewById(R.id.et_postcode)).setText("100000");
		success = enter(address);
		assertTrue(texts(success), texts(success).contains("3个工作日内寄送"));
		success.findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		assertEquals(90, points());
		String saved = TestData.call("GET", "/users/addresses", null, token);
		// The shipping address is also stored in the address book as the default.
		assertTrue(saved, saved.contains("北京市海淀区1号") && saved.contains("\"isDefault\":\"YES\""));

		shop.findViewById(R.id.ll_myexchange).performClick();
		Launcher.settle();
		String orders = String.join("|", Launcher.texts(shop));
		assertTrue(orders, orders.contains("猫豆：3000个|价值：30元|定制水杯|查看") && orders.contains("1角红包"));
		// In the exchange list, position 1 is the red-packet order, and its dialog shows the card
		// ID.
		Dialog order = tapItem(shop, 1);
		assertTrue(texts(order), texts(order).contains("1角红包") && texts(order).contains("卡券ID"));
		// 地址簿（没有页面打开它）把省市区和地址连起来列出
		Launcher.open(new Intent(shop, AddressActivity.class));
		Activity book = Launcher.settle();
		assertTrue(Launcher.texts(book).contains("北京市海淀区1号"));
		// 新增地址：在“所在地区”选北京市，保存后替身存下省市
		book.findViewById(R.id.tv_add_address).performClick();
		Activity add = Launcher.settle();
		((EditText) add.findViewById(R.id.et_name)).setText("李四");
		((EditText) add.findViewById(R.id.et_contact)).setText("13900000001");
		((EditText) add.findViewById(R.id.et_address)).setText("长安街2号");
		add.findViewById(R.id.tv_city).performClick();
		// The first wheel of the region dialog is set directly. The saved address later shows
		// province and city both 北京市.
		Screens.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(2);
		Screens.tapDialog("确定");
		add.findViewById(R.id.btn_right).performClick();
		assertEquals(book, Launcher.settle());
		saved = TestData.call("GET", "/users/addresses", null, token);
		assertTrue(saved, saved.contains("\"province\":\"北京市\",\"city\":\"北京市\""));
	}

	@Test
	public void pointsCheckAndPhoneNumberForPhoneBill() throws Exception {
		// With 130 points, item 2 is unaffordable and the shop stays open. The phone-bill exchange
		// later leaves 10, so it costs 120.
		Activity shop = shop(130);
		enter(tapItem(shop, 2));
		assertEquals("您的猫豆数量不足", ShadowToast.getTextOfLatestToast());
		assertEquals(shop, Launcher.settle());

		Dialog phone = enter(tapItem(shop, 1));
		assertTrue(texts(phone), texts(phone).contains("兑换话费"));
		phone.findViewById(R.id.tv_enter).performClick();
		// Confirming with an empty phone number only shows a toast. The dialog stays usable for
		// the retry.
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		Launcher.settle();
		((EditText) phone.findViewById(R.id.et_text)).setText("13900000000");
		Dialog success = enter(phone);
		assertTrue(texts(success), texts(success).contains("兑换成功"));
		assertEquals(10, points());
	}
}
