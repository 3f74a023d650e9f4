/*
 * Static helper that makes a raw URL string openable by encoding its unsafe characters one at a
 * time.
 */
package com.nornenix.kmp.api.util.android;

import java.io.UnsupportedEncodingException;

public class HttpClient {

	/**
	 * Returns the url in a form that java.net.URL can open: surrounding blanks are dropped and
	 * every character that a URL may not hold (blanks, quotes, braces, non-ASCII...) is
	 * percent-encoded as UTF-8. Escapes already present ("%20") and the URL's own delimiters are
	 * kept, so "http://h/a b/c%20d?x=é" gives "http://h/a%20b/c%20d?x=%C3%A9".
	 */
	public static String getHttpConnectionString(String url) {
		String trimmed = url.trim();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				// A high surrogate is encoded together with the next char, so a character beyond
				// the BMP becomes one four-byte UTF-8 sequence; a high surrogate at the very end
				// is encoded alone.
				int end = Character.isHighSurrogate(c) && i + 1 < trimmed.length() ? i + 2 : i + 1;
				try {
					for (byte b : trimmed.substring(i, end).getBytes("UTF-8")) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
					sb.append(c);
				}
				// Moves i to the last consumed char, so the loop's i++ steps past a surrogate
				// pair's low half.
				i = end - 1;
			}
		}
		return sb.toString();
	}
}
