/*
 * A worker thread that takes post data one item at a time from its processor and passes each item
 * to firedPost. It stops when no data remains, the processor is cancelled or the error flag is
 * set. A failure on one item is logged without stopping the loop. A failure outside that handling
 * marks the thread and interrupts the poster's whole thread group.
 */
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
 * Exception on this thread will cause all process down.
 * Errors on a single post data are logged, the data is kept and the thread keeps running.
 */
public class SBAOperateThread extends PostThread {
	
	public SBAOperateThread(JMultiPost poster,PostTemplate processor,int index,Collection<PostDataInterface> postdatas){
		super(poster,processor,index,postdatas);
		setName("SBAOperateThread-"+index);
	}

	@Override
	public void run() {
		setFinished(false);
		setError(false);
		long st1 = System.currentTimeMillis();
		String progid = processor.getProgramid();
		try {
			// The processor must be a JPoster, because fetchPostData is the data source.
			JPoster jposter = (JPoster)processor;
			PostDataInterface data = null;

			do {
				data = jposter.fetchPostData();
				if(data==null)break;
				try{
					firedPost(data);
				}catch (Throwable ex) {
					// The failed item is handed to add before it is logged.
					add(data);
					if(ex instanceof SQLException )
						processor.log(SubPostTemplate.ERROR,progid+" ERROR CODE = "+((SQLException)ex).getErrorCode());
					Trace.error(this, ex);
				}
			}while(!(processor.isCancel()||isError())&&data!=null);

		} catch (Exception ex) {
			setThrowable(ex);
			// An interruption is recorded without setting the cause flag, so only other failures
			// stop the other processors.
			if (!(ex instanceof InterruptedException))
				setCaused(true);//true cancel all processer
			if(ex instanceof SQLException )
				processor.log(SubPostTemplate.ERROR,progid+" ERROR CODE = "+((SQLException)ex).getErrorCode());
			Trace.error(this, ex);
			multiposter.getThreadGroup().interrupt();
		}finally {
			// Runs on every exit, so the thread is always marked finished and its timing is always
			// shown.
			setFinished(true);
			processor.showTimer(st1, progid+" "+getName()+" execute,");
		}
	}
}
