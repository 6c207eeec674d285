package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insert into one table: the columns set since the last executeUpdate are bound as parameters
 * of a PreparedStatement.
 */
public class ExecuteStatement {

	private final String table;
	/**
	 * The map's insertion order is the order of both the column list and the bound values, so they
	 * stay paired.
	 */
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public ExecuteStatement(String table) {
		this.table = table;
	}

	public void setParameter(String column, Object value) {
		// Setting a column again replaces its value and keeps its first position.
		parameters.put(column, value);
	}

	/**
	 * Inserts one row of the columns set, then clears them for the next row.
	 */
	public int executeUpdate(Connection conn) throws Exception {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String column : parameters.keySet()) {
			columns.append(columns.length() > 0 ? ", " : "").append(column);
			marks.append(marks.length() > 0 ? ", " : "").append("?");
		}
		try (PreparedStatement stm = conn.prepareStatement("insert into " + table + " (" + columns + ") values (" + marks + ")")) {
			int i = 0;
			for (Object value : parameters.values()) {
				stm.setObject(++i, value);
			}
			return stm.executeUpdate();
		} finally {
			// Cleared in finally, so a failed insert does not carry its values into the next row.
			parameters.clear();
		}
	}
}
