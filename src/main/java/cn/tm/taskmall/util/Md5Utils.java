/*
 * Returns the lowercase hex MD5 of src's bytes in the platform default charset, 32 characters
 * long, or "" if MD5 is unavailable.
 */
package cn.tm.taskmall.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	public static String md5(String src) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			byte[] bytes = messageDigest.digest(src.getBytes());
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				// Masking makes the byte unsigned, and single hex digits get a leading zero: byte
				// -1 gives "ff", byte 10 gives "0a".
				int value = b & 255;
				String hexStr = Integer.toHexString(value);
				if (hexStr.length() == 1) {
					builder.append("0"+hexStr);
				} else {
					builder.append(hexStr);
				}
			}
			
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ""; 
	}
}
