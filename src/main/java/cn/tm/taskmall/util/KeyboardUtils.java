/*
 * Hides the soft keyboard for an Activity's window; any other Context returns without doing
 * anything.
 */
package cn.tm.taskmall.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具类
 */
public class KeyboardUtils {

	/**
	 * 关闭软键盘。传入Activity时取其当前焦点所在窗口，否则什么也不做。
	 */
	public static void hideKeyboard(Context context) {
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		View view = activity.getCurrentFocus();
		// With nothing focused, the decor view still supplies this window's token, so the keyboard
		// is hidden anyway.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
