/*
 * Serializable base record type that provides no-op clear, fetchResult and parse hooks for
 * subclasses. It reports its own version text and keeps an encoding flag, whose starting value
 * comes from a system property.
 */
package com.fs.sba.util;

import com.fs.bean.util.BeanUtility;
import com.fs.interfaces.VersionDefinitionInterface;

import java.io.Serializable;
import java.sql.ResultSet;

public class DataTable implements VersionDefinitionInterface, Serializable {

	public static String DEFAULT_KEY = "CHANGE_ME";

	protected static BeanUtility util = new BeanUtility();
	private boolean encoding = false;
	
	public DataTable() {
		// initialize is overridable; a subclass override runs here, before that subclass's own
		// field initializers.
		initialize();
	}

	public void clear() {
	}
	
	@Override
	public String fetchDefinition() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(DataTable.class).append("\n");
		buffer.append("FS-20140226-141414 : initailize class.\n");
		return buffer.toString();
	}

	public void fetchResult(ResultSet rs) throws Exception {
	}

	@Override
	public String fetchVersion() {
		return DataTable.class + "=$Revision$\n";
	}

	protected void initialize() {
		// The flag changes only when "jfile.encoding" is set, and Boolean.valueOf makes it true
		// only for "true" in any letter case.
		String jencoding = System.getProperty("jfile.encoding");
		if (jencoding != null)
			encoding = Boolean.valueOf(jencoding);
	}

	public boolean isEncoding() {
		return encoding;
	}
	
	public void parse(String text) throws Exception {
	}

	public void setEncoding(boolean encoding) {
		this.encoding = encoding;
	}

	/**
	 * Returns plain toString, so the output does not depend on the encoding flag unless a subclass
	 * overrides this.
	 */
	public String toEncodeString() {
		return toString();
	}

}
