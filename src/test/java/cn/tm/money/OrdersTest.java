/*
 * Covers paying service orders, paging the order list, exchanging points for balance, and the
 * achievement wall. login() creates and optionally funds a user, adds points through
 * Launcher.backend and logs in, storing the token and phone. open() launches an activity directly
 * from an intent instead of navigating to it, and tapFirst() opens the first data row of the order
 * list. user() reads a numeric field of GET /users as the stored token, so login() must come
 * first.
 */
package cn.tm.money;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AchievementActivity;
import cn.tm.taskmall.activity.ExChangeActivity;
import cn.tm.taskmall.activity.OrderDeatilActivity;
import cn.tm.taskmall.activity.OrdersActivity;
import cn.tm.taskmall.activity.ZoomActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * Both are set by login(); phone is the key that the Launcher.backend seeding calls use.
	 */
	private String token, phone;

	/** 充值 cents、有 points 个猫豆的用户登录进入主页 */
	private Activity login(int cents, int points) throws Exception {
		Launcher.startBackend();
		phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		if (cents > 0) {
			TestData.fund(token, cents);
		}
		Launcher.backend.addPoints(phone, points);
		return TestData.startLoggedIn(phone, "abc123");
	}

	private Activity open(Class<? extends Activity> cls, Intent extras) throws Exception {
		// The given intent gets its target class set here, so callers can pass extras such as
		// pointNum.
		Launcher.open(extras.setClass(RuntimeEnvironment.getApplication(), cls));
		return Launcher.settle();
	}

	/** 点列表第一行（XListView 带表头） */
	private Activity tapFirst(Activity orders) throws Exception {
		ListView list = (ListView) orders.findViewById(R.id.lv_detail);
		// Header rows come first in the adapter, so the first data row sits at the header count;
		// with one header that is position 1. Child index and position only coincide while the
		// list is scrolled to the top.
		int pos = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(pos), pos, 0);
		return Launcher.settle();
	}

	private long user(String key) throws Exception {
		return TestData.json(TestData.call("GET", "/users", null, token)).get(key).getAsLong();
	}

	@Test
	public void payServiceOrderThenViewItsReceipt() throws Exception {
		login(1000, 0);
		Launcher.backend.createServiceOrder(phone, "代发工资", "十二月工资", 300);
		Activity orders = open(OrdersActivity.class, new Intent());
		assertTrue(Launcher.texts(orders).contains("代发工资"));
		Activity detail = tapFirst(orders);
		assertEquals(OrderDeatilActivity.class, detail.getClass());
		assertEquals("订单金额：3.00元", ((TextView) detail.findViewById(R.id.tv_money)).getText().toString());
		detail.findViewById(R.id.btn).performClick();
		Launcher.settle();
		assertTrue(TopUpTest.dialogText().contains("订单支付成功"));
		// Paying the 300-cent order from 1000 leaves 700.
		assertEquals(700, user("remainingMoney"));
		detail.findViewById(R.id.btn_menu).performClick();
		assertEquals(orders, Launcher.settle());
		// Once paid, the order leaves the pending list, which then shows its empty-data tip.
		assertTrue(orders.findViewById(R.id.tv_datatip).isShown());

		// The paid order moves to the finished tab, where its button reads 查看凭证 and opens
		// ZoomActivity with a "uri" String[] whose first entry lies under receipts/.
		orders.findViewById(R.id.rb_finished).performClick();
		Launcher.settle();
		detail = tapFirst(orders);
		assertEquals("查看凭证", ((TextView) detail.findViewById(R.id.btn)).getText().toString());
		detail.findViewById(R.id.btn).performClick();
		Activity zoom = Launcher.settle();
		assertEquals(ZoomActivity.class, zoom.getClass());
		assertTrue(((String[]) zoom.getIntent().getSerializableExtra("uri"))[0].contains("receipts/"));
	}

	/** 15 个待付款订单：点“查看更多”后第二页的 5 个也列出来 */
	@Test
	public void seeMoreListsTheSecondPageOfOrders() throws Exception {
		login(0, 0);
		for (int i = 1; i <= 15; i++) {
			Launcher.backend.createServiceOrder(phone, "订单" + i, "说明", 100);
		}
		Activity orders = open(OrdersActivity.class, new Intent());
		ListView list = (ListView) orders.findViewById(R.id.lv_detail);
		// The last adapter item is the footer; building its view and clicking it loads the next
		// page. Afterwards the data rows, which are the count minus headers and footers, number
		// all 15.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Launcher.settle();
		assertEquals(15, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void serviceOrderBeyondTheBalanceIsRefused() throws Exception {
		login(100, 0);
		Launcher.backend.createServiceOrder(phone, "代发工资", "十二月工资", 300);
		Activity detail = tapFirst(open(OrdersActivity.class, new Intent()));
		detail.findViewById(R.id.btn).performClick();
		Launcher.settle();
		// A 300-cent order against a 100-cent balance is refused: the button stays enabled and the
		// balance is unchanged.
		assertEquals("余额不足，请充值", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.findViewById(R.id.btn).isEnabled());
		assertEquals(100, user("remainingMoney"));
	}

	@Test
	public void convertPointsToBalance() throws Exception {
		login(0, 50);
		// pointNum tells the screen how many points the user holds, so 60 against 50 is refused
		// locally. Exchanging 30 points credits 30 cents (￥0.30) and leaves 20 points.
		Activity ex = open(ExChangeActivity.class, new Intent().putExtra("pointNum", 50));
		((EditText) ex.findViewById(R.id.et_number)).setText("60");
		ex.findViewById(R.id.btn_exchange).performClick();
		assertEquals("兑换数量不能大于当前拥有数", ShadowToast.getTextOfLatestToast());
		((EditText) ex.findViewById(R.id.et_number)).setText("30");
		ex.findViewById(R.id.btn_exchange).performClick();
		Launcher.settle();
		assertTrue(TopUpTest.dialogText().contains("30个猫豆兑换成功，报酬￥0.30元已入账"));
		assertEquals("20", ((TextView) ex.findViewById(R.id.tv_number)).getText().toString());
		assertEquals(30, user("remainingMoney"));
		assertEquals(20, user("point"));
	}

	@Test
	public void achievementWallCountsPublishedTasks() throws Exception {
		Activity main = login(100000, 0);
		// Publishes an errand through the API and pays for it, so the wall shows one published
		// task and none completed.
		String id = TestData.json(TestData.call("POST", "/publishers/errands", TestData.form("contact", "13900000000", "award", "500", "title", "取快递", "description", "取件", "startLocation", "A", "stopLocation", "B", "startAdcode", "110000", "stopAdcode", "110000"), token)).get("id").getAsString();
		TestData.call("POST", "/publishers/errands/payments", TestData.form("errandId", id), token);
		((RadioButton) main.findViewById(R.id.rb_my)).performClick();
		Launcher.settle();
		main.findViewById(R.id.tv_achievement).performClick();
		Activity wall = Launcher.settle();
		assertEquals(AchievementActivity.class, wall.getClass());
		String shown = String.join("|", Launcher.texts(wall));
		assertTrue(shown, shown.contains("已发布：1") && shown.contains("已完成：0"));
	}
}
