package com.fs.dev.post;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker of a JMultiPost: it holds its processor, its own data list, its listeners, the
 * connections it is handed and its error state. Run as it is, it drains the poster's queue and
 * fires each item to its listeners.
 */
public class PostThread extends Thread {

	protected JMultiPost multiposter;
	protected PostTemplate processor;

	private final int index;
	/**
	 * The worker's own items, taken by ProcessThread; the base run takes from the poster's queue
	 * instead.
	 */
	final LinkedBlockingQueue<PostDataInterface> datalist = new LinkedBlockingQueue<PostDataInterface>();
	/**
	 * Copy-on-write, so firedPost iterates a snapshot while listeners are added.
	 */
	private final List<PostListener> listeners = new CopyOnWriteArrayList<PostListener>();

	private Connection connection = null;
	private Connection centerConnection = null;
	private Connection globalConnection = null;
	private Connection cacheConnection = null;

	/**
	 * Written by the worker and read by other threads.
	 */
	private volatile boolean error = false;
	private volatile boolean caused = false;
	private volatile boolean finished = false;
	private volatile Throwable throwable = null;
	private volatile String errorMessage = null;
	private boolean privateTransaction = false;

	public PostThread(JMultiPost poster, PostTemplate processor, int index, Collection<PostDataInterface> postdatas) {
		// In the poster's thread group and named by index, e.g. PostThread-3; JMultiPost puts the
		// name in its failure message.
		super(poster.getThreadGroup(), "PostThread-" + index);
		this.multiposter = poster;
		this.processor = processor;
		this.index = index;
		// Null means no items to preload.
		if (postdatas != null) {
			datalist.addAll(postdatas);
		}
	}

	@Override
	public void run() {
		setFinished(false);
		try {
			// Stops when the queue is empty or the run is cancelled; cancel is checked after each
			// fetch, so an item fetched after a cancel is dropped.
			for (PostDataInterface data = multiposter.fetchPostData(); data != null && !multiposter.isCancel(); data = multiposter.fetchPostData()) {
				firedPost(data);
			}
		} catch (Throwable ex) {
			fail(ex);
		} finally {
			// Finished is set also after a failure.
			setFinished(true);
		}
	}

	/**
	 * Records a failure of this worker; an interrupt is not its cause.
	 */
	void fail(Throwable ex) {
		setError(true);
		setThrowable(ex);
		// An InterruptedException, as from a cancel, is an error this worker did not cause.
		setCaused(!(ex instanceof InterruptedException));
		// A null message falls back to the class name, e.g. java.lang.NullPointerException.
		setErrorMessage(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
	}

	public void add(PostDataInterface data) {
		datalist.add(data);
	}

	public void addPostListener(PostListener listener) {
		listeners.add(listener);
	}

	public Collection<PostDataInterface> createCollections(PostDataInterface data) {
		Collection<PostDataInterface> result = new ArrayList<PostDataInterface>();
		result.add(data);
		return result;
	}

	/**
	 * Posts one item: each listener is notified of it.
	 */
	public void firedPost(PostDataInterface data) throws Exception {
		// The worker is the event source.
		PostEvent event = new PostEvent(this, data);
		// Listeners run in the order added; the first that throws stops the rest and fails the
		// worker.
		for (PostListener listener : listeners) {
			listener.notifyPost(event);
		}
	}

	public Connection getCacheConnection() {
		return cacheConnection;
	}

	public Connection getCenterConnection() {
		return centerConnection;
	}

	public Connection getConnection() {
		return connection;
	}

	public Collection<PostDataInterface> getDataList() {
		return datalist;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Connection getGlobalConnection() {
		return globalConnection;
	}

	public int getIndex() {
		return index;
	}

	public JMultiPost getMultiPoster() {
		return multiposter;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public boolean isCaused() {
		return caused;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * True when the processor keeps its own transaction, so that the worker neither commits nor
	 * rolls back the shared connection.
	 */
	public boolean isPrivateTransaction() {
		return privateTransaction;
	}

	public void setCacheConnection(Connection cacheConnection) {
		this.cacheConnection = cacheConnection;
	}

	public void setCaused(boolean caused) {
		this.caused = caused;
	}

	public void setCenterConnection(Connection centerConnection) {
		this.centerConnection = centerConnection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setGlobalConnection(Connection globalConnection) {
		this.globalConnection = globalConnection;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
