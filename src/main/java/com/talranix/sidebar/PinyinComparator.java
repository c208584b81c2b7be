/*
 * Orders maps by their "sortLetters" value, with "#" after every other value, and breaks ties by
 * "pinYin". String.valueOf turns a missing key into "null", which then sorts as an ordinary
 * string.
 */
package com.talranix.sidebar;

import java.util.Comparator;
import java.util.Map;

/**
 * 描述:按首字母(A-Z,"#"排最后)再按拼音排序
 */
public class PinyinComparator implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		String s1 = String.valueOf(o1.get("sortLetters"));
		String s2 = String.valueOf(o2.get("sortLetters"));
		if (!s1.equals(s2)) {
			if (s1.equals("#")) {
				return 1;
			}
			if (s2.equals("#")) {
				return -1;
			}
			return s1.compareTo(s2);
		}
		return String.valueOf(o1.get("pinYin")).compareTo(String.valueOf(o2.get("pinYin")));
	}
}
