/*
 * Lenient converters, shared through a lazily created singleton, that turn loosely typed values
 * from parsed server data into strings, numbers, booleans, maps and lists. On bad input they fall
 * back to "", 0, false, an empty map or null instead of throwing. parseMap and parseList pass
 * String input through Resolve.json first.
 */
package com.talranix.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 数据类型转换
 */
public class Parse {
	private static Parse parse;

	public static synchronized Parse getInstance() {
		if (parse == null) {
			parse = new Parse();
		}
		return parse;
	}

	/** null 返回 ""，否则返回 toString() */
	public String isNull(Object o) {
		return o == null ? "" : o.toString();
	}

	/** 转为 int，无法转换时返回 0 */
	public int parseInt(Object o) {
		if (o instanceof Number) {
			// Numbers are truncated by intValue, so 3.9 gives 3; strings are trimmed, so " 42 "
			// gives 42, while "4.2" gives 0.
			return ((Number) o).intValue();
		}
		try {
			return Integer.parseInt(isNull(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Boolean true 或字符串 "true" 返回 true */
	public boolean parseBool(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		return "true".equalsIgnoreCase(isNull(o).trim());
	}

	/** 转为 double 并按 pattern（如 "#.##"）取舍，无法转换时为 0 */
	public double parseDouble(Object o, String pattern) {
		double d;
		if (o instanceof Number) {
			d = ((Number) o).doubleValue();
		} else {
			try {
				d = Double.parseDouble(isNull(o).trim());
			} catch (NumberFormatException e) {
				d = 0;
			}
		}
		// US symbols keep '.' as the decimal separator so the formatted text parses back: 3.14159
		// with "#.##" formats as "3.14" and returns 3.14.
		return Double.parseDouble(new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(d));
	}

	/** Map 或 JSON 对象文本转为 Map，其它返回空 Map（不返回 null） */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parseMap(Object o) {
		if (o instanceof String) {
			o = Resolve.getInstance().json((String) o);
		}
		if (o instanceof Map) {
			// The map itself is returned, not a copy, so changes to it affect the caller's data.
			return (Map<String, Object>) o;
		}
		return new HashMap<String, Object>();
	}

	/** List 或 JSON 数组文本转为列表，其它返回 null */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> parseList(Object o) {
		if (o instanceof String) {
			o = Resolve.getInstance().json((String) o);
		}
		if (o instanceof ArrayList) {
			return (ArrayList<Map<String, Object>>) o;
		} else if (o instanceof List) {
			return new ArrayList<Map<String, Object>>((List<Map<String, Object>>) o);
		}
		return null;
	}
}
