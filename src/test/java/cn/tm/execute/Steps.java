package cn.tm.execute;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.tm.Launcher;

/** 本包测试共用的操作：在列表里按文字找行、点行，收集一个视图里的文字 */
class Steps {
	/** 视图树里第一个可见、有内容的列表 */
	static ListView list(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > ((ListView) v).getHeaderViewsCount() + ((ListView) v).getFooterViewsCount())
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** 列表里显示这段文字的行的位置，没有时 -1 */
	static int find(ListView list, String text) {
		Adapter a = list.getAdapter();
		for (int p = list.getHeaderViewsCount(); p < a.getCount() - list.getFooterViewsCount(); p++)
			if (texts(a.getView(p, null, list)).contains(text))
				return p;
		return -1;
	}

	/** 这一行的视图（适配器新做的，点它里面的控件就像点屏幕上的那一行） */
	static View row(ListView list, String text) {
		int p = find(list, text);
		if (p < 0)
			throw new AssertionError("列表里没有 " + text);
		return list.getAdapter().getView(p, null, list);
	}

	/** 像用户那样点列表里显示这段文字的一行，然后等画面稳定 */
	static void tap(ListView list, String text) throws Exception {
		int p = find(list, text);
		if (p < 0)
			throw new AssertionError("列表里没有 " + text);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
		Launcher.settle();
	}

	static void click(View v) throws Exception {
		v.performClick();
		Launcher.settle();
	}

	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText() != null)
			out.add(((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** 相册里放 n 张图片；点图片格子最后一格，选“从相册选取”，在选择器里勾选全部并确定 */
	static void addImages(android.widget.AdapterView<?> grid, int n) throws Exception {
		final MatrixCursor images = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		for (int i = 0; i < n; i++) {
			File f = File.createTempFile("shot", ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
			}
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
		Dialog sheet = ShadowDialog.getLatestDialog();
		for (View v : all(sheet.getWindow().getDecorView(), TextView.class))
			if ("从相册选取".equals(((TextView) v).getText().toString()))
				click(v);
		Activity selector = Launcher.top();
		android.widget.GridView g = (android.widget.GridView) all(selector.getWindow().getDecorView(), android.widget.GridView.class).get(0);
		for (int i = 0; i < n; i++)
			g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
		click(all(selector.getWindow().getDecorView(), android.widget.Button.class).get(0));
	}

	static List<View> all(View root, Class<?> cls) {
		List<View> out = new ArrayList<>();
		if (cls.isInstance(root))
			out.add(root);
		if (root instanceof ViewGroup && !(root instanceof android.widget.AbsListView))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(all(((ViewGroup) root).getChildAt(i), cls));
		return out;
	}
}
