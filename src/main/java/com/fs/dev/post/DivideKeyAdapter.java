package com.fs.dev.post;

/**
 * Maps a key to a worker by its hashCode, so equal keys always go to the same worker.
 */
public class DivideKeyAdapter implements DivideKeyInterface {

	public int divideKey(KeyableInterface key, int numOfThreads) {
		// floorMod keeps a negative hashCode in range: -7 over 3 workers gives 2, not -1.
		return Math.floorMod(key.hashCode(), numOfThreads);
	}
}
