/*
 * Joins sorted order parameters into a quoted key=value string and appends the URL-encoded
 * signature; quote keeps values that are already quoted from being wrapped twice.
 */
package cn.tm.taskmall.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;

/**
 * 拼接交给支付宝 PayTask.pay 的订单串。签名由服务器生成，随订单信息下发，这里只负责拼接。
 */
public class PayParamsBuilder {

	/**
	 * 按参数名的顺序拼成 key="value" 并以 & 连接，空值跳过；已带双引号的值原样使用。
	 * 最后附上 URL 编码后的签名和签名方式，如 ...&sign="..."&sign_type="RSA"。
	 */
	public static String buildSignedParams(SortedMap<String, String> params, String sign) {
		StringBuilder sb = new StringBuilder();
		// Keys come out in SortedMap order, e.g. {b=2, a=1, c=""} becomes a="1"&b="2", with the
		// empty c skipped.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String value = entry.getValue();
			if (value == null || value.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(quote(value));
		}
		if (sign != null) {
			try {
				sign = URLEncoder.encode(sign, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("&sign=").append(quote(sign)).append("&sign_type=\"RSA\"");
		}
		return sb.toString();
	}

	private static String quote(String value) {
		// The length check means a lone quote character gets wrapped instead of passing as an
		// already quoted value.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value;
		}
		return "\"" + value + "\"";
	}
}
