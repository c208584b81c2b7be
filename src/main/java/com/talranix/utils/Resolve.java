/*
 * Turns server replies into plain maps and lists. xml() groups each element under the root by tag
 * name and converts it with row() into a map of leaf-element text, where nested elements become
 * lists of rows. getList reads those groups back, and its three-argument form moves one nested
 * list into "subList". json() converts org.json values recursively into HashMap, ArrayList and
 * plain values.
 */
package com.talranix.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析服务器返回的数据。
 * XML 根节点下每个子节点是一行，按节点名归入同名列表；行的子节点是字段（String），
 * 自身还有子节点的是子行，按节点名放入该行的列表中（getList(map, "P", "C") 取出为 subList）。
 * 解析结果 mapXML：列表名 -> {"list": 行列表}。
 */
public class Resolve {
	private static final String LIST = "list";
	private static Resolve resolve;

	public static synchronized Resolve getInstance() {
		if (resolve == null) {
			resolve = new Resolve();
		}
		return resolve;
	}

	/**
	 * 解析 XML 文本，空文本或格式错误抛出异常
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> xml(String xml) throws Exception {
		if (xml == null || xml.trim().length() == 0) {
			throw new Exception("empty reply");
		}
		// The trimmed text is parsed as UTF-8 bytes, and a parse error propagates to the caller as
		// an exception.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8"))).getDocumentElement();
		HashMap<String, Map<String, Object>> mapXML = new HashMap<String, Map<String, Object>>();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Whitespace text and comments between elements are skipped.
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) nodes.item(i);
			// Example:
			// <root><result><code>200</code></result><result><code>1</code></result></root> gives
			// {"result": {"list": [{"code":"200"}, {"code":"1"}]}}.
			Map<String, Object> map = mapXML.get(e.getTagName());
			if (map == null) {
				map = new HashMap<String, Object>();
				map.put(LIST, new ArrayList<Map<String, Object>>());
				mapXML.put(e.getTagName(), map);
			}
			((ArrayList<Map<String, Object>>) map.get(LIST)).add(row(e));
		}
		return mapXML;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> row(Element element) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) nodes.item(i);
			if (hasElement(e)) {
				// 子行
				Object list = row.get(e.getTagName());
				// If a leaf with this tag was stored first, its string is replaced by a new list.
				if (!(list instanceof ArrayList)) {
					list = new ArrayList<Map<String, Object>>();
					row.put(e.getTagName(), list);
				}
				((ArrayList<Map<String, Object>>) list).add(row(e));
			} else {
				// A leaf keeps its text content, and a later leaf with the same tag overwrites the
				// earlier one; an empty element gives "".
				row.put(e.getTagName(), e.getTextContent());
			}
		}
		return row;
	}

	private boolean hasElement(Element e) {
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取名为 name 的行列表，没有时返回空列表
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> getList(Map<String, Map<String, Object>> mapXML, String name) {
		if (mapXML != null && mapXML.get(name) != null
				&& mapXML.get(name).get(LIST) instanceof ArrayList) {
			// The stored list itself is returned, so changes to its rows show up in mapXML.
			return (ArrayList<Map<String, Object>>) mapXML.get(name).get(LIST);
		}
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * 取名为 parent 的行列表，每行的 child 子行放在 "subList" 中
	 */
	public ArrayList<Map<String, Object>> getList(Map<String, Map<String, Object>> mapXML, String parent,
			String child) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : getList(mapXML, parent)) {
			// Each row is copied shallowly, so removing child and adding subList leaves the rows
			// in mapXML unchanged; a missing child list becomes an empty one.
			HashMap<String, Object> row = new HashMap<String, Object>(map);
			Object subList = map.get(child);
			row.remove(child);
			row.put("subList", subList instanceof ArrayList ? subList : new ArrayList<Map<String, Object>>());
			list.add(row);
		}
		return list;
	}

	/**
	 * 解析 JSON 文本：对象为 HashMap，数组为 ArrayList，格式错误返回 null
	 */
	public Object json(String json) {
		try {
			// Any parse or conversion error yields null; a bare JSON string, number or boolean
			// comes back as that value.
			return toObject(new JSONTokener(json).nextValue());
		} catch (Exception e) {
			return null;
		}
	}

	private Object toObject(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject jo = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toObject(jo.get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ja.length(); i++) {
				list.add(toObject(ja.get(i)));
			}
			return list;
		} else if (value == JSONObject.NULL) {
			// JSON null becomes Java null, so map values may be null.
			return null;
		}
		return value;
	}
}
