package com.fs.bean.gener;

import com.fs.bean.util.BeanUtility;

/**
 * Converts a text value; a date is read as yyyy-MM-dd.
 */
public class BeanConvert implements BeanConvertInterface {

	private final String value;

	public BeanConvert(String value) {
		this.value = value;
	}

	public java.sql.Date asDate() {
		// Null or blank text gives null; text not in yyyy-MM-dd throws IllegalArgumentException.
		return BeanUtility.parseSQLDate(value);
	}
}
