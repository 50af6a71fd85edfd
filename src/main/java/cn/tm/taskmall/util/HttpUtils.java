/*
 * Sends asynchronous HTTP requests to HOST plus a path through one shared OkHttpClient. GET and
 * DELETE put params into the query string, POST and PUT send them as a form body, and a non-empty
 * token goes out as a request header. Every method first runs checkNetwork, which only records and
 * reports a missing network; the request is enqueued either way, and the Callback runs on an
 * OkHttp worker thread, not on the caller's thread.
 */
package cn.tm.taskmall.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import cn.tm.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtils {
	private static final String SCHEME = "https://";
	private static final OkHttpClient client = new OkHttpClient();
	// 服务器地址：系统属性 cn.tm.host 可指向别的服务器（本机的后台替身）
	public static final String HOST = System.getProperty("cn.tm.host", SCHEME + "app.service.example/v2");
	/**
	 * Set to false by checkNetwork when no network is found; nothing shown here sets it back to
	 * true.
	 */
	public static boolean networkEnabled = true;
	
	public static void get(Context context, String url, Map<String, String> params, String token, Callback callback) {
		checkNetwork(context);
		
		String urlStr = HOST + url;
		// A null map is replaced with an empty one so the size check below cannot fail.
		if (params == null) {
			params = new HashMap<String, String>();
		}

		if (params.size() > 0) {
			// Keys and values are URL-encoded with the platform default charset and joined with
			// '&' in the map's iteration order, then the trailing '&' is cut off: for {q: "a b"}
			// and url "/tasks" the result is HOST + "/tasks?q=a+b".
			urlStr += "?";

			Set<String> keys = params.keySet();
			for (String key : keys) {
				String value = URLEncoder.encode(params.get(key));
				urlStr += URLEncoder.encode(key) + "=" + value + "&";
			}

			urlStr = urlStr.substring(0, urlStr.length()-1);
		}
		
		client.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS);

		Request.Builder builder = null;
		
		// TextUtils.isEmpty treats null and "" alike, so either one leaves out the token header.
		if (TextUtils.isEmpty(token)) {
			builder = new Request.Builder().url(urlStr);
		} else {
			builder = new Request.Builder().url(urlStr).addHeader("94a08da1fecbb6e8b46990538c7b50b2", token);
		}
		
		Call call = client.newCall(builder.build());
		// enqueue returns at once; success and failure both arrive later through callback.
		call.enqueue(callback);
	}
	
	/**
	 * Builds the query exactly as get does, with the request method set to DELETE.
	 */
	public static void delete(Context context, String url, Map<String, String> params, String token, Callback callback) {
		checkNetwork(context);
		
		String urlStr = HOST + url;
		if (params == null) {
			params = new HashMap<String, String>();
		}

		if (params.size() > 0) {
			urlStr += "?";

			Set<String> keys = params.keySet();
			for (String key : keys) {
				String value = URLEncoder.encode(params.get(key));
				urlStr += URLEncoder.encode(key) + "=" + value + "&";
			}

			urlStr = urlStr.substring(0, urlStr.length()-1);
		}
		
		client.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS);
		
		Request.Builder builder = null;
		
		if (TextUtils.isEmpty(token)) {
			builder = new Request.Builder().url(urlStr).delete();
		} else {
			builder = new Request.Builder().url(urlStr).addHeader("94a08da1fecbb6e8b46990538c7b50b2", token).delete();
		}
		
		Call call = client.newCall(builder.build());
		call.enqueue(callback);
	}
	
	/**
	 * Params go into a form-encoded body instead of the URL; null params send an empty form.
	 */
	public static void post(Context context, String url, Map<String, String> params, String token, Callback callback) {
		checkNetwork(context);
		
		String urlStr = HOST + url;
		
		FormBody.Builder formBuilder = new FormBody.Builder();
		if (params == null) {
			params = new HashMap<String, String>();
		}

		Set<String> keys = params.keySet();
		for (String key : keys) {
			formBuilder.add(key, params.get(key));
		}

		Request.Builder requestBuilder = null;
		
		if (TextUtils.isEmpty(token)) {
			requestBuilder = new Request.Builder().url(urlStr).post(formBuilder.build());
		} else {
			requestBuilder = new Request.Builder().url(urlStr).addHeader("94a08da1fecbb6e8b46990538c7b50b2", token).post(formBuilder.build());
		}
		
		client.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS);
		
		Call call = client.newCall(requestBuilder.build());
		call.enqueue(callback);
	}
	
	/**
	 * Same as post but with the PUT method.
	 */
	public static void put(Context context, String url, Map<String, String> params, String token, Callback callback) {
		checkNetwork(context);
		
		String urlStr = HOST + url;
		
		FormBody.Builder formBuilder = new FormBody.Builder();
		if (params == null) {
			params = new HashMap<String, String>();
		}

		Set<String> keys = params.keySet();
		for (String key : keys) {
			formBuilder.add(key, params.get(key));
		}

		Request.Builder requestBuilder = null;
		
		if (TextUtils.isEmpty(token)) {
			requestBuilder = new Request.Builder().url(urlStr).put(formBuilder.build());
		} else {
			requestBuilder = new Request.Builder().url(urlStr).addHeader("94a08da1fecbb6e8b46990538c7b50b2", token).put(formBuilder.build());
		}
		
		client.newBuilder().connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS);
		
		Call call = client.newCall(requestBuilder.build());
		call.enqueue(callback);
	}
	
	/**
	 * A Toast needs the main Looper, so on other threads a missing network is only recorded in
	 * networkEnabled.
	 */
	private static void checkNetwork(Context context) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			networkEnabled = false;
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ToastUtils.showMessage(context, context.getResources().getString(R.string.net_tip));
			}
		}
	}
}
