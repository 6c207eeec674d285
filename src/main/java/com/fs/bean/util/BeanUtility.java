package com.fs.bean.util;

import java.sql.Timestamp;

/**
 * Common text and date helpers.
 */
public class BeanUtility {

	public BeanUtility() {
	}

	/**
	 * Removes every white space, e.g. "J Poster" gives "JPoster"; null stays null.
	 */
	public static String trimAll(String text) {
		// \s matches spaces, tabs and line breaks, so "a\tb\n" gives "ab".
		return text == null ? null : text.replaceAll("\\s", "");
	}

	public static Timestamp getCurrentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Reads a yyyy-MM-dd date; null or blank gives null.
	 */
	public static java.sql.Date parseSQLDate(String text) {
		if (text == null || text.trim().length() <= 0) {
			return null;
		}
		// Surrounding blanks are trimmed first; text in any other form throws
		// IllegalArgumentException.
		return java.sql.Date.valueOf(text.trim());
	}
}
