/*
 * Robolectric tests of the publisher side. Each test builds its data over the API through the
 * private helpers at the bottom: a fresh publisher, a paid or unpaid task, and executors taking
 * part. It then opens the task from myReleases(pubPhone) via openTask, drives the management
 * screens, and checks the outcome with get against publisher endpoints. Screens advance by
 * performClick followed by Launcher.settle, whose return value the tests use as the new top
 * activity. Dialogs are reached through the latest ShadowDialog or ShadowAlertDialog. newPublisher
 * overwrites pubPhone and pubToken, so every test calls publish, boost or newPublisher before
 * using them.
 */
package cn.tm.manage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.Screens;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.PErrandsActivity;
import cn.tm.taskmall.activity.PAnswersEnterActivity;
import cn.tm.taskmall.activity.PAnswersInprogressOrFinshedActivity;
import cn.tm.taskmall.activity.PFamousActivity;
import cn.tm.taskmall.activity.POnLineBoostTopActivity;
import cn.tm.taskmall.activity.POnLineBoostTopPayActvity;
import cn.tm.taskmall.activity.PQuestionNumberActivity;
import cn.tm.taskmall.activity.PQuestionnaireDetailActivity;
import cn.tm.taskmall.activity.PSelectUserActivity;
import cn.tm.taskmall.activity.PEnterOnLineActivity;
import cn.tm.taskmall.activity.POnLineBoostActivity;
import cn.tm.taskmall.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** 发布者管理自己发布的任务：我的发布列表点开各类任务的管理页，审核接单者的工作 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	/**
	 * Phone and token of the publisher created most recently by newPublisher; each test creates
	 * its own.
	 */
	private String pubPhone;
	private String pubToken;

	@Test
	public void publisherPassesSubmittedStep() throws Exception {
		// A paid one-step online task and one executor's submission of that step; the publisher's
		// review must then count one completion.
		String boostId = boost("onlineboosts");
		executorSubmits("onlineboosts", boostId, "截图已传");
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(POnLineBoostActivity.class, top.getClass());
		top.findViewById(R.id.btn_apply).performClick();
		top = Launcher.settle();
		assertEquals(PEnterOnLineActivity.class, top.getClass());
		top.findViewById(R.id.rb_inprogress).performClick();
		Launcher.settle();
		((ViewGroup) row(top, R.id.list, 0).findViewById(R.id.ll)).getChildAt(0).performClick();
		top = Launcher.settle();
		assertEquals(DialogActivity.class, top.getClass());
		// Pressing tv_enter in the review dialog approves the step; completeNum must then be 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, get("/publishers/onlineboosts/" + boostId).get("completeNum").getAsInt());
	}

	@Test
	public void rejectNeedsReasonAndTaskCodeConfirmsAnother() throws Exception {
		String boostId = boost("onlineboosts");
		String a = executorSubmits("onlineboosts", boostId, "第一人");
		Activity top = openTask(myReleases(pubPhone), 0);
		top.findViewById(R.id.btn_apply).performClick();
		top = Launcher.settle();
		top.findViewById(R.id.rb_inprogress).performClick();
		Launcher.settle();
		((ViewGroup) row(top, R.id.list, 0).findViewById(R.id.ll)).getChildAt(0).performClick();
		Launcher.settle();
		// tv_cancel in the review dialog leads to the reject dialog, which becomes the latest
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		Dialog reject = ShadowDialog.getLatestDialog();
		reject.findViewById(R.id.tv_enter).performClick();
		assertEquals("请选择驳回原因", ShadowToast.getTextOfLatestToast());
		Spinner reasons = reject.findViewById(R.id.sp_rejected_reason);
		// The selection listener is called directly with position 1. Index 1 is also used below to
		// read the expected reason from R.array.rejected_reason.
		reasons.getOnItemSelectedListener().onItemSelected(reasons, reasons.getAdapter().getView(1, null, reasons), 1, 1);
		Thread.sleep(600);// 对话框按钮 500 ms 内的再次点击不算
		reject.findViewById(R.id.tv_enter).performClick();
		top = Launcher.settle();
		// The rejection is checked from the executor's side: the first procedure's status object
		// holds both REJECTED and the reason text.
		JsonObject mine = JsonParser.parseString(TestData.call("GET", "/executors/onlineboosts/" + boostId + "/procedures", null, a))
				.getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("status");
		assertEquals("REJECTED", mine.get("status").getAsString());
		assertEquals(top.getResources().getStringArray(R.array.rejected_reason)[1], mine.get("reason").getAsString());

		// A second executor submits and is approved through tv_selUsers and btn_status.
		// completeNum is 1, so the rejected first submission does not count.
		executorSubmits("onlineboosts", boostId, "第二人");
		top.findViewById(R.id.tv_selUsers).performClick();
		Launcher.settle();
		row(top, R.id.list, 0).findViewById(R.id.btn_status).performClick();
		Launcher.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		assertEquals(1, get("/publishers/onlineboosts/" + boostId).get("completeNum").getAsInt());
	}

	@Test
	public void publisherPinsBoostToTop() throws Exception {
		String boostId = boost("onlineboosts");
		Activity top = openTask(myReleases(pubPhone), 0);
		top.findViewById(R.id.tv_top).performClick();
		top = Launcher.settle();
		assertEquals(POnLineBoostTopActivity.class, top.getClass());
		// Picks the first period row, then the first slot in its grid, confirms the dialog and
		// proceeds to the pay screen.
		row(top, R.id.lv_deatil, 0).findViewById(R.id.btn_choose).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		GridView grid = choose.findViewById(R.id.gv_tops);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_location).performClick();
		choose.findViewById(R.id.btn_dialog_enter).performClick();
		top.findViewById(R.id.btn_enter).performClick();
		top = Launcher.settle();
		assertEquals(POnLineBoostTopPayActvity.class, top.getClass());
		top.findViewById(R.id.btn_pay).performClick();
		Launcher.settle();
		assertEquals(2000, get("/publishers/onlineboosts/" + boostId).get("topFee").getAsInt());
		// Remaining money must equal 10000 − 600 − 2000 = 7400, where 2000 is the top fee asserted
		// just above.
		assertEquals(10000 - 600 - 2000, me().get("remainingMoney").getAsInt());
	}

	/** 置顶时段从下一个整点开始：09:xx 时第一个时段是 T11，显示 10:00-11:00 */
	@Test
	public void topPeriodsStartAtTheNextHour() throws Exception {
		boost("onlineboosts");
		Activity top = openTask(myReleases(pubPhone), 0);
		top.findViewById(R.id.tv_top).performClick();
		top = Launcher.settle();
		// At 09:xx, hour is 9 and the first row must start with 10:00-. The % 24 makes 23:xx
		// expect 00:00-.
		int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date(TimeUtils.currentMillis())));
		String first = ((TextView) row(top, R.id.lv_deatil, 0).findViewById(R.id.tv_time)).getText().toString();
		assertTrue(first, first.startsWith(String.format("%02d:00-", (hour + 1) % 24)));
	}

	/** 阅读猜谜的行点开的是提示框，关掉后再点同一行还会有反应 */
	@Test
	public void guessRowAnswersAgainAfterItsDialog() throws Exception {
		publish("comprehensions", "sampleNum", "5", "answer", "北京");
		Activity top = myReleases(pubPhone);
		// btn_right opens the task-type chooser; picking the guess type lists the comprehension
		// task.
		top.findViewById(R.id.btn_right).performClick();
		tapDialog(top.getString(R.string.guess));
		tapTask(top, 0);
		android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the first dialog. Tapping the same row again must create a
		// new dialog, not leave the old one as latest.
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.settle();
		tapTask(top, 0);
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void publisherConfirmsOfflineExecutorByCode() throws Exception {
		// An offline task for two people that runs from now until 86400000 ms (one day) later.
		String id = publish("offlineboosts", "sampleNum", "2", "startTime", String.valueOf(System.currentTimeMillis()),
				"stopTime", String.valueOf(System.currentTimeMillis() + 86400000L), "location", "北京");
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		// The executor's enrolment returns a code, which the publisher then types into the search
		// field to find this enrollee.
		String code = TestData.json(TestData.call("POST", "/executors/offlineboosts/" + id, TestData.form("contact", "13800000000"), token))
				.get("code").getAsString();
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PFamousActivity.class, top.getClass());
		top.findViewById(R.id.tv_selUsers).performClick();
		top = Launcher.settle();
		assertEquals(PSelectUserActivity.class, top.getClass());
		EditText search = top.findViewById(R.id.et_text);
		search.setText(code);
		// The search runs on IME_ACTION_SEARCH, not on text change, so the editor action is fired
		// by hand.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Launcher.settle();
		row(top, R.id.list, 0).findViewById(R.id.btn_status).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
		// Confirming the found enrollee through the alert's positive button must raise confirmNum
		// to 1.
		assertEquals(1, get("/publishers/offlineboosts/" + id).get("confirmNum").getAsInt());
	}

	/** 报名者多于一页：点“查看更多”接在前十个后面 */
	@Test
	public void enrolledUsersLoadMoreAppends() throws Exception {
		String id = publish("offlineboosts", "sampleNum", "12", "startTime", String.valueOf(System.currentTimeMillis()),
				"stopTime", String.valueOf(System.currentTimeMillis() + 86400000L), "location", "北京");
		// Twelve enrollees with contacts 13800000010 to 13800000021, two more than the first page
		// of ten.
		for (int i = 0; i < 12; i++) {
			TestData.call("POST", "/executors/offlineboosts/" + id, TestData.form("contact", "138000000" + (10 + i)), TestData.newUser(TestData.newPhone(), "abc123"));
		}
		Activity top = openTask(myReleases(pubPhone), 0);
		top.findViewById(R.id.tv_selUsers).performClick();
		top = Launcher.settle();
		assertEquals(PSelectUserActivity.class, top.getClass());
		ListView list = top.findViewById(R.id.list);
		// Header and footer views are subtracted so that only enrollee rows are counted.
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The last adapter position is the load-more footer; clicking it must append the remaining
		// two rows, giving 12.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Launcher.settle();
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void publisherChoosesErrandExecutorAndConfirmsWork() throws Exception {
		// Errand with one enrollee; after choosing it and confirming the work, the errand must be
		// FINISHED with completeNum 1.
		String id = publish("errands", "contact", "13800000001", "startAddress", "甲地", "stopAddress", "乙地");
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/executors/errands/enrolls", TestData.form("errandId", id, "description", "我能送"), token);
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PErrandsActivity.class, top.getClass());
		chooseEnrolledAndConfirm(top);
		JsonObject errand = get("/publishers/errands/" + id);
		assertEquals("FINISHED", errand.get("status").getAsString());
		assertEquals(1, errand.get("completeNum").getAsInt());
	}

	@Test
	public void releaseListPaysUnpaidAndDeletesEditingTask() throws Exception {
		// Only a publisher is created here; both tasks below come from createTask and stay unpaid.
		newPublisher();
		String guess = createTask(pubToken, "comprehensions", "sampleNum", "5", "answer", "北京");
		String errand = createTask(pubToken, "errands", "contact", "13800000001");
		Activity top = myReleases(pubPhone);
		top.findViewById(R.id.btn_right).performClick();
		tapDialog(top.getString(R.string.guess));
		top.findViewById(R.id.rb_nopay).performClick();
		Launcher.settle();
		// Tapping the unpaid row opens an alert whose positive button pays. The task turns
		// INPROGRESS and the balance drops from 10000 to 9000.
		tapTask(top, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals("INPROGRESS", get("/publishers/comprehensions/" + guess).get("status").getAsString());
		assertEquals(10000 - 1000, me().get("remainingMoney").getAsInt());

		top.findViewById(R.id.btn_right).performClick();
		tapDialog(top.getString(R.string.errands));
		top.findViewById(R.id.rb_editing).performClick();
		Launcher.settle();
		// The errand is in the editing tab; its delete icon opens a DialogActivity whose tv_enter
		// removes it on the server.
		row(top, R.id.lv_list, 0).findViewById(R.id.iv_del).performClick();
		top = Launcher.settle();
		assertEquals(DialogActivity.class, top.getClass());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		assertGone(pubToken, "/publishers/errands/" + errand);
	}

	/** 待支付之后点进行中：列出已付款的任务，不再是未付款的 */
	@Test
	public void runningTabAfterUnpaidTabListsPaidTask() throws Exception {
		newPublisher();
		createTask(pubToken, "comprehensions", "title", "未付款的", "sampleNum", "5", "answer", "北京");
		// One unpaid and one paid task of the same type, so the tab switch from unpaid to running
		// can be checked by title.
		publishTask(pubToken, "comprehensions", "title", "已付款的", "sampleNum", "5", "answer", "北京");
		Activity top = myReleases(pubPhone);
		top.findViewById(R.id.btn_right).performClick();
		tapDialog(top.getString(R.string.guess));
		click(top.findViewById(R.id.rb_nopay));
		click(top.findViewById(R.id.rb_running));
		ListView list = top.findViewById(R.id.lv_list);
		// find returns -1 when no row has the text; the running tab must list only the paid task.
		assertEquals(-1, find(list, "未付款的"));
		assertTrue(find(list, "已付款的") >= 0);
	}

	@Test
	public void publisherAdoptsSatisfyingAnswer() throws Exception {
		// A question with two answers from different users. Both are marked adopted, and then one
		// is unmarked on the confirm screen.
		String id = publish("askings", "typeId", "t1", "isAnonymity", "NO");
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/executors/askings/" + id + "/publishes", TestData.form("answer", "这样做"), token);
		String other = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.call("POST", "/executors/askings/" + id + "/publishes", TestData.form("answer", "那样做"), other);
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PAnswersInprogressOrFinshedActivity.class, top.getClass());
		// Marks the adopt control on both answer rows before moving on to confirmation.
		for (int i = 0; i < 2; i++) {
			row(top, R.id.lv_detail, i).findViewById(R.id.tv_adopt).performClick();
			Launcher.settle();
		}
		top.findViewById(R.id.btn_answers_detail_right).performClick();
		top = Launcher.settle();
		assertEquals(PAnswersEnterActivity.class, top.getClass());
		// 确认前取消勾选“那样做”：只采纳“这样做”
		row((ListView) top.findViewById(R.id.lv_detail), "那样做").findViewById(R.id.tv_adopt).performClick();
		Launcher.settle();
		top.findViewById(R.id.btn_answers_detail_right).performClick();
		Launcher.settle();
		assertEquals("FINISHED", get("/publishers/askings/" + id).get("status").getAsString());
		// Only the kept answerer is paid: 200 for 这样做 and 0 for the unmarked 那样做.
		assertEquals(200, TestData.json(TestData.call("GET", "/users", null, token)).get("remainingMoney").getAsInt());
		assertEquals(0, TestData.json(TestData.call("GET", "/users", null, other)).get("remainingMoney").getAsInt());
	}

	@Test
	public void publisherViewsQuestionnaireQuestions() throws Exception {
		Activity top = previewQuestionnaire("[{\"question\":\"喜欢吗\",\"type\":\"RADIO\",\"options\":[{\"option\":\"是\"},{\"option\":\"否\"}]}]");
		assertTrue(Launcher.texts(top).toString().contains("喜欢吗"));
	}

	/** 预览两道多选题，第二题的选项比第一题多：翻到第二题照常列出它的选项 */
	@Test
	public void publisherPreviewsSecondCheckboxQuestionWithMoreOptions() throws Exception {
		// The second question has four options against the first's two. Row 3 of the second page
		// must read 葡萄, which needs the list to grow beyond the first question's row count.
		Activity top = previewQuestionnaire("[{\"question\":\"去过哪\",\"type\":\"CHECKBOX\",\"options\":[{\"option\":\"北京\"},{\"option\":\"上海\"}]},"
				+ "{\"question\":\"喜欢哪些\",\"type\":\"CHECKBOX\",\"options\":[{\"option\":\"苹果\"},{\"option\":\"香蕉\"},{\"option\":\"橙子\"},{\"option\":\"葡萄\"}]}]");
		top.findViewById(R.id.btn_next).performClick();
		Launcher.settle();
		assertEquals("葡萄", ((TextView) row(top, R.id.lv_list, 3).findViewById(R.id.cb)).getText().toString());
	}

	/** 新发布者建好并发布带这些题的问卷，从我的发布打开它，点预览 */
	private Activity previewQuestionnaire(String questions) throws Exception {
		newPublisher();
		// Title, questions, then award 100 and sample count 2; the empty-body POST publishes the
		// inquiry before it is opened from the release list.
		String id = TestData.json(TestData.call("POST", "/publishers/inquiries/titles", TestData.form("title", "问卷", "description", "说明"),
				pubToken)).get("id").getAsString();
		TestData.call("POST", "/publishers/inquiries/" + id + "/all/questions", TestData.form("questions", questions), pubToken);
		TestData.call("PUT", "/publishers/inquiries/" + id, TestData.form("award", "100", "sampleNum", "2"), pubToken);
		TestData.call("POST", "/publishers/inquiries/" + id, "", pubToken);
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PQuestionnaireDetailActivity.class, top.getClass());
		top.findViewById(R.id.btn_preview).performClick();
		top = Launcher.settle();
		assertEquals(PQuestionNumberActivity.class, top.getClass());
		return top;
	}

	@Test
	public void publisherRequestsRefundBeforeAnyoneEnrols() throws Exception {
		// A paid errand with no enrollees; btn_receive opens the refund dialog from a
		// DialogActivity.
		String id = publish("errands", "contact", "13800000001");
		Activity top = openTask(myReleases(pubPhone), 0);
		assertEquals(PErrandsActivity.class, top.getClass());
		top.findViewById(R.id.btn_receive).performClick();
		top = Launcher.settle();
		assertEquals(DialogActivity.class, top.getClass());
		Dialog refund = ShadowDialog.getLatestDialog();
		((EditText) refund.findViewById(R.id.et_content)).setText("不需要了");
		refund.findViewById(R.id.tv_enter).performClick();
		Launcher.settle();
		// After the refund request is sent with a reason, the errand must report canRefund false.
		assertEquals(false, get("/publishers/errands/" + id).get("canRefund").getAsBoolean());
	}

	// ---------------- setup shared by the tests ----------------

	/** 发布者（有余额）在替身上发布并支付一个任务 */
	private String publish(String kind, String... more) throws Exception {
		// A new publisher per call, so balances and release lists never carry over between tests.
		newPublisher();
		return publishTask(pubToken, kind, more);
	}

	private void newPublisher() throws Exception {
		// pubPhone is assigned inside the argument, so the phone is stored before the token comes
		// back.
		pubToken = Screens.newPublisher(pubPhone = TestData.newPhone());
	}

	/** 一步的线上任务（已支付） */
	private String boost(String kind) throws Exception {
		// One-day stop time and three samples. The single Upload step asks for text but no
		// picture, which matches executorSubmits sending only commitText.
		return publish(kind, "sampleNum", "3", "stopTime", String.valueOf(System.currentTimeMillis() + 86400000L),
				"procedures", "[{\"step\":\"Upload\",\"url\":\"http://shop.example\",\"comment\":\"上传截图\",\"commitText\":\"YES\",\"commitPic\":\"NO\"}]");
	}

	/** 一个接单者接下任务并提交第一步，返回其 token */
	private String executorSubmits(String kind, String id, String text) throws Exception {
		String token = TestData.newUser(TestData.newPhone(), "abc123");
		// The empty POST takes the task; the first procedure's id is then read back so its step
		// can be submitted.
		TestData.call("POST", "/executors/" + kind + "/" + id, "", token);
		JsonArray steps = JsonParser.parseString(TestData.call("GET", "/executors/" + kind + "/" + id + "/procedures", null, token)).getAsJsonArray();
		String pid = steps.get(0).getAsJsonObject().get("id").getAsString();
		TestData.call("POST", "/executors/" + kind + "/" + id + "/procedures/" + pid, TestData.form("commitText", text), token);
		return token;
	}

	private JsonObject me() throws Exception {
		return get("/users");
	}

	/**
	 * Every read uses pubToken, so it reflects the latest publisher created in this test.
	 */
	private JsonObject get(String path) throws Exception {
		return TestData.json(TestData.call("GET", path, null, pubToken));
	}
}
