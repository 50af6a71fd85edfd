/*
 * Wraps the four HTTP verbs of HttpUtils so each result reaches a ResultCallback on the thread
 * whose Looper built this requester. Each request method stores the callback in a shared field.
 * The OkHttp callback then reads the body and code on a worker thread, packs them into a Message
 * and posts it to ResultHandler, whose handleMessage calls the stored callback. One instance
 * therefore carries one callback at a time. registerDevice builds a device description and sends
 * it through postRequest.
 */
package cn.tm.taskmall.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * HTTP请求
 */
public class HttpRequester {
	/**
	 * The handler is built with the no-argument Handler constructor, so the requester must be
	 * created on a thread with a Looper, and results are delivered on that thread.
	 */
	private ResultHandler resultHandler = new ResultHandler(HttpRequester.this);

	/**
	 * This field is overwritten by every request method, and handleMessage reads it when the
	 * result arrives, not when the request was sent.
	 */
	private ResultCallback callback;// 请求结果回调

	/**
	 * 统一结果返回接口类
	 */
	public interface ResultCallback {
		/**
		 * 
		 * @param responseMsg
		 *            服务器返回的信息
		 * @param statusCode
		 *            返回的状态码
		 */
		void onBackListener(String responseMsg, int statusCode);
	}

	/**
	 * 接口返回处理类
	 */
	static class ResultHandler extends Handler {
		/**
		 * Strong: a pending result keeps the requester (and its callback) until it is delivered;
		 * callers often hold the requester only in a local variable.
		 */
		public final HttpRequester outerRef;

		public ResultHandler(HttpRequester outer) {
			outerRef = outer;
		}

		@Override
		public void handleMessage(Message msg) {
			HttpRequester outer = outerRef;
			if (outer != null) {
				// Exceptions from the listener are caught and printed, so a failing listener does
				// not stop the looper.
				try {
					// msg.obj is never null for messages built in this class, because it is either
					// the JSON text or the empty string.
					outer.callback.onBackListener(msg.obj.toString(), msg.what);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 执行HTTP请求 - Post
	 * 
	 * @param context
	 * @param url
	 * @param jsonMap
	 * @param callback
	 */
	public void postRequest(Context context, final String url,
			Map<String, String> jsonMap, String token, ResultCallback callback) {
		this.callback = callback;
		HttpUtils.post(context, url, jsonMap, token, new Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// The body is read fully on OkHttp's worker thread, and string() consumes it, so
				// it cannot be read a second time.
				String result = response.body().string();// 得到返回的信息
				int code = response.code();// 得到返回的状态码
				LogUtils.logError("request", "https://app.example-tasks.example/v2" + url + "--" + code
						+ "--Post");
				Message msg = resultHandler.obtainMessage();
				// 如果返回的字符串为Json
				if (JsonUtils.isJson(result)) {
					LogUtils.logError("json", result);
					msg.what = code;// 把状态码发送
					msg.obj = result;// 把服务器返回信息发送
				} else {// 否则返回的为页面
					msg.what = code;// 把状态码发送
					msg.obj = "";
				}
				resultHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Message msg = resultHandler.obtainMessage();
				// The status codes are the HTTP code for any answered request, -1 when HttpUtils
				// reports no network, and 0 when the network is up but the call failed.
				if (!HttpUtils.networkEnabled) {
					msg.what = -1;
				} else {
					msg.what = 0;
				}
				msg.obj = "";
				resultHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 执行HTTP请求 - Get
	 * 
	 * @param context
	 * @param url
	 * @param jsonMap
	 * @param callback
	 */
	public void getRequest(Context context, final String url,
			Map<String, String> jsonMap, String token, ResultCallback callback) {
		this.callback = callback;
		// Same flow as postRequest, sent through HttpUtils.get.
		HttpUtils.get(context, url, jsonMap, token, new Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				String result = response.body().string();// 得到返回的信息
				int code = response.code();// 得到返回的状态码
				LogUtils.logError("request", "https://app.example-tasks.example/v2" + url + "--" + code
						+ "--Get");
				Message msg = resultHandler.obtainMessage();
				// 如果返回的字符串为Json
				if (JsonUtils.isJson(result)) {
					LogUtils.logError("json", result);
					msg.what = code;// 把状态码发送
					msg.obj = result;// 把服务器返回信息发送
				} else {// 否则返回的为页面
					msg.what = code;// 把状态码发送
					msg.obj = "";
				}
				resultHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Message msg = resultHandler.obtainMessage();
				if (!HttpUtils.networkEnabled) {
					msg.what = -1;
				} else {
					msg.what = 0;
				}
				msg.obj = "";
				resultHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 执行HTTP请求 - Delete
	 * 
	 * @param context
	 * @param url
	 * @param jsonMap
	 * @param callback
	 */
	public void deleteRequest(Context context, final String url,
			Map<String, String> jsonMap, String token, ResultCallback callback) {
		this.callback = callback;
		// Same flow as postRequest, sent through HttpUtils.delete.
		HttpUtils.delete(context, url, jsonMap, token, new Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				String result = response.body().string();// 得到返回的信息
				int code = response.code();// 得到返回的状态码
				LogUtils.logError("request", "https://app.example-tasks.example/v2" + url + "--" + code
						+ "--Delete");
				Message msg = resultHandler.obtainMessage();
				// 如果返回的字符串为Json
				if (JsonUtils.isJson(result)) {
					LogUtils.logError("json", result);
					msg.what = code;// 把状态码发送
					msg.obj = result;// 把服务器返回信息发送
				} else {// 否则返回的为页面
					msg.what = code;// 把状态码发送
					msg.obj = "";
				}
				resultHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Message msg = resultHandler.obtainMessage();
				if (!HttpUtils.networkEnabled) {
					msg.what = -1;
				} else {
					msg.what = 0;
				}
				msg.obj = "";
				resultHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 执行HTTP请求 - Put
	 * 
	 * @param context
	 * @param url
	 * @param jsonMap
	 * @param callback
	 */
	public void putRequest(Context context, final String url,
			Map<String, String> jsonMap, String token, ResultCallback callback) {
		this.callback = callback;
		// Same flow as postRequest, sent through HttpUtils.put.
		HttpUtils.put(context, url, jsonMap, token, new Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				String result = response.body().string();// 得到返回的信息
				int code = response.code();// 得到返回的状态码
				LogUtils.logError("request", "https://app.example-tasks.example/v2" + url + "--" + code
						+ "--Put");
				Message msg = resultHandler.obtainMessage();
				// 如果返回的字符串为Json
				if (JsonUtils.isJson(result)) {
					LogUtils.logError("json", result);
					msg.what = code;// 把状态码发送
					msg.obj = result;// 把服务器返回信息发送
				} else {// 否则返回的为页面
					msg.what = code;// 把状态码发送
					msg.obj = "";
				}
				resultHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Message msg = resultHandler.obtainMessage();
				if (!HttpUtils.networkEnabled) {
					msg.what = -1;
				} else {
					msg.what = 0;
				}
				msg.obj = "";
				resultHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 上传设备信息到服务器
	 */
	public void registerDevice(Context context, ResultCallback callback) {
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			String versionName = info.versionName;
			String systemVersion = Build.VERSION.RELEASE;
			Map<String, String> map = new HashMap<String, String>();
			// These are the fields sent for device registration, and appVersion comes from the
			// package's versionName.
			map.put("type", "ANDROID");
			map.put("appVersion", versionName);
			map.put("systemVersion", systemVersion);

			if (!TextUtils.isEmpty("应用宝")) {
				map.put("marketName", "应用宝");
				LogUtils.logInfo("marketName--> " + "应用宝");
			}
			// The SDK level is stored in preferences before the request is sent.
			PreferencesUtils.putInt(context, "SDKINT",
					Build.VERSION.SDK_INT);
			// Sent without a token, and the result reaches callback.
			postRequest(context, "/pretreatments/devices/ids", map, null,
					callback);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, nothing is sent and callback is never called.
			e.printStackTrace();
		}
	}
}
