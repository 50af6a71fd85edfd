/*
 * Checks the "you were selected" notice for an errand. The executor is enrolled and selected on
 * the backend before login. After login, the test pulls the EnrollSelectedService intent that the
 * main screen started and runs the service by hand. It then follows the notice dialog into the
 * errand detail, which must show the accepted state.
 */
package cn.tm.execute;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.ErrandsDetailActivity;
import cn.tm.taskmall.services.EnrollSelectedService;

import static cn.tm.Screens.*;
import static cn.tm.execute.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectedTest {

	@Test
	public void selectedNoticeOpensTheErrand() throws Exception {
		String title = "买早饭" + System.nanoTime();
		String id = publish("errands", "contact", "13800000000", "award", "600", "title", title, "description", "两个包子");
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.call("POST", "/executors/errands/enrolls", TestData.form("errandId", id, "description", "我去"), token);
		TestData.call("POST", "/publishers/errands/selected/users", TestData.form("errandId", id, "uid", uid(token)), pubToken);
		TestData.startLoggedIn(phone, "abc123");

		// 主页开的服务：一开始就问一次有没有被选中
		Intent started;
		// Started services are queued in order; others started by the main screen are skipped
		// until the selection service appears. If it never starts, started becomes null and the
		// test fails.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!EnrollSelectedService.class.getName().equals(started.getComponent().getClassName()));
		// Robolectric does not run started services itself, so the service is built from the
		// captured intent and given one start command (flags 0, startId 1).
		ServiceController<EnrollSelectedService> service = Robolectric.buildService(EnrollSelectedService.class, started).create().startCommand(0, 1);
		try {
			Activity dialog = Launcher.settle();
			assertEquals(DialogActivity.class, dialog.getClass());
			assertTrue(texts(inDialog(R.id.tv_content)).toString().contains("您已被选中参与" + title));
			click(inDialog(R.id.tv_enter));
			Activity detail = Launcher.top();
			assertEquals(ErrandsDetailActivity.class, detail.getClass());
			assertTrue(Launcher.texts(detail).contains("已接单"));
		} finally {
			// Destroying the service in finally keeps it from outliving the test, even when an
			// assertion fails.
			service.destroy();
		}
	}
}
