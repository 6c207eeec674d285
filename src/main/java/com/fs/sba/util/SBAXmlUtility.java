/*
 * Locates an XML configuration file and reads single values from it by XPath, and formats date and
 * time values as text. The file location comes either from the constructor and setters, or from
 * setFileDirectory, which maps two known file names to folders under a global base path.
 * getXMLProperties loads the file from that location, and getSingleXMLProperties selects one node
 * from it.
 */
package com.fs.sba.util;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.bean.util.XMLProperties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.dom4j.Node;

public class SBAXmlUtility {

	private static String g_path;
	
	private String directory = null;
	private String configfile = null;
	
	static {
		// Read once when the class loads, so a later change to the global "PATH" variable does not
		// reach setFileDirectory.
		g_path = (String) GlobalVariable.getVariable("PATH");
	}
	
	public SBAXmlUtility() {
		super();
	}
	
	public SBAXmlUtility(String directory, String filename) {
		super();
		
		this.directory = directory;
		this.configfile = filename;
	}
	
	/**
	 * Only the two known names set the directory and file; any other name leaves both fields
	 * unchanged.
	 */
	public void setFileDirectory(String filename) {
		if ("validate_config.xml".equals(filename)) {
			this.directory = g_path + File.separator + "xml" + File.separator;
			this.configfile = filename;
		} else if ("SBAConfig.xml".equals(filename)) {
			this.directory = g_path + File.separator + "WEB-INF" + File.separator + "classes" + File.separator;
			this.configfile = filename;
		}
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getConfigfile() {
		return configfile;
	}

	public void setConfigfile(String filename) {
		this.configfile = filename;
	}

	public XMLProperties getXMLProperties() throws Exception {
		XMLProperties result = null;

		String path = getDirectory();
		if (path != null && path.length() > 0) {
			// Adds a trailing separator if missing, so "conf" plus "a.xml" becomes "conf/a.xml" on
			// systems that use "/".
			if (path.charAt(path.length()-1) != File.separatorChar) path += File.separator;
			
			result = new XMLProperties(path+getConfigfile());
		} else {
			// A null or empty directory falls back to XMLProperties.getInstance with the file name
			// alone.
			result = XMLProperties.getInstance(getConfigfile());
		}

		return result;
	}
	
	/**
	 * Returns the node's string value, or null when no node matches or loading fails; the
	 * exception is printed rather than thrown.
	 */
	public String getSingleXMLProperties(String nodePathName) {
		String result = null;

Trace.debug("******* nodePathName = "+nodePathName);
		try {
			XMLProperties xml = getXMLProperties();

			Node node = xml.selectSingleNode(nodePathName);
Trace.debug(node);
			
			if (node != null) {
Trace.debug(node.getStringValue());
				result = node.getStringValue();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public static String dateToStr(java.sql.Date param, String pic) {
		return formatDateTime(param, pic);
	}
	 
	public static String dateToStr(java.util.Date param, String pic) {
		return formatDateTime(param, pic);
	}
	
	private static String formatDateTime(Object pdate, String pic) {

		// java.sql.Date, Time and Timestamp all extend java.util.Date, so the check accepts any
		// java.util.Date. Null or any other object gives "".
		if (pdate != null && (pdate instanceof java.util.Date ||
													pdate instanceof java.sql.Date ||
													pdate instanceof java.sql.Time ||
													pdate instanceof java.sql.Timestamp) ) {
		
			// A new formatter is built on each call. For a time of 2:05 in the afternoon, the
			// pattern "HH:mm" gives "14:05".
			SimpleDateFormat dformat = new SimpleDateFormat(pic);
			Calendar calendar = Calendar.getInstance();
			dformat.setTimeZone(calendar.getTimeZone());
			return dformat.format(pdate);
		}
		return "";
	}
	
	
	public static void main(String[] arg) {

	}

}
