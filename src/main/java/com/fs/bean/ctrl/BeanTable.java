package com.fs.bean.ctrl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a result set with its metadata; values are read and set by column name.
 */
public class BeanTable {

	private final ResultSetMetaData meta;
	/**
	 * Keys compare without case, so getBigDecimal("AMOUNT") finds a column the driver names
	 * "amount".
	 */
	private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Takes the current row of the result set.
	 */
	public BeanTable(ResultSet rs) throws Exception {
		meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			values.put(meta.getColumnName(i), rs.getObject(i));
		}
	}

	public BigDecimal getBigDecimal(String column) {
		Object value = values.get(column);
		// Goes through the text form, so an Integer 12 or a Double 1.5 both become a BigDecimal;
		// non-numeric text throws NumberFormatException.
		return value == null ? null : new BigDecimal(value.toString());
	}

	public ResultSetMetaData getMetaData() {
		return meta;
	}

	public void setBigDecimal(String column, BigDecimal value) {
		values.put(column, value);
	}
}
