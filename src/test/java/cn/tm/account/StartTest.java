/*
 * Covers three start-up paths. A stored account logs in silently and opens main. A first run shows
 * the guide and then a guest main screen. The splash offers an update whose download is refused
 * because the served payload is not a package. The is_user_guide_showed preference decides which
 * path a launch takes, so the tests set it or check it.
 */
package cn.tm.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.TestData;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.GuideActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.SplashActivity;
import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void storedAccountLogsInSilentlyAndOpensMain() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		TestData.newUser(phone, "abc123");
		// Launches with stored credentials, so the top activity must already be main with the user
		// set.
		Activity top = TestData.startLoggedIn(phone, "abc123");
		assertEquals(MainActivity.class, top.getClass());
		DataApplication app = (DataApplication) top.getApplication();
		assertNotNull(app.getCurrentUser());
		assertEquals(phone, app.getCurrentUser().username);
	}

	@Test
	public void firstRunShowsGuideThenMainAsGuest() throws Exception {
		// No backend is started and no guide flag is set, so the launch takes the first-run path.
		Activity guide = Launcher.launch();
		assertEquals(GuideActivity.class, guide.getClass());
		// A device id is created and stored on the first run.
		assertFalse(PreferencesUtils.getString(guide, "deviceId", "").isEmpty());
		((ViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(5);
		Launcher.settle();
		guide.findViewById(R.id.btn_start).performClick();
		Activity main = Launcher.settle();
		assertEquals(MainActivity.class, main.getClass());
		assertNull(((DataApplication) main.getApplication()).getCurrentUser());
		assertTrue(PreferencesUtils.getBoolean(main, "is_user_guide_showed", false));
	}

	@Test
	public void newerVersionOffersUpdateAndPackageCheckRejectsForeignFile() throws Exception {
		Launcher.startBackend();
		Launcher.backend.setNewVersion("9.9.9", "修复问题", "not a package".getBytes("UTF-8"));
		try {
			// Marks the guide as seen so the launch stops at the splash with the update dialog
			// instead of at the guide.
			PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "is_user_guide_showed", true);
			Activity top = Launcher.launch();
			assertEquals(SplashActivity.class, top.getClass());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertEquals("修复问题", shadowMessage(dialog));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Launcher.settle();
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
			// The rejected file must not be left at the download location.
			assertFalse(new File(Environment.getExternalStorageDirectory() + "/taskmall/" + Md5Utils.md5("taskmall") + ".apk").exists());
			// The default of true means this passes only if the flag was actually stored as false
			// after the failed update.
			assertFalse(PreferencesUtils.getBoolean(top, "is_user_guide_showed", true));
		} finally {
			// Clears the offered version so later tests against the same backend do not see an
			// update.
			Launcher.backend.setNewVersion(null, null, null);
		}
	}

	/**
	 * Reads the message through Robolectric's shadow, since AlertDialog has no public getter for
	 * it.
	 */
	private static String shadowMessage(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
	}
}
