package com.fs.bean.misc;

import org.apache.log4j.Logger;

/**
 * Static log helpers; a message from a source object goes to the logger of its class.
 */
public class Trace {

	private static final Logger LOG = Logger.getLogger(Trace.class);

	private static Logger getLogger(Object src) {
		// A null source logs under Trace's own logger.
		return src == null ? LOG : Logger.getLogger(src.getClass());
	}

	public static void debug(Object message) {
		LOG.debug(message);
	}

	public static void debug(Object src, String message) {
		getLogger(src).debug(message);
	}

	public static void info(String message) {
		LOG.info(message);
	}

	public static void info(Object src, Object message) {
		getLogger(src).info(message);
	}

	public static void error(Object src, Throwable ex) {
		// The source's toString is the message; the throwable's stack trace is logged with it.
		getLogger(src).error(String.valueOf(src), ex);
	}
}
