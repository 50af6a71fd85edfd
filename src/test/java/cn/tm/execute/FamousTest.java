/*
 * Robolectric tests of enrolling in an offline task. openBoost creates a task with a given credit
 * requirement and pays for it, gets an executor, and opens the task from the main screen; it
 * stores the publisher token, task id and executor token in fields that the later queries read.
 * One test enrols, then checks the task code, the publisher's view of the contact number, and the
 * map. The other walks through the phone-number checks and the credit check.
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
import cn.tm.taskmall.activity.BasicMapActivity;
import cn.tm.taskmall.activity.FamousDetailActivity;

import static cn.tm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamousTest {
	@Test
	public void enrolWithContactGetsCodeAndShowsPlace() throws Exception {
		Activity detail = openBoost(0);
		((EditText) detail.findViewById(R.id.et_contact)).setText("13800001111");
		enrol(detail);
		// The task code comes from the in-progress task record and must appear inside the success
		// message.
		String code = TestData.json(TestData.call("GET", "/executors/offlineboosts/" + id + "?status=INPROGRESS", null, executor)).get("code").getAsString();
		assertEquals("恭喜您报名成功，任务码" + code + "。请主动联系发布者，确认任务详情。任务完成后请提交任务码给发布者领取报酬。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 发布者按联系方式查到报名的人
		assertTrue(TestData.call("GET", "/publishers/offlineboosts/" + id + "/users?start=0&stop=10", null, pub).contains("13800001111"));
		click(detail.findViewById(R.id.tv_locationmap));
		Activity map = Launcher.top();
		assertEquals(BasicMapActivity.class, map.getClass());
		// The map shows the longitude 116.39 and latitude 39.9 given in openBoost.
		assertTrue(Launcher.texts(map).containsAll(java.util.List.of("经度：116.39", "纬度：39.9")));
	}

	@Test
	public void contactAndCreditChecks() throws Exception {
		// A credit requirement of 150 is what the executor fails at the end of this test.
		Activity detail = openBoost(150);
		EditText contact = detail.findViewById(R.id.et_contact);
		contact.setText("");
		click(detail.findViewById(R.id.btn_receive));
		assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
		// 1234 passes the empty check but fails the format check.
		contact.setText("1234");
		click(detail.findViewById(R.id.btn_receive));
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		contact.setText("13800001111");
		enrol(detail);
		assertEquals("信用度过低，无法参与", ShadowToast.getTextOfLatestToast());
		// The refused enrolment leaves the task OPENED for this executor.
		assertEquals("OPENED", TestData.json(TestData.call("GET", "/executors/offlineboosts/" + id + "?status=OPENED", null, executor)).get("status").getAsString());
	}

	/**
	 * These fields are set by openBoost and read by the queries that follow, so openBoost must run
	 * first in each test.
	 */
	private String pub, id, executor;

	/**
	 * Both outcomes, success and low credit, first show the time-limit confirmation, which is
	 * accepted with the positive button.
	 */
	private void enrol(Activity detail) throws Exception {
		click(detail.findViewById(R.id.btn_receive));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("限时任务，请务必在规定时间内完成。", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** 发布者建好并付款的线下任务，执行者从首页进列表，点开它 */
	private Activity openBoost(int credit) throws Exception {
		// Each call creates a new publisher, so each test gets its own task even though the titles
		// are the same.
		pub = newPublisher(TestData.newPhone());
		long now = System.currentTimeMillis();
		id = TestData.json(TestData.call("POST", "/publishers/offlineboosts", TestData.form("title", "参观工厂", "discription", "看生产线",
				"contact", "13900000000", "sampleNum", "2", "award", "500", "receiveMethod", "短信", "adcode", "110101", "location", "北京",
				"longitude", "116.39", "latitude", "39.9", "startTime", String.valueOf(now), "stopTime", String.valueOf(now + 86400000L),
				"credit", String.valueOf(credit)), pub)).get("id").getAsString();
		TestData.call("POST", "/accounts/payments", TestData.form("type", "OFFLINEBOOST", "taskId", id), pub);
		executor = executor();
		Activity detail = openFromMain(R.id.rl_famous, "参观工厂");
		assertEquals(FamousDetailActivity.class, detail.getClass());
		return detail;
	}
}
