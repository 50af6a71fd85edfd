/*
 * End-to-end Robolectric tests for paid questions and answers. Each test publishes a question
 * through ask and drives the app screens via Launcher and the statically imported step helpers.
 * Results are checked on screen and also through TestData calls against the backend.
 * Publisher-side checks use pubToken; answerer-side checks use the token from executor() or
 * TestData.newUser. Titles carry a System.nanoTime suffix so that tapContaining finds only the
 * question this test made, even when the list holds questions from earlier tests.
 */
package cn.tm.execute;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.PAnswersDetailActivity;
import cn.tm.taskmall.activity.PAnswersNotAdoptActvity;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AskingTest {

	/**
	 * Publishes a question with award 500, a fixed description, type AT01 and no anonymity. The
	 * returned id is embedded in every later endpoint path.
	 */
	private String ask(String title) throws Exception {
		return publish("askings", "award", "500", "title", title, "description", "怎么办", "typeId", "AT01", "isAnonymity", "NO");
	}

	/** 从主页的“有偿问答”打开问题 */
	private Activity openAsking(String title) throws Exception {
		// Starts from the current top screen and taps the paid Q&A entry, then opens the row
		// containing the title. The class assertion makes a wrong row fail here instead of in a
		// later find.
		Activity main = Launcher.top();
		click(find(main, R.id.rl_answers));
		Activity detail = tapContaining(find(main, R.id.lv_detail), title);
		assertEquals(AnswersDetailActivity.class, detail.getClass());
		return detail;
	}

	/**
	 * Reads the label of a button, which is how the tests tell which action the detail screen
	 * currently offers.
	 */
	private static String button(Activity a, int id) {
		return ((Button) find(a, id)).getText().toString();
	}

	@Test
	public void answerWithPicturesAndVoiceSaveThenPublishAndAdd() throws Exception {
		// The nanoTime suffix keeps the title unique so the row lookup cannot match another test's
		// question.
		String title = "猫不吃饭" + System.nanoTime();
		String id = ask(title);
		String token = executor();
		Activity detail = openAsking(title);

		// The first press of the right button starts an answer; the description, image grid and
		// record button are looked up only after it.
		click(find(detail, R.id.btn_answers_detail_right));
		((EditText) find(detail, R.id.et_description)).setText("换猫粮");
		// The upload toast is checked right after the images, because recording the voice below
		// replaces the latest toast.
		addImages((AdapterView<?>) find(detail, R.id.add_gv), 2);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		record(find(detail, R.id.recordButton));
		assertEquals("语音上传成功", ShadowToast.getTextOfLatestToast());

		// 存草稿
		click(find(detail, R.id.btn_answers_detail_left));
		// Saving a draft puts a DialogActivity on top; finishing it and settling returns to the
		// detail screen before the draft is read back.
		assertEquals(DialogActivity.class, Launcher.top().getClass());
		Launcher.top().finish();
		Launcher.settle();
		// The draft is verified on the server with the answerer's token: the text, two pictures
		// and exactly one audio entry.
		JsonObject mine = TestData.json(TestData.call("GET", "/executors/askings/" + id + "/my/answers", null, token));
		assertEquals("换猫粮", mine.get("answer").getAsString());
		assertEquals(2, mine.getAsJsonArray("commitPic").size());
		assertEquals(1, mine.getAsJsonArray("commitAudio").size());
		// 切到别的应用再回来，页面重新加载：已提交的语音仍只列一条
		for (ActivityController<? extends Activity> c : Launcher.screens)
			if (c.get() == detail)
				c.pause().stop().restart().start().resume();
		// Only the detail screen's controller is cycled through pause to resume. Settle lets its
		// reload finish before the voice rows are counted.
		Launcher.settle();
		assertEquals(1, ((ListView) find(detail, R.id.lv_voice)).getAdapter().getCount());
		// With a draft saved, the same right button now reads 提交.
		assertEquals("提交", button(detail, R.id.btn_answers_detail_right));

		// 发布
		click(find(detail, R.id.btn_answers_detail_right));
		assertEquals(DialogActivity.class, Launcher.top().getClass());
		Launcher.top().finish();
		Launcher.settle();
		// The publisher's COMMITTED list, read with pubToken, must now contain the answer text.
		assertTrue(TestData.call("GET", "/publishers/askings/" + id + "/answers?status=COMMITTED", null, pubToken).contains("换猫粮"));

		// 追答
		assertTrue(button(detail, R.id.btn_answers_detail_right).endsWith("追答"));
		// The first press opens et_add_answers; the second press, after the text is set, submits
		// the follow-up answer.
		click(find(detail, R.id.btn_answers_detail_right));
		((EditText) find(detail, R.id.et_add_answers)).setText("再试试罐头");
		click(find(detail, R.id.btn_answers_detail_right));
		assertTrue(TestData.call("GET", "/executors/askings/" + id + "/my/answers", null, token).contains("再试试罐头"));
	}

	@Test
	public void followShareAndPayToViewAnswers() throws Exception {
		String title = "狗掉毛" + System.nanoTime();
		String id = ask(title);
		// Two fresh users answer. Only uids[0] (多梳毛) is adopted below, so 剃光 stays unadopted and
		// must appear on the other-answers screen.
		String[] uids = new String[2];
		for (int i = 0; i < 2; i++) {
			String t = TestData.newUser(TestData.newPhone(), "abc123");
			uids[i] = uid(t);
			TestData.call("POST", "/executors/askings/" + id + "/publishes", TestData.form("answer", i == 0 ? "多梳毛" : "剃光"), t);
		}
		// Adopting with showType PAY is what makes the viewer pay before seeing answers. uids is
		// sent as a JSON array literal inside the form field.
		TestData.call("POST", "/publishers/askings/" + id + "/adopted", TestData.form("uids", "[\"" + uids[0] + "\"]", "showType", "PAY"), pubToken);
		String token = executor();
		// The viewer's account is funded with 1000 so the view fee can be charged.
		TestData.fund(token, 1000);
		Activity main = Launcher.top();
		click(find(main, R.id.rl_answers));
		// The question is looked up under the question-library tab before the row is tapped.
		click(find(main, R.id.rb_question_libs));
		Activity detail = tapContaining(find(main, R.id.lv_detail), title);
		assertEquals("一元涨姿势", button(detail, R.id.btn_answers_detail_right));

		// 关注、分享（没装微信）
		click(find(detail, R.id.tv_selUsers));
		// Follow is reached through the dialog opened by tv_selUsers; the server's follow list
		// must then contain the title.
		click(inDialog(R.id.tv_guanzhu));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(TestData.call("GET", "/executors/askings/follows?start=0&stop=10", null, token).contains(title));
		click(inDialog(R.id.tv_wx_haoyou));
		assertEquals("未检测到微信", ShadowToast.getTextOfLatestToast());
		click(inDialog(R.id.iv_close));

		// 付一元看回答
		click(find(detail, R.id.btn_answers_detail_right));
		// Confirming payment must leave the detail screen on top and add an account history entry
		// that carries the title.
		tapDialog("确认");
		assertSame(detail, Launcher.top());
		assertTrue(TestData.call("GET", "/accounts/histories?start=0&stop=10", null, token).contains(title));
		tapRow(find(detail, R.id.lv_answers_list), "多梳毛");
		// The tapped adopted answer opens as its own screen; finishing it and settling returns to
		// the question, which reloads.
		Activity one = openParceled();
		assertEquals(PAnswersDetailActivity.class, one.getClass());
		one.finish();
		Launcher.settle();
		// 回到问题后页面重新加载：被采纳的回答仍只列一条
		assertEquals(1, ((ListView) find(detail, R.id.lv_answers_list)).getAdapter().getCount());
		// After paying, the right button switches to viewing the unadopted answers, and clicking
		// it returns that new screen.
		assertEquals("查看其他回答", button(detail, R.id.btn_answers_detail_right));
		Activity others = click(find(detail, R.id.btn_answers_detail_right));
		assertEquals(PAnswersNotAdoptActvity.class, others.getClass());
		// 未被采纳的回答列在下面，点开是一条回答
		tapRow(find(others, R.id.lv_detail), "剃光");
		assertEquals(PAnswersDetailActivity.class, openParceled().getClass());
	}

	/** 回答被采纳后提问者又追问：回答者从我的参与打开这个问题，页面加载两次后看到追问 */
	@Test
	public void adoptedAnswererSeesTheFollowUpQuestion() throws Exception {
		String title = "鱼缸发绿" + System.nanoTime();
		// All setup goes through the API: one answer, PUBLIC adoption of it, then an extra
		// question addressed to this answerer's uid.
		String id = ask(title);
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/executors/askings/" + id + "/publishes", TestData.form("answer", "换水"), token);
		TestData.call("POST", "/publishers/askings/" + id + "/adopted", TestData.form("uids", "[\"" + uid(token) + "\"]", "showType", "PUBLIC"), pubToken);
		TestData.call("POST", "/publishers/askings/" + id + "/extras", TestData.form("toUid", uid(token), "content", "多久换一次"), pubToken);
		// The app is started as the answerer, not the executor() user, so the participation list
		// belongs to the adopted user.
		Activity main = TestData.startLoggedIn(phone, "abc123");
		click(find(main, R.id.rb_my));
		Activity mine = click(find(main, R.id.btn_participation));
		// btn_right opens a type chooser; 问答 narrows the list to questions before the finished tab
		// is picked.
		click(find(mine, R.id.btn_right));
		tapDialog("问答");
		click(find(mine, R.id.rb_finished));
		Activity detail = tapContaining(find(mine, R.id.lv_detail), title);
		assertEquals(AnswersDetailActivity.class, detail.getClass());
		// The failure message dumps every text on the screen, so a missing follow-up shows what
		// was rendered instead.
		assertTrue(Launcher.texts(detail).toString(), Launcher.texts(detail).contains("多久换一次"));
	}
}
