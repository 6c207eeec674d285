package com.fs.dev.post;

/**
 * Receives each item that a worker posts.
 */
public interface PostListener {
	void notifyPost(PostEvent event) throws Exception;
}
