package cn.tm.execute2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

import cn.tm.Launcher;
import cn.tm.TestData;
import cn.tm.taskmall.view.AudioRecordManager;

/** 本目录测试共用的准备和点按：发布者在替身上开出并付清任务，执行者走应用的真实页面 */
final class Steps {
	static String pubToken, pubUid;

	/** 发布者（每个 JVM 一个，充足余额）在替身上开出一个任务并付款，返回任务 id */
	static String publish(String kind, String... fields) throws Exception {
		if (pubToken == null) {
			Launcher.startBackend();
			pubToken = TestData.newUser(TestData.newPhone(), "abc123");
			TestData.fund(pubToken, 10000000);
			pubUid = uid(pubToken);
		}
		String id = TestData.json(TestData.call("POST", "/publishers/" + kind, TestData.form(fields), pubToken)).get("id").getAsString();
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

	/** 执行者：新用户登录后停在主页，返回 token */
	static String executor() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		String token = TestData.newUser(phone, "abc123");
		TestData.startLoggedIn(phone, "abc123");
		return token;
	}

	/** 点一下并等画面稳定 */
	static Activity click(View v) throws Exception {
		v.performClick();
		return Launcher.settle();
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
		return d == null || !d.isShowing() ? null : (T) find(d.getWindow().getDecorView(), id);
	}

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

	/** 点图片格子的最后一格（添加），从相册选 n 张放好的图片 */
	static void addImages(android.widget.AdapterView<?> grid, int n) throws Exception {
		final MatrixCursor images = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		for (int i = 0; i < n; i++) {
			File f = File.createTempFile("img", ".jpg");
			Files.write(f.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
			images.addRow(new Object[] { f.getPath() });
		}
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return images;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选取");
		Activity selector = Launcher.settle();
		android.widget.GridView g = (android.widget.GridView) ((ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		for (int i = 0; i < n; i++) {
			g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
		}
		click(((ViewGroup) g.getParent()).getChildAt(0));
	}

	/** 按住录音键说一秒话再松开；录音机替身不写文件，这里替它写出录下的文件 */
	static void record(View button) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Files.write(new File(AudioRecordManager.getInstanse(true).getCurrentFilePath()).toPath(), new byte[] { 1, 2, 3 });
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		Launcher.settle();
	}

	/** 点视图里文字为 text 的那个 */
	static void tapText(View root, String text) throws Exception {
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
			click(root);
			return;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View c = ((ViewGroup) root).getChildAt(i);
				if (texts(c).contains(text)) {
					tapText(c, text);
					return;
				}
			}
		}
		throw new AssertionError("没有 " + text);
	}

	/** 点列表里文字含 text 的那一行 */
	static Activity clickRow(ListView list, String text) throws Exception {
		tapRow(list, text);
		return Launcher.settle();
	}

	/** 点列表里文字含 text 的那一行，不等画面 */
	static void tapRow(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("列表里没有 " + text);
	}

	/** 像设备那样把应用刚打开的页面的 Intent 经过 Parcel 传过去再打开（附带的列表是一份拷贝） */
	static Activity openParceled() throws Exception {
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Parcel p = Parcel.obtain();
		sent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		Launcher.open(copy);
		return Launcher.settle();
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof android.widget.TextView) {
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
