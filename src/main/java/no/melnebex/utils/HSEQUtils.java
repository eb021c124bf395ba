package no.melnebex.utils;

import org.json.JSONObject;

public class HSEQUtils {

	/** Escapes text for use inside a JSON string literal; null gives "". */
	public static String string2Json(String s) {
		if (s == null) {
			return "";
		}
		String quoted = JSONObject.quote(s);
		// quote wraps the text in double quotes. Cutting them off leaves the escaped body, e.g.
		// a"b gives a\"b.
		return quoted.substring(1, quoted.length() - 1);
	}
}
