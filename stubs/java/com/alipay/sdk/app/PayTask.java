// Stand-in for the Alipay SDK's PayTask (billing): no Alipay here, so pay() answers "cancelled by
// the user" (resultStatus 6001) in the SDK's raw format. Only a test may make it answer paid, with
// PayTask.answerPaidForTest(true): pay() then POSTs out_trade_no to the order's notify_url, standing
// in for the gateway's notification to the app's server, and answers resultStatus 9000.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static volatile boolean answerPaid;

	/**
	 * The activity is ignored; the SDK uses it to show its payment screen.
	 */
	public PayTask(Activity activity) {
	}

	// 测试用：true 时 pay() 通知服务器并答复支付成功
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	/**
	 * showLoading is ignored and no payment UI appears.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		if (!answerPaid) {
			return "resultStatus={6001};result={};memo={用户取消}";
		}
		Map<String, String> params = parse(orderInfo);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params.get("notify_url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(("out_trade_no=" + URLEncoder.encode(params.get("out_trade_no"), "UTF-8")).getBytes("UTF-8"));
			out.close();
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "resultStatus={9000};result={};memo={}";
	}

	// orderInfo 形如 k="v"&k2=v2...，值可能带引号或经过URL编码
	private static Map<String, String> parse(String orderInfo) {
		Map<String, String> params = new HashMap<String, String>();
		int i = 0;
		while (i < orderInfo.length()) {
			int eq = orderInfo.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			int end;
			if (orderInfo.startsWith("\"", eq + 1)) {
				end = orderInfo.indexOf("\"&", eq + 1);
				end = end < 0 ? orderInfo.length() : end + 1;
			} else {
				end = orderInfo.indexOf('&', eq + 1);
				end = end < 0 ? orderInfo.length() : end;
			}
			String value = orderInfo.substring(eq + 1, end);
			while (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			try {
				params.put(orderInfo.substring(i, eq), value.contains("%") ? URLDecoder.decode(value, "UTF-8") : value);
			} catch (Exception e) {
				params.put(orderInfo.substring(i, eq), value);
			}
			i = end + 1;
		}
		return params;
	}
}
