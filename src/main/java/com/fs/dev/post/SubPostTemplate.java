package com.fs.dev.post;

/**
 * The log levels that log(int, String) takes.
 */
public interface SubPostTemplate {
	/**
	 * ProcessTemplate.log(int, String) logs any level other than WARNING or ERROR as debug,
	 * including unknown values.
	 */
	int DEBUG = 0;
	int WARNING = 1;
	int ERROR = 2;
}
