// Stand-in for the Bugtags crash-reporting SDK: every call is accepted and nothing is reported.
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class Bugtags {
	public static final int BTGInvocationEventNone = 0;
	public static final int BTGInvocationEventBubble = 2;

	public static void start(String appKey, Application application, int invocationEvent) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
	}
}
