package com.fs.dev.smart.lib;

import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The values of the back office system.
 */
public class PostSystemValue {

	/**
	 * The system date, tcomp.s_systemdate.
	 */
	public java.sql.Date KNDATE = null;

	/**
	 * Reads the values through the private connection, else the center one.
	 */
	public static PostSystemValue getInstance(GlobalBean global, BeanUtility butil, DBLibrary dblib, Connection privateConn, Connection centerConn) throws Exception {
		PostSystemValue result = new PostSystemValue();
		// The private connection wins when both are given. With neither, no query runs and KNDATE
		// stays null.
		Connection conn = (privateConn != null) ? privateConn : centerConn;
		if (conn != null) {
			try (Statement stm = conn.createStatement(); ResultSet rs = stm.executeQuery("select s_systemdate from tcomp")) {
				// Only the first row of tcomp is read. An empty table leaves KNDATE null.
				if (rs.next()) {
					result.KNDATE = rs.getDate(1);
				}
			}
		}
		return result;
	}
}
