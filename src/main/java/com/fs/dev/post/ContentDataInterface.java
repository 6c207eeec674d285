package com.fs.dev.post;

/**
 * Post data that reads itself back from the text its toString wrote.
 */
public interface ContentDataInterface extends PostDataInterface {
	/**
	 * The line is what toString gave; parse must restore the same data from it.
	 */
	void parse(String line) throws Exception;
}
