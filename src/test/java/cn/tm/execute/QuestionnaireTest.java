/*
 * Robolectric tests for answering questionnaires one question per page. openInquiry creates,
 * fills, prices and pays an inquiry as a fresh publisher over the API, gets an executor token and
 * opens the inquiry's detail screen from the home list. Each test then joins and steps through
 * QuestionNumberActivity with btn_next. QUESTIONS is the shared five-question survey: option 吃 of
 * q1 carries nextQuesId q3, so the jump path (q1, q3, q4, q5) can be told apart from the plain
 * order (q1, q2). openInquiry also fills the executor and id fields, so each test calls it before
 * reading them.
 */
package cn.tm.execute;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.QuestionNumberActivity;
import cn.tm.taskmall.activity.QuestionnaireDetailActivity;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {
	@Test
	public void answerEveryKindFollowJumpAndGetAward() throws Exception {
		// Credit 0 lets the fresh executor join, unlike the 150 used in lowCreditCannotJoin.
		Activity detail = openInquiry(QUESTIONS, 0);
		click(detail.findViewById(R.id.btn_join));
		Activity q = Launcher.top();
		assertEquals(QuestionNumberActivity.class, q.getClass());
		// The same ListView reference is kept across btn_next presses, so each assertion below
		// relies on the screen refilling this one list for the next question.
		ListView list = list(q.getWindow().getDecorView());
		assertTrue(texts(list).contains("吃早餐吗"));
		// Choosing 吃 triggers q1's nextQuesId jump to q3.
		click(row(list, "吃").findViewById(R.id.rb));
		click(q.findViewById(R.id.btn_next));
		// 选“吃”跳过第 2 题
		assertTrue(texts(list).toString(), texts(list).contains("吃什么"));
		click(row(list, "包子").findViewById(R.id.cb));
		click(row(list, "豆浆").findViewById(R.id.cb));
		click(q.findViewById(R.id.btn_next));
		assertTrue(texts(list).contains("哪里买"));
		((EditText) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.et_answer)).setText("楼下");
		click(q.findViewById(R.id.btn_next));
		// A matrix question nests its own ListView inside its row; the sub-question 味道 is answered
		// in that inner list.
		ListView matrix = row(list, "味道").findViewById(R.id.list);
		click(row(matrix, "好").findViewById(R.id.rb));
		click(q.findViewById(R.id.btn_next));
		assertEquals(QuestionnaireDetailActivity.class, Launcher.top().getClass());
		// The award of 300 set in openInquiry shows as ￥3.00. The executor's remainingMoney goes
		// from 0 to 300 in the next assertion.
		assertEquals("恭喜您，您已完成本调查，报酬￥3.00元已入账", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(300, TestData.json(TestData.call("GET", "/users", null, executor)).get("remainingMoney").getAsInt());
		StringBuilder answered = new StringBuilder();
		// One letter per question in server order. q1 is Y, q2 is N because the jump skipped it,
		// and q3 to q5 are Y, giving YNYYY.
		for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(TestData.call("GET", "/executors/inquiries/" + id + "/questions?status=FINISHED", null, executor)).getAsJsonArray())
			answered.append(e.getAsJsonObject().get("answered").getAsBoolean() ? "Y" : "N");
		assertEquals("YNYYY", answered.toString());
	}

	@Test
	public void formChecksAndPlainOrderWithoutJump() throws Exception {
		Activity detail = openInquiry(QUESTIONS, 0);
		click(detail.findViewById(R.id.btn_join));
		Activity q = Launcher.top();
		ListView list = list(q.getWindow().getDecorView());
		// Pressing next with nothing chosen must show the prompt toast and stay on q1.
		click(q.findViewById(R.id.btn_next));
		assertEquals("请选/填符合您的选项", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list).contains("吃早餐吗"));
		// “不吃”没有跳转，按顺序到第 2 题
		click(row(list, "不吃").findViewById(R.id.rb));
		click(q.findViewById(R.id.btn_next));
		assertTrue(texts(list).contains("为什么不吃"));
		((EditText) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.et_answer)).setText("没空'");
		click(q.findViewById(R.id.btn_next));
		assertEquals("答案中不能包含\" ' \\ 符号", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list).contains("为什么不吃"));
	}

	@Test
	public void leaveAndComeBackResumesAfterTheJump() throws Exception {
		Activity detail = openInquiry(QUESTIONS, 0);
		click(detail.findViewById(R.id.btn_join));
		Activity q = Launcher.top();
		click(row(list(q.getWindow().getDecorView()), "吃").findViewById(R.id.rb));
		click(q.findViewById(R.id.btn_next));
		// The back key is sent straight to the activity; settle must then return the detail screen
		// as the top.
		q.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(detail, Launcher.settle());
		// Rejoining resumes at q3 吃什么, the question after the jump, not at q2.
		click(detail.findViewById(R.id.btn_join));
		assertTrue(texts(list(Launcher.top().getWindow().getDecorView())).contains("吃什么"));
	}

	@Test
	public void erasedBlankTextIsNotSubmitted() throws Exception {
		// A two-question inquiry whose 其他 option has isBlank YES, which gives that row an
		// et_content field for free text.
		Activity detail = openInquiry("[{\"id\":\"q1\",\"question\":\"吃早餐吗\",\"type\":\"RADIO\",\"options\":[{\"option\":\"吃\"},{\"option\":\"其他\",\"isBlank\":\"YES\"}]},"
				+ "{\"id\":\"q2\",\"question\":\"哪里买\",\"type\":\"ESSAY\",\"options\":[]}]", 0);
		click(detail.findViewById(R.id.btn_join));
		Activity q = Launcher.top();
		ListView list = list(q.getWindow().getDecorView());
		click(row(list, "其他").findViewById(R.id.rb));
		EditText blank = (EditText) row(list, "其他").findViewById(R.id.et_content);
		// The text is typed and then erased, so an option that once had text but is now empty must
		// still count as unanswered.
		blank.setText("面包");
		blank.setText("");
		click(q.findViewById(R.id.btn_next));
		assertEquals("请选/填符合您的选项", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list).contains("吃早餐吗"));
	}

	@Test
	public void matrixInTheMiddleLeaveAndComeBack() throws Exception {
		// The matrix question is placed second here (order q1, q5, q4) with no jumps, to test
		// resuming after a matrix page.
		Activity detail = openInquiry("[{\"id\":\"q1\",\"question\":\"吃早餐吗\",\"type\":\"RADIO\",\"options\":[{\"option\":\"吃\"},{\"option\":\"不吃\"}]},"
				+ "{\"id\":\"q5\",\"question\":\"打分\",\"type\":\"MATRIX_RADIO\",\"options\":[],\"matrices\":{\"questions\":[{\"question\":\"味道\"}],\"options\":[{\"option\":\"好\"},{\"option\":\"差\"}]}},"
				+ "{\"id\":\"q4\",\"question\":\"哪里买\",\"type\":\"ESSAY\",\"options\":[]}]", 0);
		click(detail.findViewById(R.id.btn_join));
		Activity q = Launcher.top();
		ListView list = list(q.getWindow().getDecorView());
		click(row(list, "吃").findViewById(R.id.rb));
		click(q.findViewById(R.id.btn_next));
		ListView matrix = row(list, "味道").findViewById(R.id.list);
		click(row(matrix, "好").findViewById(R.id.rb));
		click(q.findViewById(R.id.btn_next));
		assertTrue(texts(list).toString(), texts(list).contains("哪里买"));
		q.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(detail, Launcher.settle());
		click(detail.findViewById(R.id.btn_join));
		assertTrue(texts(list(Launcher.top().getWindow().getDecorView())).contains("哪里买"));
	}

	@Test
	public void lowCreditCannotJoin() throws Exception {
		// Credit 150 is above the fresh executor's credit, so joining is refused with a toast and
		// the detail screen stays on top.
		Activity detail = openInquiry(QUESTIONS, 150);
		click(detail.findViewById(R.id.btn_join));
		assertEquals("信用度过低，无法参与", ShadowToast.getTextOfLatestToast());
		assertEquals(detail, Launcher.top());
	}

	/**
	 * Options reference later questions by id through nextQuesId; only 吃 has one. MATRIX_RADIO
	 * keeps its sub-questions and shared options under matrices, not options.
	 */
	private static final String QUESTIONS = "[{\"id\":\"q1\",\"question\":\"吃早餐吗\",\"type\":\"RADIO\",\"options\":[{\"option\":\"吃\",\"nextQuesId\":\"q3\"},{\"option\":\"不吃\"}]},"
			+ "{\"id\":\"q2\",\"question\":\"为什么不吃\",\"type\":\"ESSAY\",\"options\":[]},"
			+ "{\"id\":\"q3\",\"question\":\"吃什么\",\"type\":\"CHECKBOX\",\"options\":[{\"option\":\"包子\"},{\"option\":\"豆浆\"}]},"
			+ "{\"id\":\"q4\",\"question\":\"哪里买\",\"type\":\"ESSAY\",\"options\":[]},"
			+ "{\"id\":\"q5\",\"question\":\"打分\",\"type\":\"MATRIX_RADIO\",\"options\":[],\"matrices\":{\"questions\":[{\"question\":\"味道\"}],\"options\":[{\"option\":\"好\"},{\"option\":\"差\"}]}}]";

	/**
	 * Both fields are set by openInquiry: the executor's token and the inquiry id used in later
	 * API paths.
	 */
	private String executor, id;

	/** 测试题都答过、还没交卷：从问卷列表打开达人测试，点参与后确认提交，交的是这份测试 */
	@Test
	public void answeredTalentTestIsSubmittedFromTheList() throws Exception {
		// openInquiry is used only to create an executor and land on the inquiry list; the detail
		// screen is finished right away.
		openInquiry(QUESTIONS, 0).finish();
		Launcher.settle();
		// Every talent-test question is answered with 0 over the API, so the test is fully
		// answered but not yet submitted.
		for (com.google.gson.JsonElement q : com.google.gson.JsonParser.parseString(TestData.call("GET", "/executors/tests/questions", null, executor)).getAsJsonArray())
			TestData.call("POST", "/executors/tests/questions/" + q.getAsJsonObject().get("id").getAsString(), TestData.form("answer", "0"), executor);
		Activity detail = tap(list(Launcher.top().getWindow().getDecorView()), "常识达人测试");
		click(detail.findViewById(R.id.btn_join));
		// The positive button of the confirm dialog submits the test. The executor's title then
		// reads 全能保姆.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
		assertEquals("全能保姆", TestData.json(TestData.call("GET", "/users", null, executor)).get("title").getAsString());
	}

	/** 发布者建好并付款的问卷（每份报酬 3 元），执行者从首页进问卷列表，点开它 */
	private Activity openInquiry(String questions, int credit) throws Exception {
		String pub = newPublisher(TestData.newPhone());
		// Creates the title first; its id is stored in the field so that tests can query executor
		// endpoints for this inquiry later.
		id = TestData.json(TestData.call("POST", "/publishers/inquiries/titles", TestData.form("title", "饮食调查", "description", "关于早餐"), pub)).get("id").getAsString();
		TestData.call("POST", "/publishers/inquiries/" + id + "/all/questions", TestData.form("questions", questions), pub);
		// Sets 5 samples, an award of 300 and the required credit; the empty-body POST after it
		// publishes the inquiry.
		TestData.call("PUT", "/publishers/inquiries/" + id, TestData.form("sampleNum", "5", "award", "300", "credit", String.valueOf(credit)), pub);
		TestData.call("POST", "/publishers/inquiries/" + id, "", pub);
		// Stored in the field because several tests query /users and inquiry endpoints with this
		// executor's token after the UI steps.
		executor = executor();
		Activity detail = openFromMain(R.id.rl_question, "饮食调查");
		assertEquals(QuestionnaireDetailActivity.class, detail.getClass());
		return detail;
	}
}
