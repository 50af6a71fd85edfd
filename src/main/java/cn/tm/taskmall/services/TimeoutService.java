/*
 * When started with action "timeout", ends the session: it finishes every tracked activity, clears
 * the current user on the application, and then stops itself. Any other start, including a null
 * intent, only stops the service.
 */
package cn.tm.taskmall.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.util.ActivityStack;
import cn.tm.taskmall.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 后台超时服务。MainActivity 在应用退到后台或熄屏时用 AlarmManager 定时十分钟后启动本服务
 * （extra "action" 为 "timeout"），回到前台时取消定时。超时后结束会话：关闭所有界面并清除内存中的当前用户，
 * 下次打开应用从启动页重新登录。
 */
public class TimeoutService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "timeout".equals(intent.getStringExtra("action"))) {
			LogUtils.logInfo("后台超时，结束会话");
			// 复制一份再遍历，finish 会把界面从 ActivityStack 中移除
			List<Activity> activities = new ArrayList<Activity>(ActivityStack.getInstance().activities);
			for (Activity activity : activities) {
				// Null and already-finishing entries are skipped; BaseActivity subclasses go
				// through their own finish(Activity) instead of the plain finish().
				if (activity != null && !activity.isFinishing()) {
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).finish(activity);
					} else {
						activity.finish();
					}
				}
			}
			((DataApplication) getApplication()).setCurrentUser(null);
		}
		stopSelf(startId);
		// Not sticky, so the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}
}
