/*
 * Encodes a Bitmap as PNG bytes in memory and, if asked, recycles the source once it is encoded.
 */
package cn.tm.taskmall.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 把位图(Bitmap)转为PNG字节
 */
public class BitmapUtils {
	
	/**
	 * Bitmap转字节
	 * 
	 * @param bitmap
	 * @param recycle 是否回收原图
	 * @return
	 */
	public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		if(recycle){
			// The pixels are already written to the stream by now. After this call the caller must
			// not use the bitmap.
			bitmap.recycle();// 将图片从内存中清除
		}
		byte[] imgBytes = bStream.toByteArray();
		try {
			bStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bStream != null) {
				try {
					bStream.flush();
					bStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgBytes;
	}
}
