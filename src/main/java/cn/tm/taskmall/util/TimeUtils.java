/*
 * Single helper returning the current wall-clock time in epoch milliseconds.
 */
package cn.tm.taskmall.util;

public class TimeUtils {
	
	public static long currentMillis() {
		return System.currentTimeMillis();
	}
}
