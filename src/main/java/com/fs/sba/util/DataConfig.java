/*
 * Holds an optional section name and an optional JDBC connection; any field not passed to a
 * constructor stays null.
 */
package com.fs.sba.util;

import java.sql.Connection;

public class DataConfig {

	private Connection connection = null;
	private String section = null;
	
	public DataConfig(Connection connection) {
		super();
		this.connection = connection;
	}
	
	public DataConfig(String section) {
		super();
		this.section = section;
	}

	public DataConfig(String section, Connection connection) {
		super();
		this.section = section;
		this.connection = connection;
	}

	/**
	 * Returns the stored connection as is, so it is null when the object was built with only a
	 * section.
	 */
	public Connection getConnection() throws Exception {
		return connection;
	}
	
	public String getSection() {
		return section;
	}

	@Override
	public String toString() {
		return new StringBuilder(super.toString())
		                .append("{section=").append(section).append(",connection=").append(connection)
		                .append("}").toString();
	}
	
	
}
