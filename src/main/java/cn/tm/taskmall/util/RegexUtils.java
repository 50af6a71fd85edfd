/*
 * Checks strings against regular expressions; every method uses Matcher.matches, so the whole
 * string must fit the pattern.
 */
package cn.tm.taskmall.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
	/**
	 * Accepts exactly 11 digits starting with 1. There is no try block here, so null input throws
	 * instead of returning false.
	 */
	public static boolean isValidPhone(String phone) {
		String regex = "^((1))\\d{10}$";

		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(phone);
		
		return m.matches();
	}

	/**
	 * The local part starts and ends with a letter or digit, with single separators from the
	 * bracket set allowed between; the domain needs at least one dot and a final part of two or
	 * more letters.
	 */
	public static boolean isValidEmail(String email) {
		boolean flag = false;
		try {
			String regex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regexPattern = Pattern.compile(regex);
			Matcher regexMatcher = regexPattern.matcher(email);
			flag = regexMatcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Non-negative number without leading zeros and with at most two decimals: "0.5" and "12.34"
	 * pass, "01", "1." and "1.234" fail.
	 */
	public static boolean isValidDecimal(String decimal) {
		boolean flag = false;
		try {
			String regex = "^(([1-9]\\d*)|0)(\\.(\\d){1,2})?$";
			Pattern regexPattern = Pattern.compile(regex);
			Matcher regexMatcher = regexPattern.matcher(decimal);
			flag = regexMatcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		
		return flag;
	}
	
	public static boolean isDigits(String decimal) {
		boolean flag = false;
		try {
			// Zero or more digits, so empty input also passes.
			String regex = "^\\d*$";
			Pattern regexPattern = Pattern.compile(regex);
			Matcher regexMatcher = regexPattern.matcher(decimal);
			flag = regexMatcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Three dot-separated parts: a major of 1–99 without a leading zero, then one or two digits
	 * each, e.g. "1.0.0" or "10.2.13"; "0.1.0" fails.
	 */
	public static boolean isValidVersion(String version) {
		boolean flag = false;
		try {
			String regex = "[1-9](\\d)?\\.(\\d){1,2}\\.(\\d){1,2}";
			Pattern regexPattern = Pattern.compile(regex);
			Matcher regexMatcher = regexPattern.matcher(version);
			flag = regexMatcher.matches();
		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}
	
	public static boolean isValidUrl(String url) {
		boolean flag = false;
		try {
			String regex = "^http(s)?://[\\w-]+(\\.[\\w-]+)+(:\\d+)?(/.*)*(\\?[\\w-]+=.*(&[\\w-]+=.*)*)?(#[\\w-]+)?$";
			Pattern regexPattern = Pattern.compile(regex);
			Matcher regexMatcher = regexPattern.matcher(url);
			flag = regexMatcher.matches();
		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}
}
