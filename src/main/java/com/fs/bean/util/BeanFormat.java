package com.fs.bean.util;

import java.text.SimpleDateFormat;

/**
 * Formats values as text.
 */
public class BeanFormat {

	public BeanFormat() {
	}

	/**
	 * Formats the date with the pattern; null gives null.
	 */
	public String formatDate(java.util.Date date, String pattern) {
		// A new SimpleDateFormat per call, so callers on several threads share no formatter state.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
