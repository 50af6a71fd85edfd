/*
 * Prepares accounts directly over HTTP on the backend that Launcher starts. It registers users by
 * reading captcha and SMS codes back from the backend, and funds them through the payment notify
 * endpoint. It also stores credentials in preferences so that the app logs in silently on launch.
 * call is the single HTTP path: it sends form bodies for non-GET requests and attaches the token
 * header. Any status of 300 or more becomes an IllegalStateException whose message carries the
 * code, which tests then check.
 */
package cn.tm;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.tm.taskmall.util.Md5Utils;
import cn.tm.taskmall.util.PreferencesUtils;

/**
 * 测试的准备：在后台替身上直接开出用户、充值，记住账号让应用启动时静默登录。
 * 要测的功能本身都走应用的真实页面。
 */
public class TestData {
	/**
	 * Seeded from System.nanoTime so separate runs start at different numbers, and incremented on
	 * each call so phones within a run differ.
	 */
	private static int next = (int) (System.nanoTime() % 10000000);

	/** 一个没用过的手机号 */
	public static String newPhone() {
		// Gives "139" plus eight zero-padded digits, 11 digits in all; for example, next 1234
		// gives 13900001234.
		return "139" + String.format("%08d", (next++) % 100000000);
	}

	/** 在替身上注册一个用户（图形码、短信码都取自替身），返回登录得到的 token */
	public static String newUser(String phone, String pwd) throws Exception {
		String captchaId = json(call("POST", "/captcha", "", null)).get("id").getAsString();
		// Fetches the captcha image before reading its code back from the backend, as a client
		// would.
		call("GET", "/captcha?captchaId=" + captchaId, null, null);
		call("POST", "/codes", form("username", phone, "captcha", Launcher.backend.lastCaptcha(captchaId), "captchaId", captchaId, "type", "REGISTER"), null);
		// The password is sent as the MD5 of pwd, the same form startLoggedIn stores in
		// preferences.
		call("POST", "/individuals/registers", form("username", phone, "password", Md5Utils.md5(pwd), "code", Launcher.backend.lastSmsCode(phone)), null);
		// A device id is requested first because the login form carries it.
		String device = json(call("POST", "/pretreatments/devices/ids", form("type", "ANDROID"), null)).get("id").getAsString();
		JsonObject login = json(call("POST", "/individuals/logins", form("username", phone, "password", Md5Utils.md5(pwd), "deviceId", device, "type", "ANDROID"), null));
		// The token sits nested under token.token in the login response.
		return login.getAsJsonObject("token").get("token").getAsString();
	}

	/** 给用户充值（像支付网关通知替身那样），单位分 */
	public static void fund(String token, int cents) throws Exception {
		JsonObject order = json(call("POST", "/accounts/deposits", form("money", String.valueOf(cents), "type", "ALIPAY"), token));
		// Posting the notify with the order's out_trade_no, and with no token, completes the
		// deposit.
		call("POST", "/payments/alipay/notify", form("out_trade_no", order.get("out_trade_no").getAsString()), null);
	}

	/** 记住账号，看过引导页：应用启动后静默登录并进入主页 */
	public static Activity startLoggedIn(String phone, String pwd) throws Exception {
		Launcher.startBackend();
		Context app = RuntimeEnvironment.getApplication();
		// Marking the guide as seen lets launch skip it. The stored username and MD5 password let
		// the app log in on its own.
		PreferencesUtils.putBoolean(app, "is_user_guide_showed", true);
		PreferencesUtils.putString(app, "username", phone);
		PreferencesUtils.putString(app, "pwd", Md5Utils.md5(pwd));
		return Launcher.launch();
	}

	/**
	 * Takes alternating keys and values, and only the values are URL-encoded. An odd count fails
	 * on kv[i + 1], and no arguments give an empty string.
	 */
	public static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(sb.length() == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/** 直接请求替身，返回 "状态码 正文" 中的正文；非 2xx 抛出 */
	public static String call(String method, String path, String form, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Launcher.backend.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			// The token goes in this request header; with a null token the request carries none.
			c.setRequestProperty("94a08da1fecbb6e8b46990538c7b50b2", token);
		}
		// A GET never sends a body even if form is given, and a null form sends none.
		if (form != null && !"GET".equals(method)) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		// Bodies of 4xx and 5xx responses come from the error stream, which may be null, hence the
		// check below.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
		}
		String text = body.toString("UTF-8");
		// Any status of 300 or more, redirects included, throws with the method, path, code and
		// body in the message. Screens.assertGone and ProfileTest.assertRejected search that
		// message for the code.
		if (code >= 300) {
			throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
		}
		return text;
	}

	public static JsonObject json(String text) {
		// Throws if the body is not a JSON object.
		return JsonParser.parseString(text).getAsJsonObject();
	}
}
