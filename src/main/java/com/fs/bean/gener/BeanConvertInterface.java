package com.fs.bean.gener;

/**
 * A value that can be read as another type.
 */
public interface BeanConvertInterface {
	/**
	 * Reads the value as a SQL date; how text is read is up to each implementation.
	 */
	java.sql.Date asDate();
}
