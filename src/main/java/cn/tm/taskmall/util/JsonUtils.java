/*
 * Tests whether text parses as JSON using org.json, first as an object and then as an array.
 */
package cn.tm.taskmall.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 判断字符串是否是Json格式 利用JSONObject,JSONArray 的构造函数判断。需要导入org.json包
 * 
 */
public class JsonUtils {
	/**
	 * 判断是否为Json格式
	 * 
	 * @param content
	 * @return 是Json格式，返回true,否则，返回false
	 */
	public static boolean isJson(String content) {
		try {
			JSONObject jsonStr = new JSONObject(content);
			System.out.println(content);
			return true;
		} catch (JSONException e) {
		}
		// Reached only when object parsing threw; text such as [1,2] lands here and returns true.
		try {
			JSONArray jsonStr = new JSONArray(content);
			return true;
		} catch (JSONException e2) {
		}
		return false;
	}
}
