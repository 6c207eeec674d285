/*
 * Spreads post data across a fixed set of worker threads built for a JPoster. startProcess creates
 * the workers by reflection from the configured worker class, names them, attaches the listener
 * and runs each on a fixed thread pool. It must be called before post, which otherwise throws
 * PostException 60001. post uses the key divider to choose one worker per item and queues the item
 * there. stopProcess queues an "@STOP" item to each worker and cancelProcess interrupts them, and
 * both then wait for the pool to terminate.
 */
package com.fs.sba.template;

import com.fs.dev.post.DivideKeyAdapter;
import com.fs.dev.post.DivideKeyInterface;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.KeyableInterface;
import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostEvent;
import com.fs.dev.post.PostException;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;
import com.fs.dev.post.ProcessThread;
import com.fs.dev.post.ProcessThreadFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class <code>SBAProcess</code> dispatches post data to a pool of worker threads
 * that run against a <code>JPoster</code>.
 */
public class SBAProcess {

	private JPoster processor = null;
	private PostThread[] threads = null;
	private Class<? extends PostThread> clazz = ProcessThread.class;
	private DivideKeyInterface divider = new DivideKeyAdapter();
	
	/**
	 * The default count is the number of available processors, so a machine reporting eight gives
	 * eight workers.
	 */
	private int threadCount = Runtime.getRuntime().availableProcessors();
	private ExecutorService executor = null;
	private PostListener listener = null;
	private String workerName = null;

	/**
	 * Constructs an <code>SBAProcess</code> with JPoster and default thread count.
	 * 
	 * @param processor
	 * @see com.fs.sba.template.JPoster
	 */
	public SBAProcess(JPoster processor) {
		this.processor = processor;
	}

	/**
	 * Constructs an <code>SBAProcess</code> with JPoster and thread count
	 * 
	 * @param processor
	 * @param threadCount
	 * @see com.fs.sba.template.JPoster
	 */
	public SBAProcess(JPoster processor, int threadCount) {
		this.processor = processor;
		this.threadCount = threadCount;
	}

	/**
	 * The demo queues 100 items keyed by random numbers and pauses 100 ms after items 0, 10, up to
	 * 90. It then waits for ENTER and stops the workers in the finally block.
	 */
	public static void main(String[] args) {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		SBAProcess sp = new SBAProcess(new JPoster());
		
		sp.setWorkerName("ProcessWorker");
		sp.setPostListener(new PostListener() {
			public void notifyPost(PostEvent e) throws Exception {
				System.out.println(e.getSource() + " : " + e.getDataInterface());
			}});
		try {
			sp.startProcess();
			
			Random random = new Random(System.currentTimeMillis());
			for (int i = 0; i < 100; ++i) {
				int seed = random.nextInt();
				PostDataAdapter data = new PostDataAdapter(String.valueOf(seed));
				sp.post(data);
				//sleep
				if ((i % 10) == 0) {
					try { Thread.sleep(100); } catch (Exception ex) { }
				}
			} // End for
			
			System.out.print("Press ENTER to exit ... ");
			br.readLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			sp.stopProcess();
		}
	}

	/**
	 * A count of zero or less yields null, which startProcess turns into PostException 60000. With
	 * naming "Worker", the worker at index 2 is named "Worker-2".
	 */
	protected PostThread[] createProcess(String naming, int numOfThreads, PostListener listener) throws Exception {
		if (numOfThreads <= 0) {
			return null;
		}
		
		JMultiPost poster = processor.getMultiPoster();
		PostThread[] results = new PostThread[numOfThreads];
		for (int i = 0; i < numOfThreads; ++i) {
			results[i] = createWorker(getWorker(), poster, i);
			if (naming != null && naming.length() > 0) {
				results[i].setName(naming.concat("-").concat(String.valueOf(i)));
			}
			results[i].addPostListener(listener);
		} // End for
		
		return results;
	}
	
	/**
	 * The worker class needs a public constructor taking JMultiPost, PostTemplate, int and
	 * Collection. It receives this process's JPoster and a null collection.
	 */
	protected PostThread createWorker(Class<? extends PostThread> clazz, JMultiPost poster, int index) throws Exception {
		return clazz.getConstructor(JMultiPost.class, PostTemplate.class, int.class, Collection.class).newInstance(poster, processor, index, null);
	}
	
	/**
	 * Without a divider, every item goes to worker 0.
	 */
	protected int divideKey(KeyableInterface key, int numOfThreads) {
		if (getDivider() != null) {
			return getDivider().divideKey(key, numOfThreads);
		}
		// default
		return 0;
	}

	/**
	 * shutdown lets running workers finish, and the loop then spins until all have ended, so the
	 * caller is blocked until then.
	 */
	protected void shutdownProcess() {
		if (executor != null) {
			executor.shutdown();
			while(!executor.isTerminated());
		}
	}
	
	/**
	 * Unlike stopProcess, which queues a stop item, this interrupts each worker before waiting for
	 * the pool.
	 */
	public void cancelProcess() {
		if (threads != null) {
			for (PostThread pt : threads) {
				if (pt != null) {
					pt.interrupt();
				}
			}
		}
		shutdownProcess();
	}

	/**
	 * @return the divider
	 */
	public DivideKeyInterface getDivider() {
		return divider;
	}

	public PostListener getPostListener() {
		return listener;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public Class<? extends PostThread> getWorker() {
		return clazz;
	}

	public String getWorkerName() {
		return workerName;
	}

	public void post(PostDataInterface data) throws Exception {
		if (threads == null) {
			throw new PostException("Process threads not start", 60001);
		}
		
		int len = threads.length;
		int index = divideKey(data, len);
		// A negative index from the divider is sent to worker 0.
		if (index <= 0) index = 0;

		threads[index].add(data);
	}

	/**
	 * @param divider the divider to set
	 */
	public void setDivider(DivideKeyInterface divider) {
		this.divider = divider;
	}

	public void setPostListener(PostListener listener) {
		this.listener = listener;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public void setWorker(Class<? extends PostThread> clazz) {
		this.clazz = clazz;
	}

	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}

	public void startProcess() throws Exception {
		startProcess(getPostListener());
	}

	public void startProcess(int numOfThreads, PostListener listener) throws Exception {
		startProcess(getWorkerName(), numOfThreads, listener);
	}

	public void startProcess(PostListener listener) throws Exception {
		startProcess(getThreadCount(), listener);
	}
	
	public void startProcess(String naming, int numOfThreads, PostListener listener) throws Exception {
		threads = createProcess(naming, numOfThreads, listener);
		if (threads != null) {
			// The pool has as many threads as there are workers, so every worker runs at once.
			// Null entries are skipped.
			executor = Executors.newFixedThreadPool(numOfThreads, new ProcessThreadFactory(naming));
			for (PostThread pt : threads) {
				if (pt != null) {
					executor.execute(pt);
				}
			}
		} else {
			throw new PostException("Zero process thread length", 60000);
		}
	}
	
	public void stopProcess() {
		if (threads != null) {
			for (PostThread pt : threads) {
				if (pt != null) {
					// Each worker gets one "@STOP" item through the same add call that post uses.
					pt.add(new PostDataAdapter("@STOP"));
				}
			}
		}
		shutdownProcess();
	}
}
