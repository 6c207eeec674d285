package com.fs.interfaces;

/**
 * A class that can tell its change log and its revision tag.
 */
public interface VersionDefinitionInterface {
	/**
	 * The change log, one entry a line. fetchVersion gives the class with its revision tag.
	 */
	String fetchDefinition();
	String fetchVersion();
}
