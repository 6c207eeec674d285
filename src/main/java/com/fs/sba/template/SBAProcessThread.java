package com.fs.sba.template;

import com.fs.bean.misc.Trace;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;
import java.util.Collection;

/**
 * The class <code>SBAProcessThread</code> is client side thread. It will provide
 * run method for JPoster.
 */
public class SBAProcessThread extends PostThread {

	/**
	 * Constructs a <code>SBAProcessThread</code> with JMultiPost, JPoster, process index and
	 * process data collection.
	 * 
	 * @param poster
	 * @param processor
	 * @param index
	 * @param collections
	 * @see com.fs.sba.template.JPoster
	 */
	public SBAProcessThread(JMultiPost poster, PostTemplate processor, int index, Collection<PostDataInterface> collections) {
		super(poster, processor, index, collections);
		setName("SBAProcessThread-"+index);
	}

	/**
	 * Keeps firing posts for the data fetched from the JPoster until none is left, a cancel is
	 * asked for, or an error is flagged.
	 */
	public void run() {
		setFinished(false);
		setError(false);
		
		//record the start time ..., and show the post process name ...
		//
		long starts = System.currentTimeMillis();
		String progid = processor.getProgramid();
		
		try {
			// here the processor is a JPoster class
			JPoster jposter = (JPoster) processor;
			PostDataInterface data = null;
			do {
				//using fetchPostData to get data ...
				//
				data = jposter.fetchPostData();
				if (data != null) {
					// fire post here ...
					//
					firedPost(data);
				}
			} while (!processor.isCancel() && !isError() && data != null);
			
		} catch (Exception ex) {
			setError(true);
			setThrowable(ex);
			// An interrupt is recorded but not marked as the cause, so a worker stopped by another
			// worker's failure is told apart from the one that failed.
			if (!(ex instanceof InterruptedException)) {
				setCaused(true);
			}
			
			if (ex instanceof SQLException) {
				processor.log(SubPostTemplate.ERROR, progid + " ERROR CODE = " + ((SQLException) ex).getErrorCode());				
			}
			Trace.error(this, ex);
			
			// Interrupts every thread in the group so that the other workers stop after one
			// failure.
			multiposter.getThreadGroup().interrupt();
			
		} finally {
			setFinished(true);
			processor.showTimer(starts, progid + " " + getName() + " execute,");
		}
	} // End run

} // The End of SBAProcessThread
