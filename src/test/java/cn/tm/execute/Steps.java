/*
 * Shared helpers for this package's tests. publish creates and pays tasks as a single JVM-wide
 * publisher, whose backend and funds are set up on first use. The find helpers walk visible view
 * trees of activities or the latest dialog. record simulates holding the record button for one
 * second. openParceled reopens the app's last started activity through a Parcel round trip so its
 * extras are copies.
 */
package cn.tm.execute;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

import cn.tm.Launcher;
import cn.tm.TestData;
import cn.tm.taskmall.view.AudioRecordManager;

/** 本目录测试共用的准备和点按：发布者在替身上开出并付清任务，执行者走应用的真实页面（通用的点按在 cn.tm.Screens） */
final class Steps {
	/**
	 * Static and lazily set by the first publish, so every test in the JVM shares one funded
	 * publisher.
	 */
	static String pubToken, pubUid;

	/** 发布者（每个 JVM 一个，充足余额）在替身上开出一个任务并付款，返回任务 id */
	static String publish(String kind, String... fields) throws Exception {
		// Only the first call starts the backend and creates and funds the publisher; later calls
		// reuse pubToken.
		if (pubToken == null) {
			Launcher.startBackend();
			pubToken = TestData.newUser(TestData.newPhone(), "abc123");
			TestData.fund(pubToken, 10000000);
			pubUid = uid(pubToken);
		}
		String id = TestData.json(TestData.call("POST", "/publishers/" + kind, TestData.form(fields), pubToken)).get("id").getAsString();
		// Errands and others are paid through kind/payments with the id in a form field named
		// errandId or otherId. Every other kind is paid through a path containing the id and an
		// empty body.
		if ("errands".equals(kind) || "others".equals(kind)) {
			TestData.call("POST", "/publishers/" + kind + "/payments", TestData.form("errands".equals(kind) ? "errandId" : "otherId", id), pubToken);
		} else {
			TestData.call("POST", "/publishers/" + kind + "/" + id + "/payments", "", pubToken);
		}
		return id;
	}

	static String uid(String token) throws Exception {
		return TestData.json(TestData.call("GET", "/users", null, token)).get("id").getAsString();
	}

	/** 页面里可见的第一个 id 为 id 的视图 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(Activity a, int id) {
		return (T) find(a.getWindow().getDecorView(), id);
	}

	/** 最近显示着的对话框里 id 为 id 的视图 */
	@SuppressWarnings("unchecked")
	static <T extends View> T inDialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog was shown or the latest one is no longer showing.
		return d == null || !d.isShowing() ? null : (T) find(d.getWindow().getDecorView(), id);
	}

	/**
	 * A depth-first search that returns the first match. A view that is not VISIBLE hides its
	 * whole subtree, even if a child carries the id.
	 */
	static View find(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** 按住录音键说一秒话再松开；录音机替身不写文件，这里替它写出录下的文件 */
	static void record(View button) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The down event followed by a long click starts recording; the looper is idled so the
		// recording start actually runs.
		button.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The recorder writes no file, so a small file is written at the path it reports.
		Files.write(new File(AudioRecordManager.getInstanse(true).getCurrentFilePath()).toPath(), new byte[] { 1, 2, 3 });
		// A real one-second sleep, so that the up event at t + 1000 ends a one-second recording.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		Launcher.settle();
	}

	/** 像设备那样把应用刚打开的页面的 Intent 经过 Parcel 传过去再打开（附带的列表是一份拷贝） */
	static Activity openParceled() throws Exception {
		// Takes the next activity intent the app started; it is null if none is queued.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Parcel p = Parcel.obtain();
		sent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		Launcher.open(copy);
		return Launcher.settle();
	}
}
