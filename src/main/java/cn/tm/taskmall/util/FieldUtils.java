/*
 * Small converters: trimmed text from an EditText, and an AMap search LatLonPoint to a map LatLng.
 */
package cn.tm.taskmall.util;

import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 字段转换
 */
public class FieldUtils {

	/**
	 * 消除前后空格
	 * 
	 * @param field
	 * @return
	 */
	public static String getTrimmedText(EditText field) {
		String result = "";
		// A null field, null text and whitespace-only text all give the empty string. For example,
		// "  " gives "" and " ab " gives "ab".
		if (field == null || field.getText() == null
				|| field.getText().toString().trim().equals("")) {
			return result;
		}
		result = field.getText().toString().trim();
		return result;
	}

	/**
	 * LatLonPoint转LatLng
	 * 
	 * @param ll
	 * @return
	 */
	public static LatLng toLatLng(LatLonPoint ll) {
		// ll must be non-null.
		return new LatLng(ll.getLatitude(), ll.getLongitude());
	}
}
