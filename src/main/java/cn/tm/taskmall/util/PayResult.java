/*
 * Splits the raw result on semicolons and keeps the text inside the braces for resultStatus and
 * result; memo and unknown keys are ignored, and a field stays null for empty input or a missing
 * key.
 */
package cn.tm.taskmall.util;

import android.text.TextUtils;

/**
 * 解析支付宝 PayTask.pay 返回的结果串，格式为
 * resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = getValue(resultParam, "resultStatus={");
			} else if (resultParam.startsWith("result={")) {
				result = getValue(resultParam, "result={");
			}
		}
	}

	/**
	 * 取出 key={value} 中的 value
	 */
	private String getValue(String content, String prefix) {
		// E.g. "resultStatus={9000}" has a 14-character prefix and its last brace at 18, giving
		// "9000"; with no closing brace the value is an empty string.
		int end = content.lastIndexOf("}");
		return end < prefix.length() ? "" : content.substring(prefix.length(), end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
