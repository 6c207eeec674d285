package com.fs.sba.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds process-wide static shared state in a synchronized map, so that threads may share it.
 */
public class DataManager {

	private static Map<String, Object> datamap = Collections.synchronizedMap(new HashMap<String, Object>());

	private DataManager() {
	}
	
	public static void clear() {
		datamap.clear();
	}
	
	
	public static Object get(String key) {
		return datamap.get(key);
	}
	
	public static void put(String key, Object value) {
		datamap.put(key, value);
	}
	
	public static Object remove(String key) {
	  Object o;
		synchronized(datamap) {
			o = datamap.remove(key);
		}
		return o;
	}
}
