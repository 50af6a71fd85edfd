/*
 * Covers the user-side app's messaging, push handling and background services under Robolectric.
 * start registers a new user, saves its UID preference and lands on MainActivity; other users then
 * post messages or tasks through TestData. Tests either click through screens or start, as the
 * system would, the services the app asked to start, via startRecordedService. Services started
 * that way are destroyed after each test, and several tests poll Launcher.settle against a
 * wall-clock deadline until a backend or file condition holds. phone, token and uid are filled by
 * start, so messageFromOther must run after it.
 */
package cn.tm.message;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import cn.tm.Launcher;
import cn.tm.R;
import cn.tm.Screens;
import cn.tm.TestData;
import cn.tm.taskmall.activity.ChatActivity;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.NotificationActivity;
import cn.tm.taskmall.activity.OtherDetailActivity;
import cn.tm.taskmall.activity.SplashActivity;
import cn.tm.taskmall.db.dao.ChatContentDao;
import cn.tm.taskmall.receiver.MyPushReceiver;
import cn.tm.taskmall.services.InformationCollectionService;
import cn.tm.taskmall.services.NotificationService;
import cn.tm.taskmall.services.PatchService;
import cn.tm.taskmall.util.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Filled by start; each test gets its own user.
	 */
	private String phone;
	private String token;
	private String uid;

	/** 记住账号的用户启动应用，停在主页 */
	private MainActivity start() throws Exception {
		Launcher.startBackend();
		phone = TestData.newPhone();
		token = TestData.newUser(phone, "abc123");
		uid = TestData.json(TestData.call("GET", "/users", null, token)).get("id").getAsString();
		// Saved under UID before the logged-in start, alongside the account itself.
		PreferencesUtils.putString(RuntimeEnvironment.getApplication(), "UID", uid);
		Activity top = TestData.startLoggedIn(phone, "abc123");
		assertEquals(MainActivity.class, top.getClass());
		return (MainActivity) top;
	}

	/** 另一个用户给当前用户发一条私信 */
	private String messageFromOther(String content) throws Exception {
		String other = TestData.newUser(TestData.newPhone(), "abc123");
		// Sent as the other user, so it lands as an unread private message for uid.
		TestData.call("POST", "/notifications", TestData.form("toUid", uid, "content", content), other);
		// Returns the sender's id, which the chat tests use as toUid and as the chat's uid extra.
		return TestData.json(TestData.call("GET", "/users", null, other)).get("id").getAsString();
	}

	/** 发布者发布并付款的其它任务 */
	private static String paidOther(String publisher, String title) throws Exception {
		// award 1000, one sample and a stop time one day ahead; callers fund the publisher first,
		// since the payment below charges them.
		String taskId = TestData.json(TestData.call("POST", "/publishers/others", TestData.form("title", title, "description", "周末",
				"award", "1000", "sampleNum", "1", "stopTime", String.valueOf(System.currentTimeMillis() + 86400000L)), publisher)).get("id").getAsString();
		TestData.call("POST", "/publishers/others/payments", TestData.form("otherId", taskId), publisher);
		return taskId;
	}

	/**
	 * Services built by startRecordedService, kept so they can be destroyed after the test.
	 */
	private final java.util.List<Service> services = new java.util.ArrayList<>();

	@org.junit.After
	public void stopServices() {
		for (Service service : services) {
			// Calls onDestroy on each service started in this test once it ends.
			service.onDestroy();
		}
	}

	/** 把应用请求启动的某个服务像系统一样启动起来 */
	private Service startRecordedService(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains the queue of service starts the app asked for; intents for other classes are
		// taken and dropped, so a later call cannot find them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				// create then startCommand(0, 1) runs the same lifecycle the system would for the
				// first start.
				Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
				services.add(service);
				return service;
			}
		}
		// Fails the test when the app never asked to start that service.
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	@Test
	public void unreadBadgeFollowsTheNotificationService() throws Exception {
		MainActivity main = start();
		messageFromOther("你好");
		startRecordedService(NotificationService.class);
		Launcher.settle();
		// unreadNum is read as a field, so it reflects what the service's result set, with no UI
		// in between.
		assertEquals(1, main.unreadNum);
	}

	@Test
	public void messageCentreAnswersTheUnreadCount() throws Exception {
		MainActivity main = start();
		// Set directly so the value handed to the centre is known.
		main.unreadNum = 3;
		main.findViewById(R.id.btn_right).performClick();
		Activity centre = Launcher.settle();
		assertEquals(NotificationActivity.class, centre.getClass());
		// The centre receives the count as the unreadNum extra; -1 would mean it was never passed.
		assertEquals(3, centre.getIntent().getIntExtra("unreadNum", -1));
		centre.onBackPressed();
		assertEquals(MainActivity.class, Launcher.settle().getClass());
		// Going back leaves MainActivity's count at 3.
		assertEquals(3, main.unreadNum);
	}

	@Test
	public void messageCentreListsChatsAndNotices() throws Exception {
		MainActivity main = start();
		String other = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.fund(other, 100000);
		String taskId = paidOther(other, "取快递");
		TestData.call("POST", "/executors/others/enrolls", TestData.form("otherId", taskId, "description", "我去"), token);
		// Selecting the user for the task creates the system notice checked below.
		TestData.call("POST", "/publishers/others/selected/users", TestData.form("otherId", taskId, "uid", uid), other);
		TestData.call("POST", "/notifications", TestData.form("toUid", uid, "content", "在吗"), other);
		// Two messages from the same sender should appear as one row marked 2 unread.
		TestData.call("POST", "/notifications", TestData.form("toUid", uid, "content", "明天见"), other);
		main.findViewById(R.id.btn_right).performClick();
		ListView list = Screens.list(Launcher.settle().getWindow().getDecorView());
		assertTrue(Screens.find(list, "恭喜您，您已被选中参与取快递任务，快去看看吧！") >= 0);
		// The row's first text carries the 【2条未读】 prefix, the 2 matching the two messages just
		// sent.
		assertTrue(Screens.texts(Screens.row(list, "明天见")).get(0).startsWith("【2条未读】私信"));
		Activity chat = Screens.tap(list, "明天见");
		assertEquals(ChatActivity.class, chat.getClass());
		assertTrue(Launcher.texts(chat).contains("在吗"));
	}

	@Test
	public void chatSendsReceivesByPollingAndKeepsHistory() throws Exception {
		MainActivity main = start();
		String other = messageFromOther("在吗");
		// 私信页面由 BaseActivity.getNotifications 打开，这里用它给的同样的 Intent
		String info = TestData.call("GET", "/notifications/users?toUid=" + other, null, token);
		Intent intent = new Intent(main, ChatActivity.class).putExtra("uid", other)
				.putExtra("chatInfo", new com.google.gson.Gson().fromJson(info, cn.tm.taskmall.entity.ChatUsersInfo.class));
		Activity chat = Launcher.open(intent);
		Launcher.settle();
		assertTrue(Launcher.texts(chat).contains("在吗"));
		((EditText) chat.findViewById(R.id.et_content)).setText("我在");
		chat.findViewById(R.id.btn_send).performClick();
		Launcher.settle();
		// The sent message appears when the conversation is read back from the backend.
		assertTrue(TestData.call("GET", "/notifications?chatListId=" + TestData.json(info).get("chatListId").getAsString(), null, token).contains("我在"));
		// A non-empty ChatContentDao query shows the message history was also stored on the
		// device.
		assertFalse(new ChatContentDao(chat).queryContents(0, TestData.json(info).get("chatListId").getAsString()).isEmpty());
	}

	@Test
	public void feedbackOpensTheAdminChat() throws Exception {
		MainActivity main = start();
		// Checking rb_my switches to the tab that holds tv_feedback.
		main.getContentFragment().radioGroup.check(R.id.rb_my);
		Launcher.settle();
		main.findViewById(R.id.tv_feedback).performClick();
		Activity chat = Launcher.settle();
		assertEquals(ChatActivity.class, chat.getClass());
		((EditText) chat.findViewById(R.id.et_content)).setText("建议");
		chat.findViewById(R.id.btn_send).performClick();
		Launcher.settle();
		String admin = TestData.json(TestData.call("GET", "/notifications/users?toUid=00000000000000000000000000000000", null, token)).get("chatListId").getAsString();
		assertTrue(TestData.call("GET", "/notifications?chatListId=" + admin, null, token).contains("建议"));
	}

	@Test
	public void pushAlertOpensTheTaskItNames() throws Exception {
		MainActivity main = start();
		String publisher = TestData.newUser(TestData.newPhone(), "abc123");
		TestData.fund(publisher, 100000);
		String taskId = paidOther(publisher, "帮忙搬家");
		// A JPush message broadcast sent explicitly to MyPushReceiver; EXTRA_EXTRA names the task,
		// its type OTHER, status OPENED and the user's role EXECUTOR.
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setClass(main, MyPushReceiver.class)
				.putExtra(JPushInterface.EXTRA_MESSAGE, "有新任务")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"taskId\":\"" + taskId + "\",\"taskType\":\"OTHER\",\"taskStatus\":\"OPENED\","
						+ "\"taskIdentity\":\"EXECUTOR\",\"addTime\":" + System.currentTimeMillis() + "}");
		main.sendBroadcast(push);
		assertEquals(DialogActivity.class, Launcher.settle().getClass());
		// tv_sel on the alert opens the detail screen of the task named in the push.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sel).performClick();
		assertEquals(OtherDetailActivity.class, Launcher.settle().getClass());
	}

	@Test
	public void tappedNotificationOpensSplashOnlyFromAnotherApp() throws Exception {
		MainActivity main = start();
		Application app = RuntimeEnvironment.getApplication();
		// A notification-opened broadcast with an empty extra, sent twice below under different
		// foreground states.
		Intent tap = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setClass(main, MyPushReceiver.class)
				.putExtra(JPushInterface.EXTRA_EXTRA, "");
		main.sendBroadcast(tap);
		// Idling the main looper delivers the broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// While the app itself is in front, a tap on the notification starts no activity.
		assertNull(shadowOf(app).peekNextStartedActivity());
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
		// Makes the activity manager report another app's screen at the top of the running tasks.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		main.sendBroadcast(tap);
		shadowOf(Looper.getMainLooper()).idle();
		// Now the same tap starts SplashActivity.
		assertEquals(SplashActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void patchIsDownloadedOnlyWhenTheServerKnowsOne() throws Exception {
		start();
		Application app = RuntimeEnvironment.getApplication();
		// Stores PatchVersion 1 locally while the backend offers patch 2, so the service has a
		// newer patch to fetch.
		PreferencesUtils.putInt(app, "PatchVersion", 1);
		Launcher.backend.setPatch(2, "patch".getBytes());
		startRecordedService(PatchService.class);
		// The download runs in the background, so the test settles in a loop for up to 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		File dir = new File(app.getFilesDir(), "patch");
		// list returns null while the patch directory does not exist yet.
		while ((dir.list() == null || dir.list().length == 0) && System.currentTimeMillis() < deadline) {
			Launcher.settle();
		}
		assertNotNull(dir.list());
		// Exactly one file means the patch was stored once.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void locationLabelIsSentWithTheFix() throws Exception {
		AMapLocation fix = new AMapLocation("gps");
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setAdCode("310101");
		// setLastKnownForTest hands the location client a preset position with adcode 310101.
		AMapLocationClient.setLastKnownForTest(fix);
		// 新的进程：应用静态保存的定位监听还拿着上一个测试的 Context
		java.lang.reflect.Field listener = cn.tm.taskmall.util.LocationUtils.class.getDeclaredField("locationListener");
		listener.setAccessible(true);
		listener.set(null, null);
		try {
			start();
			startRecordedService(InformationCollectionService.class);
			// Settles for up to 30 seconds until the backend has stored a location label for uid.
			long deadline = System.currentTimeMillis() + 30000;
			while (Launcher.backend.lastLocationLabel(uid) == null && System.currentTimeMillis() < deadline) {
				Launcher.settle();
			}
			assertEquals("310101", Launcher.backend.lastLocationLabel(uid).get("adcode").getAsString());
		} finally {
			// Cleared in finally so the preset position never leaks into later tests, even when
			// this one fails.
			AMapLocationClient.setLastKnownForTest(null);
		}
	}

	@Test
	public void backgroundTimeoutEndsTheSession() throws Exception {
		MainActivity main = start();
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
		// Reports another app on top, the same trick as the notification test, so the app counts
		// itself as in the background.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		// Pauses and stops the top tracked screen, as leaving the app would.
		Launcher.screens.get(Launcher.screens.size() - 1).pause().stop();
		// Going to the background should schedule an alarm; its PendingIntent is fired by hand.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		alarm.operation.send();
		// The alarm asks for TimeoutService; starting it ends the session, so MainActivity is
		// finishing.
		startRecordedService(cn.tm.taskmall.services.TimeoutService.class);
		assertTrue(main.isFinishing());
	}
}
