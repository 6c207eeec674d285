/*
 * Holds one record as a map from column or attribute name to value. The record is filled either by
 * reading the current row of a JDBC result set, converting each column by its SQL type, or by
 * parsing comma-separated name=value text. toString writes the map back in that same name=value
 * form.
 */
package com.fs.sba.util;

import com.fs.dev.post.ContentDataInterface;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class DataContent extends DataTable implements ContentDataInterface {
	
	/**
	 * Package-private and returned directly by getDataMap, so callers share and can change this
	 * live map.
	 */
	Map<String, Object> datamap = new HashMap<String, Object>();
	
	/**
	 * Empties the map when the object is garbage-collected, then lets the superclass finish.
	 */
	@Override
  protected void finalize() throws Throwable
  {
		if (datamap != null)
		  datamap.clear();
		
    super.finalize();
  }

	@Override
  public void clear() {
		datamap.clear();
  }

	/**
	 * Reads only the current row, so the caller must position the cursor first. Existing entries
	 * are kept, and a column with the same name replaces the earlier value.
	 */
	@Override
	public void fetchResult(ResultSet rs) throws Exception {
		
		ResultSetMetaData meta = rs.getMetaData();
		int isz = meta.getColumnCount();
		for(int i=0;i<isz;i++) {
			String colname = meta.getColumnName(i+1);
			int coltype = meta.getColumnType(i+1);
			switch (coltype) {
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			// The whole-number types are read with getInt and stored as Integer.
			case Types.SMALLINT:	datamap.put(colname, rs.getInt(colname)); break;
			case Types.NUMERIC:
			case Types.DECIMAL:	datamap.put(colname, rs.getBigDecimal(colname)); break;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:	datamap.put(colname, rs.getDouble(colname)); break;
			case Types.DATE:	datamap.put(colname, rs.getDate(colname)); break;
			case Types.TIME:	datamap.put(colname, rs.getTime(colname)); break;
			case Types.TIMESTAMP:	datamap.put(colname, rs.getTimestamp(colname)); break;
			// Any type not listed, such as CHAR or VARCHAR, is stored as the column's String
			// value.
			default: datamap.put(colname, rs.getString(colname)); break;
			}
		}
	  
  }
	
	public Object get(String key) {
		return datamap.get(key);
	}
	
	public Map<String, Object> getDataMap() {
		return datamap;
	}
	
	/**
	 * Always clears first, so null input leaves an empty map. Values are kept as strings and are
	 * never converted to numbers.
	 */
	@Override
  public void parse(String text) throws Exception {
		clear();
		
		if (text == null) return;
		int index = 0;
		// Example "a=1, b=2": the first pass splits at index 3 and stores a→"1", leaving " b=2".
		// The second pass finds no comma, trims the text to "b=2", stores it and ends the loop.
		do {
			index = text.indexOf(",");
			String param = text;
			// A comma at position 0 is not taken as a separator, so the remaining text is handled
			// as one pair and the loop ends.
			if (index > 0) {
				param = text.substring(0, index);  // take before , 
				text = text.substring(index+1); // take behind , 
			}
			
			param = param.trim();
			int idx = param.indexOf("=");
			// Pairs without "=", or starting with "=", are skipped. Only the whole pair is
			// trimmed, so "a = 1" gives key "a " and value " 1".
			if (idx > 0) {
				String aname = param.substring(0, idx);
				String avalue = param.substring(idx+1);
				datamap.put(aname, avalue);
			}
		}while (index > 0);
  }
	
	@Override
  public String toString() {
		int index = 0;
		StringBuilder sb = new StringBuilder();
		for(String key : datamap.keySet()) {
			// Null keys are skipped and null values print as empty. Entry order follows HashMap
			// iteration, so it is not fixed.
			if (key == null) continue;
			
			if (index > 0) sb.append(", ");
			
			Object value = datamap.get(key);
			sb.append(key).append("=").append((value == null)? "":value);
			index++;
		}
	  return sb.toString();
  }
}
