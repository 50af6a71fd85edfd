/*
 * Covers the publisher's management of tasks. Each test creates a publisher, creates or publishes
 * a task on the backend and opens it from "my releases". It then pays, revokes, deletes, adds
 * quantity or manages answers through the UI and checks status and balance via get and me. The
 * asking tests build an adopted answer with adoptedAsking and open its detail directly with
 * closedAnswerDetail. pubPhone, pubToken, askingId and execUid are set by these helpers and must
 * be set before the assertions that read them.
 */
package cn.tm.manage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.HeaderViewListAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.Screens;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.MyReleaseActivity;
import cn.tm.taskmall.activity.PAnswersActivity;
import cn.tm.taskmall.activity.PAnswersCanceledActivity;
import cn.tm.taskmall.activity.PAnswersDetailActivity;
import cn.tm.taskmall.activity.PAnswersInprogressOrFinshedActivity;
import cn.tm.taskmall.activity.POnLineBoostActivity;
import cn.tm.taskmall.activity.POtherActivity;
import cn.tm.taskmall.activity.PublisherOnLineBoostEditActivity;
import cn.tm.taskmall.entity.APUsersAnswers;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 发布者管理任务的其余操作：线上任务撤销、删除、增量，其他任务，付费问答 */
@RunWith(RobolectricTestRunner.class)
public class ManageMoreTest {
	/**
	 * A single procedure step used by the online and ecommerce boost tasks.
	 */
	private static final String STEPS = "[{\"step\":\"Upload\",\"url\":\"http://shop.example\",\"comment\":\"上传截图\",\"commitText\":\"YES\",\"commitPic\":\"NO\"}]";
	private String pubPhone;
	private String pubToken;

	@Test
	public void publisherPaysRevokesAndDeletesOnlineBoost() throws Exception {
		newPublisher();
		// createTask leaves the task unpaid, so it shows on the editing tab rather than the
		// default one.
		String id = createTask(pubToken, "onlineboosts", "sampleNum", "3", "stopTime", String.valueOf(System.currentTimeMillis() + 86400000L), "procedures", STEPS);
		Activity top = myReleases(pubPhone);
		top.findViewById(R.id.rb_editing).performClick();
		Launcher.settle();
		top = openTask(top, 0);
		assertEquals(POnLineBoostActivity.class, top.getClass());
		top.findViewById(R.id.btn_receive).performClick();
		Launcher.settle();
		// The same receive button first pays, through the confirm dialog. The balance drops by 600
		// from the 10000 the assertions assume.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals(10000 - 600, me().get("remainingMoney").getAsInt());
		// Pressed again on the paid task, the button revokes it: the status becomes CLOSED and the
		// 600 is refunded.
		top.findViewById(R.id.btn_receive).performClick();
		Launcher.settle();
		assertEquals("CLOSED", get("/publishers/onlineboosts/" + id).get("status").getAsString());
		assertEquals(10000, me().get("remainingMoney").getAsInt());
		// tv_selUsers then deletes the task; the screen finishes and the backend no longer returns
		// it.
		top.findViewById(R.id.tv_selUsers).performClick();
		Launcher.settle();
		assertTrue(top.isFinishing());
		assertGone(pubToken, "/publishers/onlineboosts/" + id);
	}

	@Test
	public void unpaidTaskIsListedOnceOnTheEditingTab() throws Exception {
		newPublisher();
		createTask(pubToken, "offlineboosts");
		Activity top = myReleases(pubPhone);
		top.findViewById(R.id.rb_editing).performClick();
		Launcher.settle();
		ListView list = top.findViewById(R.id.lv_list);
		// Only data rows are counted, so the header and footer views are subtracted.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// 点列表底部“没有更多数据了”再加载一页：仍只有这一行
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		// The last adapter position is the footer; clicking it loads another page, which must not
		// duplicate the single unpaid task.
		rows.getView(rows.getCount() - 1, null, list).performClick();
		Launcher.settle();
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void publisherAddsQuantityToEcommerceBoost() throws Exception {
		String id = publish("ecommerces", "sampleNum", "3", "stopTime", String.valueOf(System.currentTimeMillis() + 86400000L), "procedures", STEPS);
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(POnLineBoostActivity.class, top.getClass());
		top.findViewById(R.id.btn_receive).performClick();
		top = Launcher.settle();
		assertEquals(PublisherOnLineBoostEditActivity.class, top.getClass());
		((EditText) top.findViewById(R.id.et_num)).setText("2");
		top.findViewById(R.id.tv_finishtime).performClick();
		tapDialog("确定");
		top.findViewById(R.id.btn_pay).performClick();
		Launcher.settle();
		JsonObject boost = get("/publishers/ecommerces/" + id);
		assertEquals(5, boost.get("sampleNum").getAsInt());
		// The stop time started one day ahead; confirming the date dialog must push it more than
		// two days out.
		assertTrue(boost.get("stopTime").getAsLong() > System.currentTimeMillis() + 2 * 86400000L);
		assertEquals(10000 - 600 - 400, me().get("remainingMoney").getAsInt());
	}

	@Test
	public void publisherRatesAnswerAsSatisfying() throws Exception {
		String id = publish("askings", "typeId", "t1", "isAnonymity", "NO");
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/executors/askings/" + id + "/publishes", TestData.form("answer", "这样做"), token);
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PAnswersInprogressOrFinshedActivity.class, top.getClass());
		ListView list = top.findViewById(R.id.lv_detail);
		// The item position is offset by the header count, matching how the list reports clicks.
		list.performItemClick(row(top, R.id.lv_detail, 0), list.getHeaderViewsCount(), 0);
		top = Launcher.settle();
		assertEquals(PAnswersDetailActivity.class, top.getClass());
		top.findViewById(R.id.btn_adopted).performClick();
		Launcher.settle();
		JsonArray chosen = JsonParser.parseString(TestData.call("GET", "/publishers/askings/" + id + "/satisfactions/answers", null, pubToken)).getAsJsonArray();
		assertEquals(1, chosen.size());
		assertEquals("YES", chosen.get(0).getAsJsonObject().get("satisfied").getAsString());
	}

	@Test
	public void publisherAddsDescriptionThenCancelsQuestion() throws Exception {
		String id = publish("askings", "typeId", "t1", "isAnonymity", "NO");
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PAnswersInprogressOrFinshedActivity.class, top.getClass());
		top.findViewById(R.id.iv_show_menu).performClick();
		// The add-description action lives in the popup opened by the menu icon, reached through
		// the latest popup window.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add_desc).performClick();
		Activity add = Launcher.settle();
		assertEquals(PAnswersActivity.class, add.getClass());
		((EditText) add.findViewById(R.id.et_add_discription)).setText("补充一下");
		add.findViewById(R.id.btn_answers_detail_right).performClick();
		assertEquals(DialogActivity.class, Launcher.settle().getClass());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		// Confirming in DialogActivity must return to the same answers screen and store the text
		// as the first addition.
		assertEquals(top, Launcher.settle());
		assertEquals("补充一下", get("/publishers/askings/" + id).getAsJsonArray("additions").get(0).getAsJsonObject().get("description").getAsString());

		top.findViewById(R.id.iv_show_menu).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cancel).performClick();
		Launcher.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		assertEquals(PAnswersCanceledActivity.class, Launcher.settle().getClass());
		assertEquals("CANCELED", get("/publishers/askings/" + id).get("status").getAsString());
		// Cancelling an unanswered question refunds the publisher to the full 10000.
		assertEquals(10000, me().get("remainingMoney").getAsInt());
	}

	@Test
	public void publisherPaysOtherTaskFromDraft() throws Exception {
		newPublisher();
		String id = createTask(pubToken, "others", "contact", "13800000001");
		Activity top = myReleases(pubPhone);
		top.findViewById(R.id.rb_editing).performClick();
		Launcher.settle();
		top = openTask(top, 0);
		assertEquals(POtherActivity.class, top.getClass());
		top.findViewById(R.id.btn_receive).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals("INPROGRESS", get("/publishers/others/" + id).get("status").getAsString());
		// Paying the other task from the draft costs 200 and moves it to INPROGRESS.
		assertEquals(10000 - 200, me().get("remainingMoney").getAsInt());
	}

	@Test
	public void publisherChoosesOtherTaskExecutorAndConfirmsWork() throws Exception {
		String id = publish("others", "contact", "13800000001");
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/executors/others/enrolls", TestData.form("otherId", id, "description", "我能做"), token);
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(POtherActivity.class, top.getClass());
		chooseEnrolledAndConfirm(top);
		JsonObject other = get("/publishers/others/" + id);
		assertEquals("FINISHED", other.get("status").getAsString());
		// After choosing and confirming, the executor has received the task's 200.
		assertEquals(200, TestData.json(TestData.call("GET", "/users", null, token)).get("remainingMoney").getAsInt());
	}

	@Test
	public void publisherAsksFollowUpQuestion() throws Exception {
		String exec = adoptedAsking();
		Activity top = closedAnswerDetail();
		// On the closed answer detail, this button exposes the follow-up input, which is sent
		// after the DialogActivity confirmation.
		top.findViewById(R.id.btn_adopted).performClick();
		((EditText) top.findViewById(R.id.et_add_answers)).setText("能再说细点吗");
		top.findViewById(R.id.btn_answers_detail_right).performClick();
		assertEquals(DialogActivity.class, Launcher.settle().getClass());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		JsonObject extra = extras(exec).get(0).getAsJsonObject();
		// The follow-up is stored as an extra of type ASK on the executor's answer.
		assertEquals("ASK", extra.get("type").getAsString());
		assertEquals("能再说细点吗", extra.get("content").getAsString());
	}

	@Test
	public void publisherRemindsAnswererThenTipsReply() throws Exception {
		String exec = adoptedAsking();
		// A publisher extra is posted first so that there is something to remind the answerer
		// about.
		TestData.call("POST", "/publishers/askings/" + askingId + "/extras", TestData.form("toUid", execUid, "content", "还有呢"), pubToken);
		Activity top = closedAnswerDetail();
		top.findViewById(R.id.ll_chuoyixia).performClick();
		Launcher.settle();
		assertEquals("YES", extras(exec).get(0).getAsJsonObject().get("isRemind").getAsString());

		// The executor replies with their own token, and the publisher then gets points before
		// tipping.
		TestData.call("POST", "/publishers/askings/" + askingId + "/extras", TestData.form("content", "补充如下"), exec);
		TestData.call("POST", "/accounts/points", "", pubToken);
		// The detail is finished and reopened so that it reloads the extras, including the reply;
		// the tip goes to that second extra.
		top.finish();
		top = closedAnswerDetail();
		top.findViewById(R.id.btn_paytour).performClick();
		Launcher.settle();
		Dialog tip = ShadowDialog.getLatestDialog();
		((EditText) tip.findViewById(R.id.et_text)).setText("1");
		tip.findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		assertEquals(1, extras(exec).get(1).getAsJsonObject().get("awardPoint").getAsInt());
		// Tipping 1 point must credit exactly 1 point to the answerer.
		assertEquals(1, TestData.json(TestData.call("GET", "/users", null, exec)).get("point").getAsInt());
	}

	// ---------------- setup shared by the tests ----------------

	private String askingId;
	/**
	 * Set by adoptedAsking and reused when posting extras to the answerer.
	 */
	private String execUid;

	/** 已采纳一个回答的问题，返回回答者 token */
	private String adoptedAsking() throws Exception {
		askingId = publish("askings", "typeId", "t1", "isAnonymity", "NO");
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/executors/askings/" + askingId + "/publishes", TestData.form("answer", "这样做"), token);
		execUid = TestData.json(TestData.call("GET", "/users", null, token)).get("id").getAsString();
		// The adopted uids are sent as a JSON array string holding the single answerer.
		TestData.call("POST", "/publishers/askings/" + askingId + "/adopted", TestData.form("uids", "[\"" + execUid + "\"]"), pubToken);
		return token;
	}

	/**
	 * 已完成(CLOSED)问题的回答详情：PAnswersInprogressOrFinshedActivity 点回答时所建的 Intent。
	 * 替身的问题采纳后为 FINISHED，不会变为 CLOSED，故直接打开
	 */
	private Activity closedAnswerDetail() throws Exception {
		// Makes sure a MyReleaseActivity sits below, so that leaving the detail lands on the
		// release list.
		if (Launcher.top() == null || !(Launcher.top() instanceof MyReleaseActivity))
			myReleases(pubPhone);
		java.util.List<APUsersAnswers> answers = new Gson().fromJson(TestData.call("GET", "/publishers/askings/" + askingId + "/answers",
				null, pubToken), new TypeToken<java.util.List<APUsersAnswers>>() {
				}.getType());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PAnswersDetailActivity.class);
		// Wrapped in an ArrayList because putExtra needs a concrete Serializable type, and the
		// List interface is not one.
		intent.putExtra("APUsersAnswers", new ArrayList<>(answers));
		intent.putExtra("askingId", askingId);
		intent.putExtra("status", "ADOPTED");
		intent.putExtra("isAddAsking", true);
		intent.putExtra("currentPosition", 0);
		intent.putExtra("publisherId", get("/users").get("id").getAsString());
		JsonObject asking = get("/publishers/askings/" + askingId);
		// showType may be absent from the asking, in which case the extra is set to null.
		intent.putExtra("ShowType", asking.has("showType") ? asking.get("showType").getAsString() : null);
		return Launcher.open(intent);
	}

	private JsonArray extras(String exec) throws Exception {
		// The answerer's own view of the answer, whose askingExtras lists the follow-ups,
		// reminders and replies in order.
		return TestData.json(TestData.call("GET", "/executors/askings/" + askingId + "/my/answers", null, exec)).getAsJsonArray("askingExtras");
	}

	/** 发布者（有余额）在替身上发布并支付一个任务 */
	private String publish(String kind, String... more) throws Exception {
		newPublisher();
		return publishTask(pubToken, kind, more);
	}

	private void newPublisher() throws Exception {
		// Sets pubPhone and pubToken together, so get and me always query as the newest publisher.
		pubToken = Screens.newPublisher(pubPhone = TestData.newPhone());
	}

	private JsonObject me() throws Exception {
		return get("/users");
	}

	private JsonObject get(String path) throws Exception {
		return TestData.json(TestData.call("GET", path, null, pubToken));
	}
}
