/*
 * Names each new thread from a prefix and a per-factory counter, e.g. prefix sales gives
 * sales-pool-1, then sales-pool-2.
 */
package com.fs.dev.post;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool's threads after the worker name: naming-pool-1, naming-pool-2, ...
 */
public class ProcessThreadFactory implements ThreadFactory {

	private final String naming;
	private final AtomicInteger counter = new AtomicInteger();

	public ProcessThreadFactory(String naming) {
		this.naming = (naming == null) ? "ProcessThread" : naming;
	}

	public Thread newThread(Runnable r) {
		// The atomic counter keeps numbers unique when threads are created concurrently.
		return new Thread(r, naming + "-pool-" + counter.incrementAndGet());
	}
}
