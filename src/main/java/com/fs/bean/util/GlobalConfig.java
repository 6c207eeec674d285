package com.fs.bean.util;

import java.sql.Connection;

/**
 * What the database behind a connection is.
 */
public class GlobalConfig {

	/**
	 * True when the database is CrateDB.
	 */
	public static boolean isCRATE(Connection conn) throws Exception {
		// A case-insensitive substring test on the product name the driver reports.
		return conn.getMetaData().getDatabaseProductName().toLowerCase().contains("crate");
	}
}
