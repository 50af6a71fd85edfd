/*
 * Drives the executor side of "other" tasks. Each test publishes and pays a task through
 * Steps.publish, signs in an executor and opens the task from the main screen. It then acts only
 * through the app's dialogs and checks each outcome by querying the backend with the publisher's
 * token. The first test walks enrol, chat, being selected and quitting. The second shows that
 * rejected enrolment text never reaches the backend.
 */
package cn.tm.execute;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.OtherDetailActivity;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherTest {

	/** 从主页的“其他任务”打开任务详情 */
	private Activity openOther(String title) throws Exception {
		Activity detail = openFromMain(R.id.rl_other, title);
		assertEquals(OtherDetailActivity.class, detail.getClass());
		return detail;
	}

	@Test
	public void enrolMessageAndQuit() throws Exception {
		// The nanoTime suffix keeps the title unique, so openFromMain finds this test's task and
		// not one left by an earlier test under the shared JVM-wide publisher.
		String title = "帮忙排队" + System.nanoTime();
		String id = publish("others", "contact", "13800000000", "award", "800", "title", title, "description", "周六上午");
		String uid = uid(executor());
		Activity detail = openOther(title);
		assertTrue(Launcher.texts(detail).contains("周六上午"));

		click(find(detail, R.id.btn_receive));
		((EditText) inDialog(R.id.et_content)).setText("我有空\n整个上午");
		// inDialog looks up the latest showing dialog on each call, so the second click confirms
		// whichever dialog is on top after the first one.
		click(inDialog(R.id.tv_enter));
		click(inDialog(R.id.tv_enter));
		// The response is raw JSON text, so the newline in the description appears as backslash-n,
		// which is why the expected string escapes it.
		assertTrue(TestData.call("GET", "/publishers/others/users?otherId=" + id, null, pubToken).contains("我有空\\n整个上午"));

		assertEquals(ChatActivity.class, click(find(detail, R.id.tv_contact)).getClass());
		// The chat list is found through the executor uid captured before opening the task, and
		// its messages must already carry the enrolment text.
		String chat = TestData.json(TestData.call("GET", "/notifications/users?toUid=" + uid, null, pubToken)).get("chatListId").getAsString();
		assertTrue(TestData.call("GET", "/notifications?chatListId=" + chat, null, pubToken).contains("我有空"));

		// The selection happens on the backend; finishing the chat screen must bring back the very
		// same detail instance before quitting from it.
		TestData.call("POST", "/publishers/others/selected/users", TestData.form("otherId", id, "uid", uid), pubToken);
		Launcher.top().finish();
		assertSame(detail, Launcher.settle());
		click(find(detail, R.id.btn_abandon));
		click(inDialog(R.id.tv_enter));
		assertEquals(1, shadowOf(detail).getResultCode());
		// After quitting, the enrolment lookup fails, which TestData.call reports as
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/publishers/others/users?otherId=" + id, null, pubToken));
	}

	/** 报名描述的检查：空的、带引号的都不发出去，对话框留着 */
	@Test
	public void enrolDescriptionIsChecked() throws Exception {
		String title = "搬家" + System.nanoTime();
		String id = publish("others", "contact", "13800000000", "award", "800", "title", title, "description", "搬箱子");
		executor();
		Activity detail = openOther(title);
		click(find(detail, R.id.btn_receive));
		click(inDialog(R.id.tv_enter));
		// An empty description is rejected with a toast before any request is sent.
		assertEquals("描述不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) inDialog(R.id.et_content)).setText("我\"能\"做");
		click(inDialog(R.id.tv_enter));
		assertEquals("描述中不能包含\" ' \\ 符号", ShadowToast.getTextOfLatestToast());
		// The enrol dialog is still showing after both rejections, and no enrolment exists on the
		// backend.
		assertNotNull(inDialog(R.id.et_content));
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/publishers/others/users?otherId=" + id, null, pubToken));
	}
}
