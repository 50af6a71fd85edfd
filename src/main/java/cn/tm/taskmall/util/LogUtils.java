/*
 * Splits each message into pieces of at most 3000 characters and writes every piece as its own
 * Logcat entry. The one-argument methods use the fixed tag "way", the two-argument ones use the
 * given tag.
 */
package cn.tm.taskmall.util;

import android.util.Log;

public class LogUtils {
	/**
	 * Public and static, so any caller can switch off logging for the whole process.
	 */
	public static boolean enabled = true;
	
	/**
	 * A 7000-character message is logged as indices 0–3000, 3000–6000 and 6000–7000, each trimmed,
	 * so whitespace at piece edges is lost; an empty message logs nothing and a null one throws
	 * NullPointerException.
	 */
	public static void logInfo(String info) {
		if (enabled) {
			int length = 3000;
			int start = 0;
			while (start < info.length()) {
				String infoPart = "";
				// Strict greater-than: when exactly 3000 characters remain, the else branch takes
				// the rest, which is the same text.
				if(info.length() > start + length) {
					infoPart = info.substring(start, start + length);
				} else {
					infoPart = info.substring(start);
				}
				start += length;
				Log.i("way", infoPart.trim());
			}
		}
	}
	
	public static void logDebug(String info) {
		if (enabled) {
			int length = 3000;
			int start = 0;
			while (start < info.length()) {
				String infoPart = "";
				if(info.length() > start + length) {
					infoPart = info.substring(start, start + length);
				} else {
					infoPart = info.substring(start);
				}
				start += length;
				Log.d("way", infoPart.trim());
			}
		}
	}
	
	public static void logError(String error) {
		if (enabled) {
			int length = 3000;
			int start = 0;
			while (start < error.length()) {
				String errorPart = "";
				if(error.length() > start + length) {
					errorPart = error.substring(start, start + length);
				} else {
					errorPart = error.substring(start);
				}
				start += length;
				Log.e("way", errorPart.trim());
			}
		}
	}
	
	public static void logInfo(String tag, String info) {
		if (enabled) {
			int length = 3000;
			int start = 0;
			while (start < info.length()) {
				String infoPart = "";
				if(info.length() > start + length) {
					infoPart = info.substring(start, start + length);
				} else {
					infoPart = info.substring(start);
				}
				start += length;
				Log.i(tag, infoPart.trim());
			}
		}
	}
	
	public static void logDebug(String tag, String info) {
		if (enabled) {
			int length = 3000;
			int start = 0;
			while (start < info.length()) {
				String infoPart = "";
				if(info.length() > start + length) {
					infoPart = info.substring(start, start + length);
				} else {
					infoPart = info.substring(start);
				}
				start += length;
				Log.d(tag, infoPart.trim());
			}
		}
	}
	
	public static void logError(String tag, String error) {
		if (enabled) {
			int length = 3000;
			int start = 0;
			while (start < error.length()) {
				String errorPart = "";
				if(error.length() > start + length) {
					errorPart = error.substring(start, start + length);
				} else {
					errorPart = error.substring(start);
				}
				start += length;
				Log.e(tag, errorPart.trim());
			}
		}
	}
}
