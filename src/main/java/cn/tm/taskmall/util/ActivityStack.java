/*
 * Keeps a process-wide list of activities that register themselves. exitApp walks that list to
 * stop five background services and finish every activity that is not already finishing, then ends
 * the process. getInstance creates the shared instance lazily on the first call.
 * getTopActivityName reads the class name of the top activity in the first running task.
 */
package cn.tm.taskmall.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.services.EnrollSelectedService;
import cn.tm.taskmall.services.InformationCollectionService;
import cn.tm.taskmall.services.NotificationService;
import cn.tm.taskmall.services.PatchService;
import cn.tm.taskmall.services.TimeoutService;

import java.util.ArrayList;

/**
 * 管理应用所有Activity的类：主要用于退出应用
 */
public class ActivityStack {
	private static ActivityStack instance;
	/**
	 * This list is public and mutable and is filled by addActivity and emptied by removeActivity.
	 */
	public ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * 获得ActivityStack对象
	 * 
	 * @return
	 */
	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	/**
	 * 把新建的Activity加到集合中
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// Null is ignored. An activity added twice is stored twice, and each removeActivity call
		// drops one occurrence.
		if (activity != null) {
			this.activities.add(activity);
		}
	}

	public void removeActivity(Activity a) {
		if (activities != null && activities.size() > 0) {
			activities.remove(a);
		}
	}

	/**
	 * 停止服务、关闭所有Activity并结束进程
	 */
	public void exitApp() {
		if (activities != null && activities.size() > 0) {
			// This is an indexed loop over the list, and the five service checks repeat for each
			// activity that is not already finishing.
			for (int i = 0; i < activities.size(); i++) {
				Activity activity = activities.get(i);
				if (activity != null && !activity.isFinishing()) {
					if (ServiceUtils
							.isServiceRunning(activity,
									"cn.tm.taskmall.services.NotificationService")) {
						LogUtils.logInfo("关闭NotificationService服务");
						activity.stopService(new Intent(activity,
								NotificationService.class));
					}
					if (ServiceUtils
							.isServiceRunning(activity,
									"cn.tm.taskmall.services.InformationCollectionService")) {
						activity.stopService(new Intent(activity,
								InformationCollectionService.class));
						LogUtils.logInfo("关闭InformationCollectionService服务");
					}
					if (ServiceUtils
							.isServiceRunning(activity,
									"cn.tm.taskmall.services.PatchService")) {
						activity.stopService(new Intent(activity,
								PatchService.class));
						LogUtils.logInfo("关闭PatchService服务");
					}
					if (ServiceUtils
							.isServiceRunning(activity,
									"cn.tm.taskmall.services.TimeoutService")) {
						activity.stopService(new Intent(activity,
								TimeoutService.class));
						LogUtils.logInfo("关闭TimeoutService服务");
					}
					if (ServiceUtils.isServiceRunning(activity,
							"cn.tm.taskmall.services.EnrollSelectedService")) {
						activity.stopService(new Intent(activity,
								EnrollSelectedService.class));
						LogUtils.logInfo("关闭EnrollSelectedService服务");
					}
					// MainActivity gets the plain finish. Other activities are tried as
					// BaseActivity with its finish(Activity) overload, and a ClassCastException or
					// any other exception falls back to the plain finish.
					if (activity instanceof MainActivity) {
						((MainActivity) activity).finish();
					} else {
						try {
							BaseActivity base = (BaseActivity) activity;
							base.finish(base);
						} catch (Exception e) {
							activity.finish();
						}
					}
				}
			}
		}
		// The process is ended after the loop even when the list is empty.
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 获取当前Activity名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getTopActivityName(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first running task is read, and an empty task list makes get(0) throw. On newer
		// Android versions getRunningTasks may return only the caller's own tasks.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		return cn.getClassName();
	}

}
