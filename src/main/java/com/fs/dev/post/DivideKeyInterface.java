package com.fs.dev.post;

/**
 * Chooses the worker, from 0 to numOfThreads - 1, that handles a key.
 */
public interface DivideKeyInterface {
	/**
	 * numOfThreads must be positive; the result must lie in 0..numOfThreads - 1.
	 */
	int divideKey(KeyableInterface key, int numOfThreads);
}
