/*
 * Robolectric test host that boots the app as a device would and drives its activities. launch
 * starts the backend server once per JVM, clears leftover screens, grants the manifest's
 * permissions and opens the launcher activity. open round-trips each Intent through a Parcel and
 * pushes an ActivityController on screens, pausing the previous top. settle runs the main looper
 * in 250 ms steps, opening activities the app started and popping finished ones with result
 * delivery, until twelve quiet rounds pass or 20 s of wall time elapse.
 */
package cn.tm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.HttpUtils;
import okhttp3.OkHttpClient;
import stub.server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * 宿主：在 Robolectric 里像设备一样启动应用。启动后台替身，授予用户在提示里会授予的权限，
 * 启动清单里的启动页，跟随应用打开的页面，运行主线程直到画面稳定，并打印当前页面和它可见的文字。
 * README 的启动命令运行 start()；测试用它的静态方法走真实页面。
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Static so every launch in one JVM shares the same server.
	 */
	public static BackendServer backend;
	/** 打开着的页面，最后一个在最上面 */
	public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Test
	public void start() throws Exception {
		launch();
		Activity top = top();
		System.out.println("当前页面: " + top.getClass().getName());
		for (String text : texts(top)) {
			System.out.println("  " + text);
		}
	}

	/** 启动后台替身（每个 JVM 一次），授权，启动启动页并运行到稳定 */
	public static Activity launch() throws Exception {
		startBackend();
		// 一个新进程：没有上一次留下的页面；设备有存储卡
		screens.clear();
		// Static state survives between launch calls in one JVM, so both page lists start empty.
		ActivityStack.getInstance().activities.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			// Grants every permission the manifest requests, so permission checks pass without any
			// prompt.
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(main);
		return settle();
	}

	public static void startBackend() {
		if (backend == null) {
			// Its base URL is published as the cn.tm.host system property.
			backend = BackendServer.start(0);
			System.setProperty("cn.tm.host", backend.baseUrl());
		}
	}

	/** 像设备一样打开一个页面 */
	public static Activity open(Intent intent) throws Exception {
		// 设备把 Intent 打包交给新页面，页面拿到的是副本
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The page receives a parcelled copy, so extras that cannot be parcelled fail here as on a
		// device, and later changes to the caller's Intent do not reach it.
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// A page that is finishing is skipped here; settle pauses and destroys it.
		if (top() != null && !top().isFinishing()) {
			screens.get(screens.size() - 1).pause().stop();
		}
		// setup runs create, start and resume on the new page.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		screens.add(controller);
		reportTop();
		return controller.get();
	}

	/** 运行主线程（后台替身在别的线程回答），跟随新打开的页面、关掉结束的页面，直到画面稳定 */
	public static Activity settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Ends after 12 consecutive rounds with nothing opened or closed, an idle looper and no
		// HTTP calls running, or when the 20 s deadline passes.
		while (quiet < 12 && System.currentTimeMillis() < deadline) {
			// Advances the looper clock 250 ms, running every task that falls due, including
			// delayed posts.
			looper.idleFor(Duration.ofMillis(250));
			boolean changed = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				// Intents without a component, such as implicit ones, are drained but not opened.
				if (next.getComponent() != null) {
					open(next);
					changed = true;
				}
			}
			// Walks from the top down so removing a page does not shift indices still to be
			// visited.
			for (int i = screens.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = screens.get(i);
				if (c.get().isFinishing()) {
					boolean wasTop = i == screens.size() - 1;
					screens.remove(i);
					if (wasTop) {
						// Only the top page is resumed; pages below were already paused and
						// stopped by open.
						c.pause().stop();
					}
					c.destroy();
					if (i > 0 && wasTop) {
						Activity caller = screens.get(i - 1).get();
						try {
							// Hands the finished page's result code and data to the page below, as
							// onActivityResult would on a device.
							shadowOf(caller).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
						} catch (RuntimeException notForResult) {
							// 不是为结果打开的页面
						}
						// The uncovered page restarts and resumes, becoming the new top.
						screens.get(i - 1).restart().resume();
					}
					changed = true;
				}
			}
			if (changed) {
				reportTop();
			}
			// Any change, pending looper work or running request resets the count to 0.
			quiet = changed || !looper.isIdle() || requestsInFlight() > 0 ? 0 : quiet + 1;
			// A real pause lets backend threads answer between rounds.
			Thread.sleep(50);
		}
		return top();
	}

	/** 像设备的 ActivityManager 一样报告最上面的页面 */
	private static void reportTop() {
		if (top() != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// Code that asks ActivityManager for running tasks sees the same top page as screens.
			task.topActivity = top().getComponentName();
			ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
			shadowOf(am).setTasks(Collections.singletonList(task));
		}
	}

	/** 应用正在等回答的请求数 */
	private static int requestsInFlight() throws Exception {
		// Reads HttpUtils' private static client by reflection; the field must hold an
		// OkHttpClient.
		Field client = HttpUtils.class.getDeclaredField("client");
		client.setAccessible(true);
		return ((OkHttpClient) client.get(null)).dispatcher().runningCallsCount();
	}

	public static Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** 页面上可见的文字 */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden or gone view is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
