/*
 * Checks the rule JSON from ParseEmail05015004.getRecerJson: its header fields, that every call
 * returns the same string instance, that copied parts inside it agree, that every regex compiles,
 * and that its regex cells pull the expected fields out of sample text. The helpers parse the rule
 * again on each call, walk the tree depth first, pick the nodes that capture a given key, and join
 * each node's regex to the regexes of its regexNodes. No state is shared between the tests.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Reads the rule only through the public getRecerJson call and parses it with org.json, as the
 * engine that calls this library would.
 */
public class ParseEmail05015004Test {

// Parses the rule text as one JSON object.
private static JSONObject rule(){
	return new JSONObject(ParseEmail05015004.getRecerJson());
}

// Collects every object in the document, the given one first, depth first.
private static List<JSONObject> objects(Object value, List<JSONObject> found){
	if(value instanceof JSONObject){
		JSONObject object = (JSONObject) value;
		found.add(object);
		for(String name : object.keySet()){
			// Each value is searched before the next key, so a parent always comes before its
			// descendants in the list.
			objects(object.get(name), found);
		}
	}else if(value instanceof JSONArray){
		for(Object item : (JSONArray) value){
			objects(item, found);
		}
	}
	return found;
}

// Every node with regexNodes that captures the given key itself or through one of them.
private static List<JSONObject> cells(String key){
	List<JSONObject> cells = new ArrayList<JSONObject>();
	for(JSONObject node : objects(rule(), new ArrayList<JSONObject>())){
		if(!node.has("regexNodes")){
			continue;
		}
		for(JSONObject part : parts(node)){
			if(key.equals(part.optString("key"))){
				cells.add(node);
				// Stopping here keeps a node in the list only once, even when several of its parts
				// carry the key.
				break;
			}
		}
	}
	// The key is the failure message; without this check a renamed key would let the test loops
	// run zero times and pass.
	assertFalse(key, cells.isEmpty());
	return cells;
}

// A node followed by its regexNodes in their order.
private static List<JSONObject> parts(JSONObject node){
	List<JSONObject> parts = new ArrayList<JSONObject>();
	parts.add(node);
	JSONArray regexNodes = node.optJSONArray("regexNodes");
	for(int i = 0; regexNodes != null && i < regexNodes.length(); i++){
		parts.add(regexNodes.getJSONObject(i));
	}
	return parts;
}

// Reads a cell as the comments do: the node's own regex followed by its regexNodes' regexes in
// their order, each key taking the group that its node opens first.
private static Map<String, String> read(JSONObject node, String text){
	StringBuilder regex = new StringBuilder();
	Map<String, Integer> groups = new HashMap<String, Integer>();
	// Groups are numbered across the joined regex. For example, if the node's regex has two groups
	// and its first regexNode has one, the node's key maps to group 1 and that regexNode's key
	// maps to group 3.
	int group = 1;
	for(JSONObject part : parts(node)){
		String partRegex = part.getString("regex");
		if(part.has("key")){
			// If a key repeats, the later part overwrites the earlier group. A part that has no
			// groups points at the next part's first group.
			groups.put(part.getString("key"), group);
		}
		group += Pattern.compile(partRegex).matcher("").groupCount();
		regex.append(partRegex);
	}
	Matcher matcher = Pattern.compile(regex.toString()).matcher(text);
	// find lets the joined regex match inside a longer sample.
	assertTrue(text, matcher.find());
	Map<String, String> values = new HashMap<String, String>();
	for(Map.Entry<String, Integer> entry : groups.entrySet()){
		values.put(entry.getKey(), matcher.group(entry.getValue()));
	}
	return values;
}

@Test
public void getRecerJsonReturnsTheRuleBuiltOnce(){
	String json = ParseEmail05015004.getRecerJson();
	JSONObject rule = new JSONObject(json);
	// The id must equal the digits of the class name, here 05015004.
	assertEquals(ParseEmail05015004.class.getSimpleName().replaceAll("\\D", ""), rule.getString("id"));
	assertTrue(rule.getJSONArray("owners").length() > 0);
	assertFalse(rule.getString("prefix").isEmpty());
	assertFalse(rule.getString("sceneName").isEmpty());
	assertEquals(1, rule.getJSONArray("matchs").length());
	// assertSame requires the identical String object, so the rule text must be built once and
	// then reused.
	assertSame(json, ParseEmail05015004.getRecerJson());
}

@Test
public void ruleKeepsItsCopiesAlignedAndItsRegexesCompile(){
	JSONObject rule = rule();
	assertEquals(rule.getString("inKeywordString"), rule.getString("inKeywordPattern"));
	List<JSONObject> objects = objects(rule, new ArrayList<JSONObject>());
	JSONObject match = rule.getJSONArray("matchs").getJSONObject(0);
	assertTrue(match.has("lastNode") && match.has("recNodes"));
	int regexes = 0;
	for(JSONObject object : objects){
		if(object.has("lastNode") && object.has("recNodes")){
			JSONArray recNodes = object.getJSONArray("recNodes");
			// similar compares content, not identity. An empty recNodes array would throw here, at
			// index -1.
			assertTrue(object.getJSONObject("lastNode").similar(recNodes.get(recNodes.length() - 1)));
		}
		if(object.has("recHtmlMatch")){
			JSONObject recHtmlMatch = object.getJSONObject("recHtmlMatch");
			assertTrue(recHtmlMatch.has("lastNode") && recHtmlMatch.has("recNodes"));
		}
		if(object.has("regex")){
			// A regex that does not compile throws a PatternSyntaxException, which fails the test.
			Pattern.compile(object.getString("regex"));
			regexes++;
		}
	}
	assertTrue(regexes > 0);
}

@Test
public void cellsCaptureTheirFields(){
	for(JSONObject cell : cells("moneytype")){
		// The sample has a second currency amount in parentheses, and the cell must take the first
		// currency and amount.
		Map<String, String> money = read(cell, "\u8d39\u7528\u603b\u989d CNY 1,234.50 (USD 180)");
		assertEquals("CNY", money.get("moneytype"));
		assertEquals("1,234.50", money.get("money"));
	}
	for(JSONObject cell : cells("checkintime_arr")){
		Map<String, String> arrival = read(cell, "2016-05-03 14:00");
		assertEquals("2016-05-03", arrival.get("checkindate"));
		assertEquals("14:00", arrival.get("checkintime_arr"));
	}
	for(JSONObject cell : cells("hoteladd")){
		Map<String, String> hotel = read(cell, "Harbour Hotel \u5730\u5740\uff1aMain Road, Address: Gate 2 \u7ecf\u7eac\u5ea6");
		assertEquals("Harbour Hotel", hotel.get("hotelname"));
		assertEquals("Main Road, Address: Gate 2", hotel.get("hoteladd"));
	}
}

@Test
public void phoneRegexTakesNumbersButNotLongDigitRuns(){
	for(JSONObject cell : cells("hotelphonenum")){
		for(JSONObject part : parts(cell)){
			if("hotelphonenum".equals(part.optString("key"))){
				Pattern phone = Pattern.compile(part.getString("regex"));
				assertTrue(phone.matcher("0755-12345678").matches());
				// A run of 31 digits must give no match anywhere, not just fail a whole-string
				// match.
				assertFalse(phone.matcher("1234567890123456789012345678901").find());
			}
		}
	}
}
}
