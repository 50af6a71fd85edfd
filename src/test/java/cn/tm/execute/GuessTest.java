/*
 * Robolectric tests of answering a question task. openComprehension creates one with answer 天安门
 * and award 200, gets an executor, and opens the task from the main screen. answer types a reply,
 * checks the confirmation and accepts it. Right and wrong replies are then checked in the UI and
 * in the executor's balance.
 */
package cn.tm.execute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.GuessDetailActivity;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuessTest {
	@Test
	public void rightAnswerIsPaid() throws Exception {
		Activity detail = openComprehension();
		// The padded reply is confirmed in trimmed form and still judged right; award 200 is paid
		// as ￥2.00 and shows as remainingMoney 200.
		answer(detail, " 天安门 ");
		assertEquals("恭喜您，回答正确，报酬￥2.00元已入账", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(detail.findViewById(R.id.btn_answer).isEnabled());
		assertEquals(200, TestData.json(TestData.call("GET", "/users", null, executor)).get("remainingMoney").getAsInt());
	}

	@Test
	public void emptyAndWrongAnswers() throws Exception {
		Activity detail = openComprehension();
		click(detail.findViewById(R.id.btn_answer));
		assertEquals("请填写回答", ShadowToast.getTextOfLatestToast());
		answer(detail, "故宫");
		assertEquals("很遗憾，您回答错误", ShadowToast.getTextOfLatestToast());
		// A wrong reply pays nothing, so the balance stays 0.
		assertEquals(0, TestData.json(TestData.call("GET", "/users", null, executor)).get("remainingMoney").getAsInt());
		// 再进来，显示已答错
		detail.finish();
		Launcher.settle();
		// Reopening the task from the list on the top screen shows the button already labelled
		// with the wrong result.
		tap(list(Launcher.top().getWindow().getDecorView()), "猜地方");
		assertEquals("回答错误", ((android.widget.Button) Launcher.top().findViewById(R.id.btn_answer)).getText().toString());
	}

	/**
	 * The executor token, set by openComprehension and used for the balance queries.
	 */
	private String executor;

	private void answer(Activity detail, String text) throws Exception {
		((EditText) detail.findViewById(R.id.et_answer)).setText(text);
		click(detail.findViewById(R.id.btn_answer));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation quotes the trimmed text, so leading and trailing spaces are dropped
		// from it.
		assertEquals("您的回答：" + text.trim(), shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** 发布者建好并付款的位置核对（报酬 2 元），执行者从首页进列表，点开它 */
	private Activity openComprehension() throws Exception {
		String pub = newPublisher(TestData.newPhone());
		String id = TestData.json(TestData.call("POST", "/publishers/comprehensions", TestData.form("title", "猜地方", "content", "<p>北京</p>",
				"question", "升旗在哪里", "answer", "天安门", "award", "200", "sampleNum", "3"), pub)).get("id").getAsString();
		// An empty-body POST on the new task's path follows its creation, before the executor
		// opens it.
		TestData.call("POST", "/publishers/comprehensions/" + id, "", pub);
		executor = executor();
		Activity detail = openFromMain(R.id.rl_guess, "猜地方");
		assertEquals(GuessDetailActivity.class, detail.getClass());
		return detail;
	}
}
