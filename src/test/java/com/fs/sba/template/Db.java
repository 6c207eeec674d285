/*
 * Test helpers that open a connection to the SBAV settings section through JPoster and run one
 * query or update, closing the connection each time.
 */
package com.fs.sba.template;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The README's database, reached through the shipped settings.
 */
class Db {

	static Connection connect() throws Exception {
		return new JPoster().getNewConnection("SBAV");
	}

	static Object query(String sql) throws Exception {
		try (Connection conn = connect(); Statement stm = conn.createStatement(); ResultSet rs = stm.executeQuery(sql)) {
			// Returns the first column of the first row, or null when the query gives no rows.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static void update(String sql) throws Exception {
		try (Connection conn = connect(); Statement stm = conn.createStatement()) {
			stm.executeUpdate(sql);
		}
	}

	static Date systemDate() throws Exception {
		return (Date) query("select s_systemdate from tcomp");
	}
}
