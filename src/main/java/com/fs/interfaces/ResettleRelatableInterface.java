package com.fs.interfaces;

/**
 * Post data that wants to know the worker that handles it.
 */
public interface ResettleRelatableInterface {
	/**
	 * Called with the worker that handles this data. The parameter is typed Object.
	 */
	void setRelatable(Object relatable);
}
