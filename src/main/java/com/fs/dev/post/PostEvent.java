package com.fs.dev.post;

import java.util.EventObject;

/**
 * One item of post data fired by a worker (the source) to its listeners.
 */
public class PostEvent extends EventObject {

	private final PostDataInterface data;

	public PostEvent(Object source, PostDataInterface data) {
		super(source);
		this.data = data;
	}

	public PostDataInterface getDataInterface() {
		return data;
	}
}
