/*
 * Extends the posting template with a setup chain: prepare calls the four-argument initial hook,
 * which forwards to an empty two-argument hook, and then calls optimize. It also writes a result
 * set into a database table when the data config supplies or opens a connection. Otherwise it
 * leaves the writing to the superclass.
 */
package com.fs.sba.template;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.ExecuteStatement;
import com.fs.bean.util.GlobalConfig;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.util.DataConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

public class SBAPostUnit extends SBAPost {

	public SBAPostUnit() {
		this("SBAPostUnit");
	}
	
	public SBAPostUnit(String name) {
		super(name);
	}

	@Override
	protected void initial(Connection conn, Connection refconn, Map transientVar, PostSystemValue pv) throws Exception {
		initial(conn, pv);
	}

	/**
	 * Every prepare call reaches this hook, which does nothing by default.
	 */
	protected void initial(Connection conn, PostSystemValue pv) throws Exception {
		// Nothing to do
	}
	
	@Override
	protected void prepare(Connection conn, Connection refconn, Connection globalconn, Map transientVar, String userid, String userbranch) throws Exception {
		// PS is passed as the post system value, and initial runs before optimize so its setup is
		// done first.
		initial(conn, refconn, transientVar, PS);
		optimize(conn, refconn, globalconn, transientVar, userid, userbranch);
	}
	
	@Override
	public void writeDataSet(ResultSet rs, String filename, boolean fullQualify, DataConfig config) throws Exception {
		if (rs == null) {
			return;
		}
		
		if (filename == null || filename.trim().length() <= 0) {
			return;
		}
		
		Connection conn = null;
		Connection opened = null;
		// A connection taken from the config is used as given and left open. Only a connection
		// opened here for the config section is closed in the finally block. With no config, conn
		// stays null and the superclass writes the data.
		if (config != null) {
			if (config.getConnection() != null) {
				conn = config.getConnection();
			} else {
				conn = opened = getNewConnection(config.getSection());
			}
		}
		
		try {
			if (conn != null) {
				// The table name is the filename up to its first dot, so "daily.csv" becomes
				// "daily". A name starting with a dot is kept whole.
				int idx = filename.indexOf(".");
				if (idx > 0) {
					filename = filename.substring(0, idx);
				}
			
				String tablename = filename;
				boolean existed = false;
				// For connections that GlobalConfig.isCRATE accepts, existence is tested by
				// selecting from the table. existed is true only when that query returns at least
				// one row, and a failing query leaves it false.
				if (GlobalConfig.isCRATE(conn)) {
					try (Statement st = conn.createStatement()) {
						ResultSet rst = st.executeQuery("select * from " + tablename);
						if (rst != null) {
							if (rst.next()){
								existed = true;
							}
						}
						rst.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					existed = DBLibrary.isTableExists(conn, tablename);				
				}
			
				log("write data set into (" + tablename + "), existed = " + existed);
			
				TemporaryTable t = new TemporaryTable();
				t.setTable(tablename);
				// A new table takes its columns from the result set. An existing table's columns
				// are read from the database, and only result-set columns it knows are filled
				// below.
				if (!existed) {
					t.read(rs);
					t.create(conn);
				} else {
					t.read(conn);
				}
			
				ExecuteStatement stm = t.createQueryForInsert(conn);
			
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					//copy the data from the result set to the temporary table
					int isz = meta.getColumnCount();
					for (int i = 0; i < isz; ++i) {
						String colname = meta.getColumnName(i+1);
						boolean assigned = true;
						if (existed) {
							assigned = (t.getMeta(colname) != null);
						}
						if (assigned) {
							int coltype = meta.getColumnType(i+1);
							// Each value is read with a getter that matches its JDBC type, such as
							// BigDecimal for DECIMAL and NUMERIC. Any other type is passed as a
							// string, and one insert runs per row.
							switch(coltype) {
							case Types.BIGINT:
								stm.setParameter(colname, rs.getLong(colname));
								break;
							case Types.SMALLINT:
							case Types.TINYINT:
							case Types.INTEGER:
								stm.setParameter(colname, rs.getInt(colname));
								break;
							case Types.DECIMAL:
							case Types.NUMERIC:
								stm.setParameter(colname, rs.getBigDecimal(colname));
								break;
							case Types.DOUBLE:
							case Types.FLOAT:
							case Types.REAL:
								stm.setParameter(colname, rs.getDouble(colname));
								break;
							case Types.DATE:
								stm.setParameter(colname, rs.getDate(colname));
								break;
							case Types.TIME:
								stm.setParameter(colname, rs.getTime(colname));
								break;
							case Types.TIMESTAMP:
								stm.setParameter(colname, rs.getTimestamp(colname));
								break;
							default:
								stm.setParameter(colname, rs.getString(colname));
								break;
							}
						}
					}
				
					stm.executeUpdate(conn);
				}
			} else {
				super.writeDataSet(rs, filename, fullQualify, config);
			}
		} finally {
			if (opened != null) {
				opened.close();
			}
		}
	}	
}
