/*
 * Percent-encodes text for OAuth signing by running URLEncoder over UTF-8 and then adjusting three
 * of its outputs; decoding uses URLDecoder.
 */
package com.privilia.mobile.android.zerodrive.auth;

import com.privilia.mobile.android.util21.NumberParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PercentEncoder {

	/**
	 * URLEncoder writes a space as '+', leaves '*' bare and encodes '~' as %7E. By then a literal
	 * '+' is already %2B. For example, "a b*~" goes to "a+b*%7E" and then to "a%20b%2A~".
	 */
	private static final Map<String, String> replacements;
	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put("*", "%2A");
		map.put("+", "%20");
		map.put("%7E", "~");
		replacements = Collections.unmodifiableMap(map);
	}

	public static String percentEncode(String s) {
		if (NumberParser.isEmpty(s)) {
			return "";
		}
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException wow) {
			return s;
		}

		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			// Pattern.quote is needed because '*' and '+' are regex metacharacters.
			s = s.replaceAll(Pattern.quote(entry.getKey()), entry.getValue());
		}
		return s;
	}

	public static String percentDecode(String s) {
		if (NumberParser.isEmpty(s)) {
			return null;
		}
		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException wow) {
		}
		return s;
	}
}
