package cn.tm.account;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.tm.Launcher;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void storedAccountLogsInSilentlyAndOpensMain() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		Activity top = TestData.startLoggedIn(phone, "abc123");
		assertEquals(MainActivity.class, top.getClass());
		DataApplication app = (DataApplication) top.getApplication();
		assertNotNull(app.getCurrentUser());
		assertEquals(phone, app.getCurrentUser().username);
	}
}
