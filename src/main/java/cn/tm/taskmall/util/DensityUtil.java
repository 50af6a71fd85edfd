/*
 * Converts a dp value to whole pixels with the display density, rounding to the nearest pixel,
 * e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5.
 */
package cn.tm.taskmall.util;

import android.content.Context;

/**
 * dp与px的换算
 */
public class DensityUtil {

	/**
	 * 把dp值换算成px，四舍五入到整数。
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
