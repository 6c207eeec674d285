/*
 * Contract for a record that is filled from a JDBC row and rendered back as text.
 */
package com.fs.dev.model;

import java.sql.ResultSet;

public interface ModelInterface {
	String serializeToText();
	void fetchResult(ResultSet rs) throws Exception;
}
