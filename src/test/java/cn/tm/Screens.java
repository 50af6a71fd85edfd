/*
 * Shared helpers for the tests, which drive the app the way a user would: typing, clicking, and
 * tapping list rows or dialog text picked out by what they display, then waiting through
 * Launcher.settle. Text search walks only visible views, depth-first. List rows are matched by
 * building fresh row views from the adapter, not by reading the rows on screen. Setup helpers
 * start the backend, create executors and publishers through TestData, and create and pay tasks
 * over HTTP. The publisher then opens a task in the app via My → My releases, picks an applicant
 * and confirms completion.
 */
package cn.tm;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.tm.taskmall.activity.EnrollNumActivity;
import cn.tm.taskmall.activity.MyReleaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 各目录测试共用的操作：像用户那样填字、点按、在列表里按文字找行、点对话框里的文字、从相册选图片；
 * 发布者在替身上开出任务，再从“我的 → 我的发布”打开它、选报名者并确认完成。
 */
public class Screens {
	/**
	 * Casts the found view to EditText, so the id must belong to an edit field or a
	 * ClassCastException is thrown.
	 */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 点一下并等画面稳定，返回最上面的页面 */
	public static Activity click(View v) throws Exception {
		v.performClick();
		return Launcher.settle();
	}

	/** 视图里可见的文字（去掉首尾空白），按出现顺序 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// An invisible or gone view hides its whole subtree, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons and edit fields are TextViews too, so their labels and contents are included as
		// well.
		if (view instanceof TextView && ((TextView) view).getText() != null)
			out.add(((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** 视图树里某类的视图，按出现顺序（不进列表的行） */
	public static <T extends View> List<T> all(View root, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(root))
			out.add(cls.cast(root));
		// Rows of lists and grids are never searched, because AbsListView children are recycled
		// row views. Callers build rows with getView instead, as addImages does for the picker
		// grid.
		if (root instanceof ViewGroup && !(root instanceof AbsListView))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(all(((ViewGroup) root).getChildAt(i), cls));
		return out;
	}

	/** 视图树里第一个可见、有内容的列表 */
	public static ListView list(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// The adapter count includes header and footer views, so a list qualifies only with at
		// least one data row. For example, one header, no footers and a count of 1 is skipped.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > ((ListView) v).getHeaderViewsCount() + ((ListView) v).getFooterViewsCount())
			return (ListView) v;
		// The search is depth-first, so the first qualifying list in layout order wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** 列表里显示这段文字的行的位置，没有时 -1 */
	public static int find(ListView list, String text) {
		Adapter a = list.getAdapter();
		// Only data positions are tried, but the returned value is the adapter position including
		// headers, ready for performItemClick.
		for (int p = list.getHeaderViewsCount(); p < a.getCount() - list.getFooterViewsCount(); p++)
			if (texts(a.getView(p, null, list)).contains(text))
				return p;
		return -1;
	}

	/** 这一行的视图（适配器新做的，点它里面的控件就像点屏幕上的那一行） */
	public static View row(ListView list, String text) {
		int p = find(list, text);
		if (p < 0)
			throw new AssertionError("列表里没有 " + text);
		return list.getAdapter().getView(p, null, list);
	}

	/** 像用户那样点列表里显示这段文字的一行，不等画面 */
	public static void tapRow(ListView list, String text) {
		int p = find(list, text);
		if (p < 0)
			throw new AssertionError("列表里没有 " + text);
		// performItemClick with the row, adapter position and item id runs the list's
		// OnItemClickListener as a tap would, without scrolling the row into view.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	/** 点列表里显示这段文字的一行，然后等画面稳定 */
	public static Activity tap(ListView list, String text) throws Exception {
		tapRow(list, text);
		return Launcher.settle();
	}

	/** 点列表里文字含 text 的第一行（问答的行显示“[类别]标题”），然后等画面稳定 */
	public static Activity tapContaining(ListView list, String text) throws Exception {
		Adapter a = list.getAdapter();
		for (int p = list.getHeaderViewsCount(); p < a.getCount() - list.getFooterViewsCount(); p++) {
			View row = a.getView(p, null, list);
			// Matches against the list's string form, e.g. "[[类别]标题, 3]", so text may be part of
			// any entry.
			if (texts(row).toString().contains(text)) {
				list.performItemClick(row, p, a.getItemId(p));
				return Launcher.settle();
			}
		}
		throw new AssertionError("列表里没有 " + text);
	}

	/** 点最近一个对话框里写着 text 的文字，然后等画面稳定 */
	public static void tapDialog(String text) throws Exception {
		// Only the latest dialog is searched, and its text must equal text exactly, untrimmed.
		for (TextView v : all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
			if (text.equals(v.getText().toString())) {
				click(v);
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** 相册里放 n 张图片；点 target（图片格子时点最后一格“添加”），选“从相册选取”，在选择器里勾选 n 张并确定 */
	public static void addImages(View target, int n) throws Exception {
		// Each cursor row holds only a file path in the DATA column.
		final MatrixCursor images = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		for (int i = 0; i < n; i++) {
			// Real 8x8 PNG files are written to temp files so that each path points to a decodable
			// image.
			File f = File.createTempFile("img", ".png");
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
			images.addRow(new Object[] { f.getPath() });
		}
		// The provider is registered before the click so the picker's query finds it. Every query,
		// whatever its uri or selection, returns this same cursor.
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
		// For an image grid, the last cell is the add cell; it is clicked with a null view and id
		// 0.
		if (target instanceof AdapterView) {
			AdapterView<?> grid = (AdapterView<?>) target;
			grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		} else {
			target.performClick();
		}
		tapDialog("从相册选取");
		// Once the dialog choice has settled, the top activity is taken to be the picker.
		Activity selector = Launcher.top();
		GridView g = all(selector.getWindow().getDecorView(), GridView.class).get(0);
		// Cells 0 to n-1 are ticked with an id equal to their position, then the first Button in
		// the picker window is clicked to confirm.
		for (int i = 0; i < n; i++)
			g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
		click(all(selector.getWindow().getDecorView(), Button.class).get(0));
	}

	/** 执行者：新用户登录后停在主页，返回 token */
	public static String executor() throws Exception {
		Launcher.startBackend();
		String phone = TestData.newPhone();
		// The returned token comes from TestData.newUser's own login, not from the app's
		// preferences.
		String token = TestData.newUser(phone, "abc123");
		TestData.startLoggedIn(phone, "abc123");
		return token;
	}

	/** 在主页上点入口 tile，在打开的列表里点显示 title 的一行，返回打开的页面 */
	public static Activity openFromMain(int tile, String title) throws Exception {
		Activity main = Launcher.top();
		click(main.findViewById(tile));
		// The list is searched for in the main activity's window, so the tile must show its list
		// inside main rather than in a new activity.
		return tap(list(main.getWindow().getDecorView()), title);
	}

	/** 发布者：在替身上注册并充值 100 元，返回 token */
	public static String newPublisher(String phone) throws Exception {
		Launcher.startBackend();
		String token = TestData.newUser(phone, "abc123");
		// fund takes cents, so 10000 is 100 yuan.
		TestData.fund(token, 10000);
		return token;
	}

	/** 发布者在替身上建一个未支付的任务（标题、报酬、说明取默认，more 补充），返回任务 id */
	public static String createTask(String token, String kind, String... more) throws Exception {
		String[] kv = { "title", "测试任务", "award", "200", "description", "任务说明" };
		// Defaults come first and more is appended after them, so more must hold key/value pairs.
		// For example, ("num", "3") makes an eight-entry form.
		String[] all = Arrays.copyOf(kv, kv.length + more.length);
		System.arraycopy(more, 0, all, kv.length, more.length);
		return TestData.json(TestData.call("POST", "/publishers/" + kind, TestData.form(all), token)).get("id").getAsString();
	}

	/** 发布者在替身上建一个任务并用余额支付，返回任务 id */
	public static String publishTask(String token, String kind, String... more) throws Exception {
		String id = createTask(token, kind, more);
		// Pays from the balance, so the publisher must already be funded, for example through
		// newPublisher.
		TestData.call("POST", "/accounts/payments", TestData.form("taskId", id), token);
		return id;
	}

	/** 替身上这个地址已没有东西：GET 答 404 */
	public static void assertGone(String token, String path) throws Exception {
		try {
			TestData.call("GET", path, null, token);
			// fail throws an AssertionError, not an IllegalStateException, so it escapes the catch
			// below.
			fail(path + " still there");
		} catch (IllegalStateException gone) {
			// TestData.call puts the status code into the exception message.
			assertTrue(gone.getMessage().contains("404"));
		}
	}

	/** 发布者启动应用：我的 → 我的发布 */
	public static Activity myReleases(String phone) throws Exception {
		Activity top = TestData.startLoggedIn(phone, "abc123");
		// Both buttons are looked up on the same top activity, so the release button must sit in
		// the main page's My tab.
		top.findViewById(R.id.rb_my).performClick();
		Launcher.settle();
		top.findViewById(R.id.btn_release).performClick();
		top = Launcher.settle();
		assertEquals(MyReleaseActivity.class, top.getClass());
		return top;
	}

	/** 点我的发布列表第 pos 项，不等画面 */
	public static void tapTask(Activity releases, int pos) {
		ListView list = releases.findViewById(R.id.lv_list);
		// pos counts data rows only. The header count is added here for the click position, while
		// row adds it on its own.
		int p = pos + list.getHeaderViewsCount();
		list.performItemClick(row(releases, R.id.lv_list, pos), p, list.getAdapter().getItemId(p));
	}

	/** 点我的发布列表第 pos 项，打开管理页 */
	public static Activity openTask(Activity releases, int pos) throws Exception {
		tapTask(releases, pos);
		return Launcher.settle();
	}

	/** 管理页上点报名人数，选第一个报名者并确定；回到管理页后确认任务完成 */
	public static void chooseEnrolledAndConfirm(Activity manage) throws Exception {
		manage.findViewById(R.id.btn_apply_num).performClick();
		Activity top = Launcher.settle();
		assertEquals(EnrollNumActivity.class, top.getClass());
		// Presses the choose button on a freshly built first row, then the enter button, then the
		// enter text in the confirmation dialog.
		row(top, R.id.lv_deatil, 0).findViewById(R.id.btn_choose).performClick();
		top.findViewById(R.id.btn_enter).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_enter).performClick();
		top = Launcher.settle();
		// After confirming, the settled top page must be of the manage page's class again.
		assertEquals(manage.getClass(), top.getClass());
		top.findViewById(R.id.btn_receive).performClick();
		// Completion is confirmed through the positive button of the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
	}

	/** 列表 listId 的第 pos 项（不算表头）的视图 */
	public static View row(Activity a, int listId, int pos) {
		ListView list = a.findViewById(listId);
		// pos excludes headers, so with one header pos 0 becomes adapter position 1.
		int p = pos + list.getHeaderViewsCount();
		return list.getAdapter().getView(p, null, list);
	}
}
