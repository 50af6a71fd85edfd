/*
 * Robolectric test of an errand taken by an executor. After publishing the errand and opening it
 * from the main screen, the executor checks the award and the start-point map, enrols with a note,
 * and opens the chat. The publisher then selects the executor through the API, and the executor
 * abandons the task. Backend reads made with pubToken confirm each step.
 */
package cn.tm.execute;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.BasicMapActivity;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.ErrandsDetailActivity;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrandsTest {

	@Test
	public void enrolMessageSeePlaceAndQuit() throws Exception {
		String title = "取快递" + System.nanoTime();
		String id = publish("errands", "contact", "13800000000", "award", "1250", "title", title, "description", "帮我取个快递",
				"startLocation", "北门", "startAdcode", "110101", "stopLocation", "南门", "stopAdcode", "110101",
				"startLatitude", "39.9", "startLongitude", "116.4", "stopLatitude", "39.8", "stopLongitude", "116.3");
		String token = executor();
		Activity detail = openFromMain(R.id.rl_errands, title);
		assertEquals(ErrandsDetailActivity.class, detail.getClass());
		// award is in cents: 1250 is shown as 报酬：12.50元.
		assertTrue(Launcher.texts(detail).contains("报酬：12.50元"));

		Activity map = click(find(detail, R.id.tv_startLocationmap));
		assertEquals(BasicMapActivity.class, map.getClass());
		// The map screen shows the startLongitude of 116.4 given at publish time.
		assertTrue(Launcher.texts(map).contains("经度：116.4"));
		map.finish();
		Launcher.settle();

		click(find(detail, R.id.btn_receive));
		((EditText) inDialog(R.id.et_content)).setText("我离得近");
		click(inDialog(R.id.tv_enter));
		assertEquals("已报名", ((android.widget.Button) find(detail, R.id.btn_receive)).getText().toString());
		// tv_enter is pressed a second time, on whichever dialog is current after enrolment.
		click(inDialog(R.id.tv_enter));
		String users = TestData.call("GET", "/publishers/errands/users?errandId=" + id, null, pubToken);
		assertTrue(users.contains("我离得近"));

		assertEquals(ChatActivity.class, click(find(detail, R.id.tv_contact)).getClass());
		String uid = uid(token);
		// The chat list between publisher and executor is looked up by the executor's uid, and the
		// enrolment note must be among its messages.
		String chat = TestData.json(TestData.call("GET", "/notifications/users?toUid=" + uid, null, pubToken)).get("chatListId").getAsString();
		assertTrue(TestData.call("GET", "/notifications?chatListId=" + chat, null, pubToken).contains("我离得近"));

		// 被选中后回到详情：放弃任务
		TestData.call("POST", "/publishers/errands/selected/users", TestData.form("errandId", id, "uid", uid), pubToken);
		// Closing the chat screen makes detail the top activity again, now in its selected state.
		Launcher.top().finish();
		assertSame(detail, Launcher.settle());
		click(find(detail, R.id.btn_abandon));
		click(inDialog(R.id.tv_enter));
		// Abandoning leaves result code 1 on the detail screen.
		assertEquals(1, shadowOf(detail).getResultCode());
		// 没有人报名了：替身答 404
		assertThrows(IllegalStateException.class, () -> TestData.call("GET", "/publishers/errands/users?errandId=" + id, null, pubToken));
	}
}
