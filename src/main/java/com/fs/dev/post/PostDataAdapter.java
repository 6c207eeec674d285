package com.fs.dev.post;

import java.util.Objects;

/**
 * Post data that is its key: toString, equals and hashCode all come from the key.
 */
public class PostDataAdapter implements PostDataInterface {

	private String key;

	public PostDataAdapter() {
		this(null);
	}

	public PostDataAdapter(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof PostDataAdapter) && Objects.equals(key, ((PostDataAdapter) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
