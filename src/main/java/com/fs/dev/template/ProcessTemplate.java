package com.fs.dev.template;

import com.fs.bean.util.GlobalBean;
import com.fs.dev.post.SubPostTemplate;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What every process shares: its name and alias, its parent, its properties and arguments, the
 * global bean and logging.
 */
public abstract class ProcessTemplate {

	private String name;
	private ProcessTemplate parentProcess = null;
	/**
	 * Starts empty. getProperties hands out this same map, so changes made through it land here.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	private String[] arguments = null;
	private GlobalBean global = null;

	public ProcessTemplate(String name) {
		this.name = name;
	}

	/**
	 * Prints how to start the given program.
	 */
	public static void usage(Class<?> clazz) {
		System.out.println("Usage : java -cp <classpath> " + clazz.getName() + " [-option value] ...");
	}

	/**
	 * Joins the alias and the given text, e.g. alias JPoster and "sales" give "JPoster_sales".
	 */
	public String createAlias(String text) {
		// With no alias set, concatenation prints null, e.g. "null_sales".
		return getAlias() + "_" + text;
	}

	public void dumpLog(String message) {
		log(message);
	}

	/**
	 * The alias given as the "alias" property (-alias on the command line), else null.
	 */
	public String getAlias() {
		return getStringProperty("alias");
	}

	public String[] getArguments() {
		return arguments;
	}

	public String getCurrentUser() {
		return System.getProperty("user.name");
	}

	/**
	 * Today.
	 */
	public java.sql.Date getDate() {
		// Today is taken from the clock in milliseconds. Its toString shows the day in the default
		// time zone.
		return new java.sql.Date(System.currentTimeMillis());
	}

	public GlobalBean getGlobal() {
		return global;
	}

	public Logger getLogger() {
		// The logger is named after the runtime subclass, not ProcessTemplate.
		return Logger.getLogger(getClass());
	}

	public String getName() {
		return name;
	}

	public ProcessTemplate getParentProcess() {
		return parentProcess;
	}

	public String getProgramid() {
		return getName();
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	protected String getStringProperty(String key) {
		Object value = getProperties().get(key);
		// Non-string values come back through toString. A missing key gives null.
		return value == null ? null : value.toString();
	}

	public void log(String message) {
		getLogger().info(message);
	}

	public void log(int level, String message) {
		if (level == SubPostTemplate.ERROR) {
			getLogger().error(message);
		} else if (level == SubPostTemplate.WARNING) {
			getLogger().warn(message);
		} else {
			getLogger().debug(message);
		}
	}

	/**
	 * Takes the global bean, the arguments and the properties of another process.
	 */
	public void obtain(ProcessTemplate template) {
		// The other process's argument array is shared, not copied. Its properties overwrite
		// same-named keys here, and keys only present here stay.
		setGlobalBean(template.getGlobal());
		arguments = template.getArguments();
		getProperties().putAll(template.getProperties());
	}

	public void readArguments(String[] args) throws Exception {
		// Only stores the array, so later changes by the caller show through.
		this.arguments = args;
	}

	public void setGlobalBean(GlobalBean global) {
		this.global = global;
	}

	public void setParentProcess(ProcessTemplate parentProcess) {
		this.parentProcess = parentProcess;
	}
}
