package com.fs.dev.post;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A poster that queues its data in prepare and then has getThreadCount() workers drain the queue,
 * each with a sub-post of its own.
 */
public abstract class JMultiPost extends PostTemplate implements PostListener {

	/**
	 * Where the data of a failed post is written.
	 */
	public Logger elog = Logger.getLogger("elog");

	/**
	 * Shared by all workers; every access holds its lock.
	 */
	private final LinkedList<PostDataInterface> datas = new LinkedList<PostDataInterface>();
	/**
	 * Copy-on-write: createPostThread iterates a snapshot, so a listener added meanwhile throws no
	 * ConcurrentModificationException.
	 */
	private final List<PostListener> listeners = new CopyOnWriteArrayList<PostListener>();
	private final ThreadGroup threadGroup;
	private final Map<String, Object> runTransient = new HashMap<String, Object>();
	/**
	 * Each worker thread sees its own copy of the run's transient map, so that what one worker
	 * stores there for its current item is not seen by another.
	 */
	private final ThreadLocal<Map<String, Object>> workerTransient = ThreadLocal.withInitial(() -> new HashMap<String, Object>(runTransient));

	private boolean reentranced = false;
	private boolean fetching = true;
	private boolean roundRobin = true;

	public JMultiPost(String name) {
		super(name);
		threadGroup = new ThreadGroup(name);
	}

	public void addPostData(PostDataInterface data) {
		synchronized (datas) {
			datas.addLast(data);
		}
	}

	public void addPostListener(PostListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands this poster's connections on to the sub-post of a worker.
	 */
	protected void assignTo(PostTemplate post, int index, Map transientVar) throws Exception {
		post.setConnection(getConnection());
		post.setCenterConnection(getCenterConnection());
		post.setGlobalConnection(getGlobalConnection());
	}

	/**
	 * A worker that drains fetchPostData() and fires each item to this poster's listeners.
	 */
	protected PostThread createPostThread(PostTemplate post, int index, Collection postdatas) {
		PostThread result = new PostThread(this, post, index, postdatas);
		for (PostListener listener : listeners) {
			result.addPostListener(listener);
		}
		return result;
	}

	/**
	 * Starts getThreadCount() workers in the thread group and waits for them all; a worker's error
	 * fails the run.
	 */
	@Override
	protected void execute(Map<String, Object> transientVar) throws Exception {
		// Filled before any worker starts, since each worker's transient map is copied from it on
		// that worker's first getTransient.
		runTransient.putAll(transientVar);
		// A thread count of 0 starts no worker and leaves the queue as it is; a negative count
		// throws NegativeArraySizeException.
		PostThread[] threads = new PostThread[getThreadCount()];
		for (int i = 0; i < threads.length; i++) {
			// Reentranced workers all share this poster; otherwise each gets a fresh instance of
			// the concrete class.
			PostTemplate post = reentranced ? this : createSubPost();
			// Each processor gets this poster's connections, so all workers share them.
			assignTo(post, i, transientVar);
			// Null data: the worker takes its items from this poster's queue.
			threads[i] = createPostThread(post, i, null);
		}
		for (PostThread thread : threads) {
			// All are started before any join, so the workers run in parallel.
			thread.start();
		}
		// Waits for every worker, even after one has failed, so none is still running when the run
		// ends or throws.
		for (PostThread thread : threads) {
			thread.join();
		}
		for (PostThread thread : threads) {
			// Only the first failed worker in index order is reported.
			if (thread.isError()) {
				throw new PostException(thread.getName() + " : " + thread.getErrorMessage());
			}
		}
	}

	private JMultiPost createSubPost() throws Exception {
		// A subclass without a no-argument constructor fails here with NoSuchMethodException.
		JMultiPost post = getClass().getDeclaredConstructor().newInstance();
		// The copy takes its sections, dates and settings from this poster before it is tied to it
		// as parent.
		post.obtain(this);
		post.setParentProcess(this);
		return post;
	}

	/**
	 * Removes and returns the head of the queue; null when it is empty.
	 */
	public PostDataInterface fetchPostData() {
		synchronized (datas) {
			// Null on an empty queue is what ends a PostThread's loop.
			return datas.pollFirst();
		}
	}

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public Map getTransient() {
		// The calling thread decides which copy it gets.
		return workerTransient.get();
	}

	/**
	 * The hook that each posted item reaches; it does nothing here.
	 */
	public void notifyPost(PostEvent event) throws Exception {
	}

	public void setFetching(boolean fetching) {
		this.fetching = fetching;
	}

	public void setReentranced(boolean reentranced) {
		this.reentranced = reentranced;
	}

	public void setRoundRobin(boolean roundRobin) {
		this.roundRobin = roundRobin;
	}
}
