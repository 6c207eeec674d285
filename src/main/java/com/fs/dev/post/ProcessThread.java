package com.fs.dev.post;

import java.util.Collection;

/**
 * SBAProcess's default worker: it waits for items on its own list and fires each to its listeners
 * until the PostDataAdapter("@STOP") item comes. Interrupting the worker also interrupts the pool
 * thread that runs it, so a cancel stops it even while it waits.
 */
public class ProcessThread extends PostThread {

	private static final PostDataInterface STOP = new PostDataAdapter("@STOP");

	private volatile Thread runner = null;

	public ProcessThread(JMultiPost poster, PostTemplate processor, int index, Collection<PostDataInterface> postdatas) {
		super(poster, processor, index, postdatas);
		setName("ProcessThread-" + index);
	}

	@Override
	public void interrupt() {
		super.interrupt();
		Thread thread = runner;
		// Skips itself, so a worker started as its own thread is not interrupted twice.
		if (thread != null && thread != this) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		setFinished(false);
		runner = Thread.currentThread();
		try {
			for (PostDataInterface data = take(); !STOP.equals(data); data = take()) {
				firedPost(data);
			}
		} catch (Throwable ex) {
			fail(ex);
		} finally {
			// Cleared so a later interrupt does not reach a pool thread that has moved on.
			runner = null;
			setFinished(true);
		}
	}

	private PostDataInterface take() throws InterruptedException {
		// Checks this object's flag, which a pool thread running it does not share;
		// datalist.take() answers only the running thread's interrupt.
		if (isInterrupted()) {
			throw new InterruptedException();
		}
		return datalist.take();
	}
}
