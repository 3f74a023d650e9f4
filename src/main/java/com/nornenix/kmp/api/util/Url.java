/*
 * Static helper for building query strings: each value is percent-encoded as UTF-8, and on an
 * encoding failure the value comes back unchanged.
 */
package com.nornenix.kmp.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Url {

	/**
	 * URL-encodes a query value as UTF-8, e.g. "a b&c" gives "a+b%26c".
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
