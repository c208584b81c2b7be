/*
 * Exercises three shared singletons under Robolectric: Resolve turns an XML reply into row lists
 * keyed by element name, Parse converts field strings and JSON text, and SaveListObject writes a
 * map to a file and reads it back. Each test builds its own input, so the tests need no order.
 */
package com.talranix.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules every screen rests on: reading a reply, converting its fields, and keeping objects on the device. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest {
	private final Resolve resolve = Resolve.getInstance();
	private final Parse parse = Parse.getInstance();

	@Test
	public void resolveGroupsRowsByElementAndNestsSubLists() throws Exception {
		// Two P rows, the first with two C children, plus an item whose title carries an escaped
		// ampersand.
		Map<String, Map<String, Object>> map = resolve.xml("<root><result><code>200</code><msg>ok</msg></result>"
				+ "<P><id>1</id><title>外包</title><C><id>11</id></C><C><id>12</id></C></P>"
				+ "<P><id>2</id><title>服务</title></P><item><title>a &amp; b</title></item></root>");
		assertEquals("200", resolve.getList(map, "result").get(0).get("code"));
		assertEquals("a & b", resolve.getList(map, "item").get(0).get("title"));
		// Naming C as the child makes each P row hold its C rows under "subList"; a P without C
		// gets an empty list, not null.
		ArrayList<Map<String, Object>> p = resolve.getList(map, "P", "C");
		assertEquals(2, p.size());
		assertEquals("12", ((ArrayList<Map<String, Object>>) p.get(0).get("subList")).get(1).get("id"));
		assertTrue(((ArrayList<?>) p.get(1).get("subList")).isEmpty());
		// An element absent from the reply gives an empty list.
		assertTrue(resolve.getList(map, "userinf").isEmpty());
	}

	@Test(expected = Exception.class)
	public void resolveRefusesABrokenReply() throws Exception {
		// Unclosed tags must make xml throw.
		resolve.xml("<root><result>");
	}

	@Test
	public void parseConvertsFieldsAndJsonText() {
		assertEquals("", parse.isNull(null));
		// parseInt trims spaces and falls back to 0 on non-numeric text.
		assertEquals(42, parse.parseInt(" 42 "));
		assertEquals(0, parse.parseInt("x"));
		assertTrue(parse.parseBool("true"));
		assertFalse(parse.parseBool(null));
		// The "#.##" pattern keeps two decimals, so 3.14159 becomes 3.14.
		assertEquals(3.14, parse.parseDouble("3.14159", "#.##"), 0);
		assertEquals("企业用户", parse.parseList("[{\"roleName\":\"企业用户\",\"roleSid\":\"2\"}]").get(0).get("roleName"));
		// Text that is not JSON gives null here, yet parseMap(null) gives an empty map.
		assertNull(parse.parseList("not json"));
		assertEquals("1101", ((ArrayList<Map<String, Object>>) parse.parseMap("{\"ListObjs\":[{\"sid\":\"1101\"}]}")
				.get("ListObjs")).get(0).get("sid"));
		assertTrue(parse.parseMap(null).isEmpty());
	}

	@Test
	public void savedObjectComesBackAndAMissingFileGivesNull() {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list");
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("token", "t1");
		user.put("isDsf", true);
		SaveListObject.getInstance().saveObject(file, user);
		// The map read back must equal the saved one, Boolean value included.
		assertEquals(user, SaveListObject.getInstance().openObject(file));
		// A file never written gives null rather than an exception.
		assertNull(SaveListObject.getInstance().openObject(new File(file.getParent(), "none")));
	}
}
