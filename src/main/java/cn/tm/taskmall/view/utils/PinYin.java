/*
 * Converts text through an ICU Transliterator chain (Han to Latin, accents stripped to ASCII,
 * lowercase), then removes the spaces it puts between syllables.
 */
package cn.tm.taskmall.view.utils;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音（小写、无声调、无空格），如“管理员”→“guanliyuan”；非汉字原样保留
 */
public class PinYin {

	private static Transliterator transliterator;

	/**
	 * synchronized so the lazily created transliterator is built once and used by one thread at a
	 * time.
	 */
	public static synchronized String getPinYin(String text) {
		if (transliterator == null) {
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return transliterator.transliterate(text).replace(" ", "");
	}
}
