/*
 * Runs one posting program on a worker thread. It opens the processor's three connections and lets
 * the processor initialize and explain the shared transient map. It then fetches items from the
 * multi poster and posts each one through the processor. This repeats until the poster is
 * cancelled, this thread is flagged in error, or no item is left. The map holds this thread under
 * "Poster", the current item's collection under the processor's class name, and a completion flag:
 * "C" for a normal end, "E" after an exception. The main connection is committed or rolled back
 * once after the loop, and all connections are closed and cleared from the processor at the end.
 */
package com.fs.sba.template;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;
import com.fs.dev.post.SubPostTemplate;
import com.fs.interfaces.ResettleRelatableInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class SBAPostThread extends PostThread {

	/**
	 * Thread names follow the index, so index 2 gives "SBAPostThread-2".
	 */
	public SBAPostThread(JMultiPost poster, PostTemplate processor, int index, Collection<PostDataInterface> collections) {
		super(poster, processor, index, collections);
		setName("SBAPostThread-".concat(String.valueOf(index)));
	}

	@SuppressWarnings("unchecked")
	public void run() {
		setFinished(false);
		setError(false);
		
		String progid = getMultiPoster().getProgramid();
		long starts = System.currentTimeMillis();
		
		Connection dbconn = null;
		Connection dataconn = null;
		Connection paraconn = null;
		String completeflag = "";
		
		Map transient_data = multiposter.getTransient();
				
		processor.startTimer(progid);
		processor.log(SubPostTemplate.DEBUG, "@S: Begin Execute Program " + progid);
		
		try {
			dbconn 			= processor.getConnection();
			dataconn 		= processor.getCenterConnection();
			paraconn 		= processor.getGlobalConnection();
			processor.initialize(transient_data);
			processor.explain(transient_data, dbconn, dataconn, paraconn);
			processor.log(SubPostTemplate.DEBUG, "begin @" + processor.getBeginning() + " - " + processor.getDoDate() + ", commitwork = " + processor.getCommitwork());
			
			// Commit is on only for a commitwork of "1" or of "true" in any letter case, so "TRUE"
			// commits while "yes" or null does not.
			boolean iscommit = "1".equals(processor.getCommitwork()) || "true".equalsIgnoreCase(processor.getCommitwork());
			// Auto-commit is switched off so that every item posted in the loop shares one
			// transaction, which is committed or rolled back after the loop. A private transaction
			// keeps its own settings.
			if (dbconn != null && !isPrivateTransaction()) {
				dbconn.setAutoCommit(false);
			}

			// The thread is stored before the first post, so it is in the map for every processor
			// call in the loop.
			transient_data.put("Poster", this);
			
			PostDataInterface data = null; 
			try {
				while (true) {
					data = multiposter.fetchPostData();
					Trace.info(this, this + " - " + data);
					if (data != null) {
						processor.setFinished(false);
						//Set Relation
						if (data instanceof ResettleRelatableInterface) {
							((ResettleRelatableInterface)data).setRelatable(this);
						}
						// Each item replaces the previous entry under the processor's class name,
						// so the processor sees only the collection built from the current item.
						transient_data.put(processor.getClass().getName(), this.createCollections(data));
						processor.post(dbconn, dataconn, paraconn, transient_data);
					} // End if
					// The exit test runs after the post, so a cancel or error raised during the
					// post still ends the loop once that item is done. A null fetch ends the loop
					// without posting.
					if(multiposter.isCancel() || isError() || data == null) {
						processor.log(" <<  " + progid + " execute finish >>");
						completeflag = "C";
						break;
					} // End if
				} // End while
				
			} catch (Exception ex) {
				// On failure the main connection is rolled back here, before the finally block.
				// The exception is then rethrown to the outer handler, which records the error
				// again and goes on to close the connections.
				setError(true);
				setErrorMessage(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
				completeflag = "E";
				if (data != null) {
					multiposter.elog.info(data.toString());
				}
				Trace.error(this, ex);
				Trace.info(this, data);
				processor.log(SubPostTemplate.ERROR, "Exception in " + progid + " : " + ex.getMessage());
				processor.getLogger().error(this.getClass().getName(), ex);
				if (ex instanceof SQLException) {
					processor.log(SubPostTemplate.ERROR, progid + " ERROR CODE = " + ((SQLException) ex).getErrorCode());
				}
				processor.log(SubPostTemplate.WARNING, "<< Rollback >>");
				if (dbconn != null && !isPrivateTransaction()) {
					try {
						dbconn.rollback();
					} catch (Exception exc) {
						processor.getLogger().error(this.getClass().getName(), exc);
					}
					processor.log(SubPostTemplate.WARNING, "rollback connection : " + dbconn);
				}
				throw ex;
			} finally {
				processor.setAfterDoTime(BeanUtility.getCurrentTimestamp());
				transient_data.put("completeflag", completeflag);

				// With commit off and a normal finish, the shared connection is rolled back here, so
				// closing it below commits nothing; a private transaction is left alone.
				if (iscommit) {
					// After an exception the flag is "E", so neither branch touches the
					// connection; its rollback was already done in the catch.
					if (!"E".equals(completeflag)) {
						processor.log(SubPostTemplate.WARNING, "<< Commit Work >>");
						if (dbconn != null && !isPrivateTransaction()) {
							dbconn.commit();
						}
					}
				} else {
					if (!"E".equals(completeflag)) {
						processor.log(SubPostTemplate.WARNING, "<< Rollback Work >>");
						if (dbconn != null && !isPrivateTransaction()) {
							dbconn.rollback();
						}
					} // End if
				} // End if
			} // End try

			processor.log(SubPostTemplate.DEBUG, "<< Exit " + this.getClass().getName() + " >>");				
		} catch (Exception ex) {
			setError(true);
			setErrorMessage(ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
			processor.log(SubPostTemplate.DEBUG, "Error in " + progid + " : " + ex.getMessage());
			processor.getLogger().error(this.getClass().getName(), ex);
			if (ex instanceof SQLException) {
				processor.log(SubPostTemplate.ERROR, progid + " ERROR CODE = " + ((SQLException) ex).getErrorCode());
			}
			processor.log(SubPostTemplate.DEBUG, "<< Abort " + processor.getClass().getName() + " >>");
			if (dbconn != null && !isPrivateTransaction()) {
				try {
					dbconn.rollback();
				} catch (Exception exc) {
					processor.getLogger().error(this.getClass().getName(), exc);
				}
				processor.log(SubPostTemplate.WARNING, "rollback connection : " + dbconn);
			}
		} finally {
			// Close failures are ignored so that each of the three connections still gets its
			// close attempt. The processor's references are then cleared so it keeps no closed
			// connection. finalize runs last, and any exception from it is only traced.
			setFinished(true);
			if (dbconn != null) {
				try { dbconn.close(); } catch (Exception ex) { } // end try
			} // End if
			if (dataconn != null) {
				try { dataconn.close(); } catch (Exception ex) { } // end try
			} // End if
			if (paraconn != null) {
				try { paraconn.close(); } catch (Exception ex) { } // end try
			} // End if
			processor.setConnection(null);
			processor.setCenterConnection(null);
			processor.setGlobalConnection(null);
			processor.showTimer(starts, progid + " " + getName() + " execute,");
			try {
				processor.finalize(transient_data);
			} catch (Exception ex) {
				Trace.error(this, ex);
			}
		} // End try
	} // End run

} // The End of SBAPostThread
