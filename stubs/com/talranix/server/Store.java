// Stand-in for the app's own server, which can't be had here: the records the replacement server keeps in
// memory, loaded from seed.xml beside this file, and the files it serves (pictures under files/, uploads).
package com.talranix.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Store {

	/** One record: its fields (the seed element's attributes), its tag and its child records. */
	public static class Rec extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;
		public final String tag;
		public final List<Rec> kids = new ArrayList<Rec>();

		public Rec(String tag) {
			this.tag = tag;
		}

		/** The field's value, "" when absent. */
		public String val(String name) {
			String v = get(name);
			return v == null ? "" : v;
		}
	}

	private final Map<String, List<Rec>> byTag = new HashMap<String, List<Rec>>();
	/** Files added at run time (uploads), by path under the server root. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	/** A fresh store holding what seed.xml lists. */
	public static Store seed() {
		Store s = new Store();
		try {
			InputStream in = Store.class.getResourceAsStream("seed.xml");
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						s.add(read((Element) n));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("seed.xml: " + e, e);
		}
		return s;
	}

	private static Rec read(Element e) {
		Rec r = new Rec(e.getTagName());
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			r.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				r.kids.add(read((Element) n));
			}
		}
		return r;
	}

	public void add(Rec r) {
		all(r.tag).add(r);
	}

	/** Every record of a tag, in seed order (a live list). */
	public List<Rec> all(String tag) {
		List<Rec> l = byTag.get(tag);
		if (l == null) {
			l = new ArrayList<Rec>();
			byTag.put(tag, l);
		}
		return l;
	}

	/** The first record of the tag whose field equals value, or null. */
	public Rec find(String tag, String field, String value) {
		for (Rec r : all(tag)) {
			if (r.val(field).equals(value)) {
				return r;
			}
		}
		return null;
	}

	/** A held file: an upload, else a picture shipped under files/; null when neither. */
	public byte[] file(String path) {
		byte[] b = files.get(path);
		// only names with an extension: a folder's resource would list its contents
		if (b != null || path.contains("..") || path.lastIndexOf('.') <= path.lastIndexOf('/')) {
			return b;
		}
		InputStream in = Store.class.getResourceAsStream("files/" + path);
		if (in == null) {
			return null;
		}
		try {
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			return null;
		}
	}
}
