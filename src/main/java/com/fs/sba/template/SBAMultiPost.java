/*
 * Runs a multi-threaded posting job. prepare resolves the beginning and do dates, builds the LOGON
 * global bean and the shared tools, and defaults the post date from PS.KNDATE. It then calls the
 * prepare hooks. Each sub post gets its own fresh connections in assignTo and runs on an
 * SBAPostThread from createPostThread. post calls the post hooks with getUserid() and
 * getUserbranch(), so subclasses supply the work by overriding the four-argument post.
 */
package com.fs.sba.template;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class SBAMultiPost extends JMultiPoster {

	/**
	 * Keeps sub posts from sharing this poster's connections: each one opens a new connection per
	 * configured section, using the pool setting. A section that is null leaves that connection
	 * null.
	 */
	@Override
	protected void assignTo(PostTemplate post, int index, Map transientVar)
			throws Exception {
		super.assignTo(post, index, transientVar);
		Trace.info(this,"assignTo "+post+", index="+index);
		//-- give each post its own new connections --//
		post.setConnection(null);
		post.setCenterConnection(null);
		post.setGlobalConnection(null);
		post.setConnection(getSection()==null?null:getNewConnection(getSection(),isConnectionPool()));
		post.setCenterConnection(getCenterSection()==null?null:getNewConnection(getCenterSection(),isConnectionPool()));
		post.setGlobalConnection(getGlobalSection()==null?null:getNewConnection(getGlobalSection(),isConnectionPool()));
	} 
	
	/**
	 * Called for each sub post to create the thread that runs it.
	 */
	protected PostThread createPostThread(PostTemplate post,int index, Collection postdatas){
		return new SBAPostThread(this, post, index,postdatas);
	}

	/**
	 * Ignores transientVar but, unlike the import template, returns the hook's result.
	 */
	protected int post(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
		return this.post(conn, refconn, userid, userbranch);
	}
	
	protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		return 0;
	}
	
	/**
	 * Prepare with the global connection; by default delegates to the variant without it.
	 */
	protected void prepare(Connection conn,Connection refconn,Connection globconn,
			Map transientVar, String userid, String userbranch) throws Exception {
		// Drops the global connection and calls the five-argument hook.
		this.prepare(conn, refconn, transientVar, userid, userbranch);
	}
	
	/**
	 * Empty hook; override it to add preparation work.
	 */
	protected void prepare(Connection conn, Connection refconn, 
			Map transientVar, String userid, String userbranch) throws Exception {
		//do nothing, override for some instruction add to prepare 
	} 
	
	public String getPostflag() {
		return getProperty("postflag");
	}

	public String getProgname() {
		return super.getProgram();
	}

	/**
	 * User and branch come from getUserid() and getUserbranch(), not from the global bean. The
	 * method always returns null.
	 */
	public String post(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		long st1 = System.currentTimeMillis();
		Trace.info(this,"Running : " + getClass().getName());
		log("Running process : " + getClass().getName());
		post(privateConnection,centerConnection,transientVar,getUserid(),getUserbranch());
		log("After process : " + getClass().getName());
		long st2 = System.currentTimeMillis();
		Trace.info(this,"Ending : " + getClass().getName()+", response time "+(st2-st1)+" msec." );
		return null;
	}

	public void prepare(Connection privateConnection,Connection centerConnection,Connection globalConnection,
			Map transientVar) throws Exception {
		long st1 = System.currentTimeMillis();
		Trace.info(this,"Preparing : " + getClass().getName());
		log("Preparing process : " + getClass().getName());
		Trace.info(this,"Properties = " + getProperties());
		
		//-- set default value --//

		Connection dateConn = (globalConnection==null?centerConnection:globalConnection);
		// Computed only when no beginning is preset and a begin expression exists, offset by
		// getShift().
		if (getBeginning() == null && getBegindateable() != null) {
			setBeginning(parseDateable(getBegindateable(),dateConn,getShift()));
		}
		// A preset DoDate is kept as is, and then the begin time is not stamped either.
		if (getDoDate() == null ) {
			setDoDate(parseDateable(getDateable(),dateConn,getSkip()));
			//-- getBeginDoTime() is the start time of the process --//
			setBeginDoTime(BeanUtility.getCurrentTimestamp());//set start time to record the timer
		}

		GlobalBean xglobal = createGlobalBean("LOGON");
		setGlobalBean(xglobal);
		Trace.info(this,"Global="+xglobal+", DoDate="+getDoDate()+"("+getDateable()+")");
		//-- tools --//
		fsutil = new FsUtility(xglobal);
		dblib = new DBLibrary(xglobal);
		// Needs the global bean and dblib built just above.
		PS = PostSystemValue.getInstance(xglobal,butil,dblib,privateConnection,centerConnection);

		// A post date set beforehand takes priority over the system value.
		if(getPostdate()==null) {
			setPostdate(PS.KNDATE);
		}
		// The six-argument hook receives the global connection as well.
		prepare(privateConnection,centerConnection,globalConnection,transientVar,getUserid(),getUserbranch());
		log("After prepare : " + getClass().getName());
		long st2 = System.currentTimeMillis();
		Trace.info(this,"Ending preparation : " + getClass().getName()+", response time "+(st2-st1)+" msec." );
	}

	/**
	 * Returns the same instance when it is non-null; null becomes 0, and 5.25 comes back
	 * unchanged.
	 */
	public BigDecimal resetNullToZero(BigDecimal _amount) {
		if (_amount == null) {
			_amount = BigDecimal.ZERO;
		}
		return _amount;
	}

	public void setPostflag(String _postflag) {
		setProperty("postflag",_postflag);
	}

	public void setProgname(String program) {
		super.setProgram(program);
	}

	public SBAMultiPost() {
		this("SBAMultiPost");
	}
	public SBAMultiPost(String name){
		super(name);
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBAMultiPost");
	}
	
	/**
	 * Runs without running-validation and without the connection pool. Errors exit with 1, and
	 * both a finished run and the usage branch exit with 0.
	 */
	public static void main(String[] args) {
		try {
			if(args.length>0){
				SBAMultiPost post = new SBAMultiPost();
				post.setValidateRunning(false);
				post.setConnectionPool(false);
				post.mainpost(args);
			}else{
				SBAMultiPost.usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}
	
	public static void usage() {
		usage(SBAMultiPost.class);
		usageInfo();
	} //-- usage --/

	/**
	 * Adds the postflag option to the base options.
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-postflag\t[0=Post by Branch, 1=Central Post]");
	}
}
