/*
 * Reads and writes single values in the private SharedPreferences file "config", which the other
 * utilities here use for credentials, token, device id and location. Each call fetches the
 * preferences from the Context again.
 */
package cn.tm.taskmall.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
		
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		 SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		 return sp.getBoolean(key, defValue);
	}
	
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread; its success flag is ignored.
		sp.edit().putBoolean(key, value).commit();
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}
	
	public static String getString(Context context, String key, String defValue) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}
	
	public static void putInt(Context context, String key, int value) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		sp.edit().putInt(key, value).commit();
	}
	
	/**
	 * The third argument is the default returned when key is absent.
	 */
	public static int getInt(Context context, String key, int value) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return sp.getInt(key, value);
	}
}
