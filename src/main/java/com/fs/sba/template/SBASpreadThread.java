/*
 * Runs a single post on its own thread. The item is an empty PostDataAdapter unless
 * setPostDataInterface replaces it before run. On failure it stores the throwable, marks it as
 * caused unless it is an interruption, logs any SQL error code and interrupts the multi poster's
 * thread group. Timing is shown in every case.
 */
package com.fs.sba.template;

import com.fs.bean.misc.Trace;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;
import java.util.Collection;

public class SBASpreadThread extends PostThread {

	private PostDataInterface data = new PostDataAdapter();
	
	public SBASpreadThread(JMultiPost poster, PostTemplate processor, int index, Collection<PostDataInterface> collections) {
		super(poster, processor, index, collections);
		setName("SBASpreadThread-"+index);
	}

	/**
	 * Drops the item reference before the superclass's finalize runs.
	 */
	protected void finalize() throws Throwable {
		data = null;
		super.finalize();
	}

	public void run() {
		setFinished(false);
		setError(false);
		
		long starts = System.currentTimeMillis();
		String progid = processor.getProgramid();
		
		try {
			firedPost(data);
		} catch (Exception ex) {
			// The error flag is set, so callers that check isError see the failure.
			setError(true);
			setThrowable(ex);
			if (!(ex instanceof InterruptedException)) {
				setCaused(true);
			}
			
			if (ex instanceof SQLException) {
				processor.log(SubPostTemplate.ERROR, progid + " ERROR CODE = " + ((SQLException) ex).getErrorCode());				
			}
			Trace.error(this, ex);
			
			multiposter.getThreadGroup().interrupt();
			
		} finally {
			setFinished(true);
			processor.showTimer(starts, progid + " " + getName() + " execute,");
		}		
	}

	/**
	 * The item must be set before the thread runs, since run reads the field once.
	 */
	public void setPostDataInterface(PostDataInterface data) {
		this.data = data;
	}
}
