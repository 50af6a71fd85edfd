/*
 * Shows short toasts through one shared static Toast. The Toast is created from the first caller's
 * context and then reused by changing its text.
 */
package cn.tm.taskmall.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	protected static Toast toast = null;
	private static String lastText;
	private static long lastShowTime = 0;
	private static long nowTime = 0;

	public static void showMessage(Context context, String text) {
		if (null == toast) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.show();
			lastShowTime = System.currentTimeMillis();
		} else {
			nowTime = System.currentTimeMillis();
			// Repeated text is shown again without calling setText. New text is stored in
			// lastText, set on the toast and then shown.
			if (text.equals(lastText)) {
				if (nowTime - lastShowTime > 0) {
					toast.show();
				}
			} else {
				lastText = text;
				toast.setText(text);
				toast.show();
			}
		}
		lastShowTime = nowTime;
	}

	public static void showMessageRes(Context context, int id) {
		showMessage(context, context.getString(id));
	}
}
