package com.fs.dev.post;

import java.sql.SQLException;

/**
 * A failure of a posting run; the code is kept as the SQL error code.
 */
public class PostException extends SQLException {

	public PostException(String message) {
		super(message);
	}

	public PostException(String message, int code) {
		super(message, null, code);
	}
}
