/*
 * Reads an InputStream to its end in 1024-byte steps. toByteArray leaves the stream open and
 * returns whatever it read before an IOException. toText closes the stream on success, decodes the
 * bytes with the platform default charset, and returns null on an IOException.
 */
package cn.tm.taskmall.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	public static byte[] toByteArray(InputStream in) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[1024];
			int count = -1;
			while ((count = in.read(data)) != -1)
				outStream.write(data, 0, count);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outStream.toByteArray();
	}
	
	public static String toText(InputStream in) {
		String fileData = null;
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			
			in.close();
			return new String(outStream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return fileData;
	}
}
