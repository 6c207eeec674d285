/*
 * Holds a session's global bean and checks, through JDBC metadata, whether a table exists.
 */
package com.fs.dev.smart.lib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.util.GlobalBean;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Database helpers of a session.
 */
public class DBLibrary {

	private GlobalBean global = null;

	public DBLibrary() {
	}

	public DBLibrary(GlobalBean global) {
		this.global = global;
	}

	public static boolean isTableExists(Connection conn, String table) throws Exception {
		// Catalog and schema are null, so a table of that mapped name in any schema counts as
		// existing.
		try (ResultSet rs = conn.getMetaData().getTables(null, null, TemporaryTable.getTableName(conn, table, false), null)) {
			return rs.next();
		}
	}
}
