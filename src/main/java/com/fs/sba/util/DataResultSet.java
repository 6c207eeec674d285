package com.fs.sba.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.h2.tools.SimpleResultSet;

/**
 * A read-only result set over DataContent rows: one VARCHAR column per name found in the rows,
 * one row per DataContent.
 */
public class DataResultSet extends SimpleResultSet {

	public DataResultSet(List<DataContent> rows) {
		// Insertion order is kept, so columns follow the order in which names first appear across
		// the rows.
		Set<String> names = new LinkedHashSet<String>();
		for (DataContent row : rows) {
			names.addAll(row.getDataMap().keySet());
		}
		for (String name : names) {
			// Every column is VARCHAR at maximum precision. An empty row list gives no columns and
			// no rows.
			addColumn(name, Types.VARCHAR, Integer.MAX_VALUE, 0);
		}
		for (DataContent row : rows) {
			List<Object> values = new ArrayList<Object>();
			for (String name : names) {
				// A row lacking a name gets null in that column. Other values are stored as their
				// toString.
				Object value = row.get(name);
				values.add(value == null ? null : value.toString());
			}
			addRow(values.toArray());
		}
	}
}
