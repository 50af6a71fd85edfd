/*
 * Robolectric tests of rules many screens share: how the request helper reacts to a server refusal
 * and to a dropped connection, how stop times become remaining-time and date strings, and how a
 * yuan amount is paid in cents. Each test starts the backend, seeds data through TestData API
 * calls, logs in through the real UI and settles after each step. The helpers find list rows by
 * title and look only at visible views.
 */
package cn.tm.rules;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.activity.PayTaskActivity;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.util.HttpUtils;
import cn.tm.taskmall.util.TimeUtils;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 各页面共同依赖的规则：请求助手的状态处理、日期换算、金额(分与元)换算 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static final String PWD = "abc123";
	/**
	 * These are milliseconds: MIN is 60000, HOUR 3600000 and DAY 86400000. The time test adds them
	 * to TimeUtils.currentMillis() to build stop times.
	 */
	private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	/** 403 code 3：提示服务器的 msg，回调得到 "" 和 403，页面不变；连接失败(0)：提示网络 */
	@Test
	public void requestHelperShowsServerMessageAndNetworkFailure() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, PWD);
		TestData.fund(token, 10000);
		String title = "自己的跑腿" + System.nanoTime();
		String id = TestData.json(TestData.call("POST", "/publishers/errands", TestData.form("contact", "13800000000", "award", "300",
				"title", title, "description", "取件", "startAdcode", "110101", "stopAdcode", "110101"), token)).get("id").getAsString();
		TestData.call("POST", "/publishers/errands/payments", TestData.form("errandId", id), token);
		// The same user who published and paid for the errand opens it, so the server refuses the
		// enrolment.
		Activity main = TestData.startLoggedIn(phone, PWD);
		main.findViewById(R.id.rl_errands).performClick();
		Launcher.settle();
		Activity detail = clickRow(find(main.getWindow().getDecorView(), R.id.lv_detail), title);
		assertEquals(ErrandsDetailActivity.class, detail.getClass());
		TextView receive = detail.findViewById(R.id.btn_receive);

		enrol(receive);
		Launcher.settle();
		assertEquals("不能参加自己发布的任务", ShadowToast.getTextOfLatestToast());
		assertEquals(detail.getString(R.string.partIn), receive.getText().toString());
		// RESULT_CANCELED shows the refusal left the page open with no result set.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());

		// HttpUtils' private static client is reached by reflection so the test can hold its
		// dispatcher.
		Field f = HttpUtils.class.getDeclaredField("client");
		f.setAccessible(true);
		OkHttpClient client = (OkHttpClient) f.get(null);
		// 连接断开：应用的请求排在一个不回答的连接后面，还没发出就断了
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// With maxRequests at 1, the dummy call to a loopback socket that never answers takes
			// the only slot. The app's enrolment request then stays queued and is never sent.
			client.dispatcher().setMaxRequests(1);
			client.newCall(new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort() + "/").build()).enqueue(new Callback() {
				public void onFailure(Call call, IOException e) {
				}

				public void onResponse(Call call, Response response) {
				}
			});
			enrol(receive);
			// cancelAll must run before the limit goes back to OkHttp's default of 64. Raising it
			// first would promote the queued app call and send it. Cancelled first, the call runs
			// only to fail, and the helper reports that as the network tip.
			client.dispatcher().cancelAll();
			client.dispatcher().setMaxRequests(64);
			Launcher.settle();
		}
		assertEquals(detail.getString(R.string.dialog_net_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(detail.getString(R.string.partIn), receive.getText().toString());
	}

	/** 列表的剩余时间、详情的结束时间、线下任务的起止日期按任务的时间显示 */
	@Test
	public void remainingAndEndTimesFollowStopTime() throws Exception {
		Launcher.startBackend();
		String pub = TestData.newUser(TestData.newPhone(), PWD);
		TestData.fund(pub, 100000);
		// The modulo keeps titles short while still varying between runs. The three tasks share
		// the mark and differ by suffix.
		String mark = "时间" + System.nanoTime() % 100000;
		long now = TimeUtils.currentMillis();
		// This is 2 days, 3 hours and 30 minutes ahead. At day scale the list drops the minutes,
		// as the assertion below expects.
		long days = now + 2 * DAY + 3 * HOUR + 30 * MIN;
		boost(pub, mark + "甲", days);
		boost(pub, mark + "乙", now + 5 * HOUR + 30 * MIN);
		String id = TestData.json(TestData.call("POST", "/publishers/offlineboosts", TestData.form("title", mark + "丙", "discription", "看生产线",
				"contact", "13900000000", "sampleNum", "2", "award", "500", "receiveMethod", "短信", "adcode", "110101", "location", "北京",
				"startTime", String.valueOf(now + DAY), "stopTime", String.valueOf(days)), pub)).get("id").getAsString();
		TestData.call("POST", "/accounts/payments", TestData.form("type", "OFFLINEBOOST", "taskId", id), pub);
		String phone = TestData.newPhone();
		TestData.newUser(phone, PWD);
		Activity main = TestData.startLoggedIn(phone, PWD);
		main.findViewById(R.id.rl_onreviews).performClick();
		Launcher.settle();
		ListView list = find(main.getWindow().getDecorView(), R.id.lv_detail);
		assertEquals("剩余2天3小时", rowTime(list, mark + "甲"));
		String hours = rowTime(list, mark + "乙");
		// 29 is allowed because time passes between now and rendering: 5h30m minus a few seconds
		// shows 29 minutes.
		assertTrue(hours, hours.matches("剩余5小时(29|30)分钟"));

		BaseActivity detail = (BaseActivity) clickRow(list, mark + "甲");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(days);
		assertTrue(Launcher.texts(detail).contains(String.format("结束时间：%tY/%<tm/%<td %<tH:%<tM", c)));

		// 页面不确定地显示的：倒计时(替身不给 remainTime)、已截止(替身关掉过期任务)、选择器时间串回毫秒
		assertEquals("1天01时01分01秒", detail.longToTime(DAY + HOUR + MIN + 1000));
		assertEquals("00时00分00秒", detail.longToTime(-5000));
		// The date string has minute precision, so the round trip loses the seconds: a value of
		// 90500 ms would come back as 60000.
		assertEquals(days - days % MIN, detail.StringToLong(detail.longToDate(days)));
		// A time one minute past, with the flag true, must read as closed.
		assertEquals("已截止", DateUtils.getLeftTime(detail.longToDate(now - MIN), true));

		detail.finish();
		Launcher.settle();
		((cn.tm.taskmall.activity.MainActivity) main).getContentFragment().radioGroup.check(R.id.rb_home);
		Launcher.settle();
		main.findViewById(R.id.rl_famous).performClick();
		Launcher.settle();
		c.setTimeInMillis(now + DAY);
		String from = String.format("%tY年%<tm月%<td日", c);
		c.setTimeInMillis(days);
		// Offline tasks show their start and stop dates, now + DAY to days, instead of a remaining
		// time.
		assertEquals(from + " 至 " + String.format("%tY年%<tm月%<td日", c), rowTime(find(main.getWindow().getDecorView(), R.id.lv_detail), mark + "丙"));
	}

	/** 报酬按元输入、按分提交(4.35 元是 435 分，不是 434)；余额正好等于费用也能支付 */
	@Test
	public void awardInYuanIsPaidInCentsAndEqualBalanceIsEnough() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, PWD);
		// A balance of exactly 435 cents equals the fee.
		TestData.fund(token, 435);
		Activity main = TestData.startLoggedIn(phone, PWD);
		main.findViewById(R.id.rb_release).performClick();
		Launcher.settle();
		main.findViewById(R.id.ll_other).performClick();
		Activity form = Launcher.settle();
		((EditText) form.findViewById(R.id.et_title)).setText("修水管");
		((EditText) form.findViewById(R.id.et_award)).setText("4.35");
		((EditText) form.findViewById(R.id.et_discription)).setText("厨房漏水");
		form.findViewById(R.id.btn_release).performClick();
		Activity pay = Launcher.settle();
		assertEquals(PayTaskActivity.class, pay.getClass());
		TextView desc = pay.findViewById(R.id.desc);
		assertTrue(desc.getText().toString(), desc.getText().toString().endsWith("请支付费用：4.35元，您的余额是：4.35元"));
		TextView button = pay.findViewById(R.id.btn_partin);
		assertEquals("马上支付", button.getText().toString());
		button.performClick();
		Launcher.settle();
		assertTrue(desc.getText().toString().endsWith("您的余额是：0.00元"));
		// remainingMoney is in cents, so 0 means all 435 were charged.
		assertEquals(0, TestData.json(TestData.call("GET", "/users", null, token)).get("remainingMoney").getAsInt());
	}

	/**
	 * Creates an online boost running from now to stopTime, then POSTs an empty body to the item's
	 * own path. Callers find the task by title, not by id.
	 */
	private static void boost(String token, String title, long stopTime) throws Exception {
		String id = TestData.json(TestData.call("POST", "/publishers/onlineboosts", TestData.form("title", title, "description", "说明", "award", "100",
				"sampleNum", "20", "contact", "13900000000", "stopTime", String.valueOf(stopTime), "startTime", String.valueOf(TimeUtils.currentMillis()),
				"typeId", "OB01", "procedures", "[{\"step\":1,\"description\":\"打开\",\"commitText\":\"YES\",\"commitPic\":\"NO\"}]"), token))
				.get("id").getAsString();
		TestData.call("POST", "/publishers/onlineboosts/" + id, "", token);
	}

	/** 点报名，写报名说明并确定 */
	private static void enrol(View receive) throws Exception {
		// Settles after the first click so the dialog exists, but not after confirming. Callers
		// settle themselves, which lets the network test cancel the queued request first.
		receive.performClick();
		Launcher.settle();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.et_content)).setText("我离得近");
		dialog.findViewById(R.id.tv_enter).performClick();
	}

	private static String rowTime(ListView list, String title) {
		return ((TextView) list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.tv_time)).getText().toString();
	}

	private static Activity clickRow(ListView list, String title) throws Exception {
		int i = row(list, title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		return Launcher.settle();
	}

	/**
	 * Scans every adapter position, headers included, for an exact visible tv_tasktitle match. A
	 * missing title fails the test with an AssertionError naming it.
	 */
	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && find(v, R.id.tv_tasktitle) != null && title.equals(((TextView) find(v, R.id.tv_tasktitle)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("列表里没有 " + title);
	}

	/** 可见的第一个 id 为 id 的视图 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, int id) {
		// An invisible or gone view hides its whole subtree, so same-id views on hidden pages are
		// skipped. The search is depth-first, the first match wins, and it gives null when nothing
		// matches.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return (T) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), id);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
