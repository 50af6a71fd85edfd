/*
 * Small string and date helpers. substring clamps its indices instead of throwing, and formatDate
 * cuts off the time part. getLeftTime parses a deadline with the first pattern that fits and
 * writes the remaining time in its two largest units.
 */
package cn.tm.taskmall.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期字符串工具类。日期字符串由 longToDate 或 MainActivity.formatTime 生成，年份占前4位。
 */
public class DateUtils {

	/**
	 * 可解析的日期格式
	 */
	private static final String[] PATTERNS = { "yyyy年MM月dd日 HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm" };

	/**
	 * 截取 [start, end) 之间的字符；end 小于等于0时截取到末尾，超出长度时截到末尾。
	 */
	public static String substring(String s, int start, int end) {
		if (s == null) {
			return "";
		}
		// For example, substring("abcdef", 2, 0) gives "cdef", and a start of 10 gives an empty
		// string.
		if (end <= 0 || end > s.length()) {
			end = s.length();
		}
		if (start < 0) {
			start = 0;
		}
		if (start > end) {
			return "";
		}
		return s.substring(start, end);
	}

	/**
	 * dateOnly 为 true 时只保留日期（第一个空格之前的部分），否则原样返回。
	 */
	public static String formatDate(String dateTime, boolean dateOnly) {
		if (dateTime == null) {
			return "";
		}
		// Requires the space at an index above 0, so a string starting with a space is returned
		// whole.
		if (dateOnly && dateTime.indexOf(" ") > 0) {
			return dateTime.substring(0, dateTime.indexOf(" "));
		}
		return dateTime;
	}

	/**
	 * 距离截止时间还剩多久，如"剩余2天3小时"；已过截止时间返回"已截止"。
	 * 
	 * @param stopTime 截止时间字符串
	 * @param withPrefix 是否加"剩余"前缀
	 */
	public static String getLeftTime(String stopTime, boolean withPrefix) {
		Date stop = parse(stopTime);
		if (stop == null) {
			// An unparsable deadline is returned unchanged instead of a countdown.
			return stopTime == null ? "" : stopTime;
		}
		long left = stop.getTime() - TimeUtils.currentMillis();
		if (left <= 0) {
			return "已截止";
		}
		// For example, 2 days 3 hours 10 minutes left gives 剩余2天3小时, and minutes are dropped
		// whenever days are shown. Less than a minute still shows 1 minute.
		long days = left / 86400000L;
		long hours = (left % 86400000L) / 3600000L;
		long minutes = (left % 3600000L) / 60000L;
		String text;
		if (days > 0) {
			text = days + "天" + hours + "小时";
		} else if (hours > 0) {
			text = hours + "小时" + minutes + "分钟";
		} else {
			text = Math.max(minutes, 1) + "分钟";
		}
		return withPrefix ? "剩余" + text : text;
	}

	private static Date parse(String dateTime) {
		if (dateTime == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			try {
				// Each pattern uses the default locale and time zone, and the first pattern that
				// parses wins.
				return new SimpleDateFormat(pattern).parse(dateTime);
			} catch (ParseException e) {
				// 尝试下一个格式
			}
		}
		return null;
	}
}
