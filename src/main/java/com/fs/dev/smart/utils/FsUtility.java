/*
 * Keeps the global bean of a session, given at construction or left null.
 */
package com.fs.dev.smart.utils;

import com.fs.bean.util.GlobalBean;

/**
 * Helpers of a session.
 */
public class FsUtility {

	private GlobalBean global = null;

	public FsUtility() {
	}

	public FsUtility(GlobalBean global) {
		this.global = global;
	}
}
