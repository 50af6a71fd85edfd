/*
 * Reports whether a service with exactly the given class name is among the ActivityManager's
 * running services; a missing manager or service list yields false.
 */
package cn.tm.taskmall.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 后台服务工具类
 */
public class ServiceUtils {

	/**
	 * 判断服务是否在运行
	 * 
	 * @param className 服务的完整类名，如 cn.tm.taskmall.services.NotificationService
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningServiceInfo> services = am
				.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			// Only the class name is compared, so a service with the same class name in another
			// app's process also matches.
			if (info.service != null && className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
