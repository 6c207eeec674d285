package com.fs.dev.post;

import java.util.Map;

/**
 * A one-shot poster: between prepare and finalize it runs post once.
 */
public abstract class JPost extends PostTemplate {

	public JPost(String name) {
		super(name);
	}

	@Override
	protected void execute(Map<String, Object> transientVar) throws Exception {
		post(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
	}
}
