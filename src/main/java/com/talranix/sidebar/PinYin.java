/*
 * Converts a string one char at a time through pinyin4j and joins the readings without separators.
 */
package com.talranix.sidebar;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 描述:汉字转拼音
 */
public class PinYin {

	/** 全拼,小写,无声调,无分隔;非汉字原样(小写)保留 */
	public static String getPinYin(String chinese) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			try {
				// Chars without a reading come back null and are kept lowercased, except
				// whitespace, which is dropped; a char with several readings uses only the first.
				// Example: "张3 A" gives "zhang3a".
				String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (py != null && py.length > 0) {
					sb.append(py[0]);
				} else if (!Character.isWhitespace(c)) {
					sb.append(Character.toLowerCase(c));
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The char is then left out of the result.
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
