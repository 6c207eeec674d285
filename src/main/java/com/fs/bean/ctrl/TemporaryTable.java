package com.fs.bean.ctrl;

import com.fs.bean.misc.ExecuteStatement;
import com.fs.dev.template.ProcessTemplate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A table that a process fills: a plain table when made with no owner, else a temporary table of
 * its owner, global or local. Its columns come from a result set or from the table itself.
 */
public class TemporaryTable {

	private ProcessTemplate owner = null;
	private String table = null;
	private boolean globalTemporary = false;
	/**
	 * Column name, in lower case, to its SQL type.
	 */
	private final Map<String, String> columns = new LinkedHashMap<String, String>();

	public TemporaryTable() {
	}

	public TemporaryTable(ProcessTemplate owner, String name) {
		this.owner = owner;
		this.table = name;
	}

	/**
	 * The name as the database keeps it, for its metadata: upper or lower case where the database
	 * folds unquoted names.
	 */
	public static String getTableName(Connection conn, String name, boolean globalTemporary) throws Exception {
		DatabaseMetaData meta = conn.getMetaData();
		// Unquoted names are folded by the database, so the metadata lookup needs the stored case;
		// a database that keeps mixed case gets the name as given.
		if (meta.storesLowerCaseIdentifiers()) {
			return name.toLowerCase(Locale.ROOT);
		}
		return meta.storesUpperCaseIdentifiers() ? name.toUpperCase(Locale.ROOT) : name;
	}

	public void create(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("create ");
		if (owner != null) {
			sql.append(globalTemporary ? "global temporary " : "temporary ");
		}
		sql.append("table ").append(table).append(" (");
		String separator = "";
		for (Map.Entry<String, String> column : columns.entrySet()) {
			// Columns go in the order they were read, each as name then type, e.g. "amount
			// NUMERIC(12,2)".
			sql.append(separator).append(column.getKey()).append(" ").append(column.getValue());
			separator = ", ";
		}
		sql.append(")");
		try (Statement stm = conn.createStatement()) {
			stm.executeUpdate(sql.toString());
		}
		// A table with no owner has no one to log to.
		if (owner != null) {
			owner.log("created " + sql);
		}
	}

	public ExecuteStatement createQueryForInsert(Connection conn) {
		// The connection is not used; the insert is built against the table name alone.
		return new ExecuteStatement(table);
	}

	/**
	 * The SQL type of the column, null when the table has no such column.
	 */
	public Object getMeta(String column) {
		// Lower-cased as read stores its keys, so "AMOUNT" and "amount" give the same type.
		return columns.get(column.toLowerCase(Locale.ROOT));
	}

	/**
	 * Takes the columns of an existing table.
	 */
	public void read(Connection conn) throws Exception {
		// Cleared first, so only the columns of the last read remain.
		columns.clear();
		try (ResultSet rs = conn.getMetaData().getColumns(null, null, getTableName(conn, table, globalTemporary), null)) {
			while (rs.next()) {
				columns.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getString("TYPE_NAME"));
			}
		}
	}

	/**
	 * Takes the columns of a result set.
	 */
	public void read(ResultSet rs) throws Exception {
		// Cleared first, so only the columns of the last read remain.
		columns.clear();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String type = meta.getColumnTypeName(i);
			int precision = meta.getPrecision(i);
			switch (meta.getColumnType(i)) {
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Precision 0 leaves the type bare; precision 12 with scale 2 gives NUMERIC(12,2).
				if (precision > 0) type += "(" + precision + "," + meta.getScale(i) + ")";
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				// Precision 0 and Integer.MAX_VALUE leave the type bare; precision 40 gives
				// VARCHAR(40).
				if (precision > 0 && precision < Integer.MAX_VALUE) type += "(" + precision + ")";
				break;
			}
			// Lower-case keys let getMeta find a column whatever case the driver reports; a second
			// column of the same name overwrites the first.
			columns.put(meta.getColumnName(i).toLowerCase(Locale.ROOT), type);
		}
	}

	public void setGlobalTemporary(boolean globalTemporary) {
		this.globalTemporary = globalTemporary;
	}

	public void setTable(String table) {
		this.table = table;
	}
}
