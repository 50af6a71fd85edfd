/*
 * Interprets the device-registration reply. On 200 it stores the returned id as deviceId in
 * preferences, and for 403, 500 and 0 it shows a toast. A 400 or any unlisted code does nothing.
 */
package cn.tm.taskmall.util;

import android.content.Context;

import cn.tm.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应结果统一处理类
 */
public class ResponseHandler {

	/**
	 * 处理响应结果，成功时保存其中的设备id
	 * 
	 * @param context
	 * @param response
	 * @param statusCode
	 */
	public static void handleResponse(final Context context,
			String response, int statusCode) {
		if (statusCode == 200) {
			try {
				// A 200 body without an id string throws JSONException, which is printed and
				// leaves any stored deviceId unchanged.
				JSONObject json = new JSONObject(response);
				PreferencesUtils.putString(context, "deviceId",
						json.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (statusCode == 400) {
		} else if (statusCode == 403) {
			try {
				JSONObject json = new JSONObject(response);
				// Only server code 3 shows the server's own message. Other 403 codes stay silent,
				// and a body that cannot be parsed shows the generic error.
				int code = json.getInt("code");
				if (code == 3) {
					ToastUtils.showMessage(context, json.getString("msg"));
				}
			} catch (JSONException e) {
				ToastUtils.showMessage(context, context.getResources().getString(
						R.string.dialog_error));
			}
		} else if (statusCode == 500) {
			ToastUtils.showMessage(context, context.getResources().getString(
					R.string.dialog_error));
		} else if (statusCode == 0) {
			ToastUtils.showMessage(context, context.getResources().getString(
					R.string.dialog_net_tip));
		}
	}
}
