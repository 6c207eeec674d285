/*
 * Runs a single-threaded import job whose file name, encoding and directory are kept as string
 * properties. The public prepare builds the LOGON global bean and the shared tools (fsutil, dblib,
 * PS) and then calls the protected prepare hook, which by default calls optimize. The public post
 * then calls the protected post hooks with the user and branch read from getGlobal(). Subclasses
 * supply the import work by overriding the four-argument post, and prepare is meant to run before
 * post.
 */
package com.fs.sba.template;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class SBAImport extends JPoster {

	/**
	 * Ignores transientVar and the result of the four-argument hook, so this always returns 0.
	 */
	protected int post(Connection conn, Connection refconn,
			Map transientVar, String userid, String userbranch) throws Exception {
		this.post(conn, refconn, userid, userbranch);
		return 0;
	}
	
	/**
	 * Default hook that does nothing and returns 0; subclasses override it with the import work.
	 */
	protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		return 0;
	}

	public String getEncoding(){
		return getProperty("encode");
	}
	
	public String getImportfile() {
		return getProperty("file");
	}
	
	/**
	 * Resolves the directory in three steps: the "path" property, then the IMPORT_PATH global
	 * variable, then "". With neither set the result is "", never null.
	 */
	public String getImportpath() {
		String s = getProperty("path");
		if(s==null)s = (String)GlobalVariable.getVariable("IMPORT_PATH");
		if(s==null)s ="";
		return s;
	}

	public String getProgname() {
		return super.getProgram();
	}
	
	/**
	 * Empty hook that the protected prepare calls, so a subclass can add setup without overriding
	 * prepare itself.
	 */
	protected void optimize(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
	} //-- optimize -//

	/**
	 * Prepare before posting; by default this runs optimize.
	 */
	protected void prepare(Connection conn,  Connection refconn,
			Map transientVar, String userid, String userbranch)
	throws Exception {
		//here : override to do something
		optimize(conn, refconn, transientVar, userid, userbranch);
	} //-- prepare --//

	/**
	 * Only the private and center connections are passed on to the tools and hooks.
	 */
	public void prepare(
			Connection privateConnection, Connection centerConnection, Connection globalConnection,
			Map transientVar) throws Exception {
		long st1 = System.currentTimeMillis();
		Trace.info(this,"Preparing : " + getClass().getName());
		log("Preparing process : " + getClass().getName());
		Trace.info(this,"Properties = " + getProperties());
		Trace.info(this,"Import path : "+getImportpath());
		
		//-- set default value --//
		GlobalBean xglobal = createGlobalBean("LOGON");
		// post later reads user and branch through getGlobal(), so this must happen before post
		// runs.
		setGlobalBean(xglobal);
		Trace.info(this,"Global="+xglobal+", DoDate="+getDoDate()+"("+getDateable()+")");
		//-- tools --//
		fsutil = new FsUtility(xglobal);
		dblib = new DBLibrary(xglobal);
		// Built from the dblib just created, so it must follow the two lines above.
		PS = PostSystemValue.getInstance(xglobal,butil,dblib,privateConnection,centerConnection);
		prepare(privateConnection,centerConnection,transientVar,xglobal.getFsUser(),xglobal.getFsBranch());
		dumpLog("After prepare : " + getClass().getName());
		long st2 = System.currentTimeMillis();
		Trace.info(this,"Ending preparation : " + getClass().getName()+", response time "+(st2-st1)+" msec." );
	} //-- prepare --//

	/**
	 * Always returns null once the hook finishes; an exception from the hook skips the closing log
	 * lines.
	 */
	public String post(
			Connection privateConnection, Connection centerConnection, Connection globalConnection,
			Map transientVar) throws Exception {
		long st1 = System.currentTimeMillis();
		Trace.info(this,"Running : " + getClass().getName());
		log("Running process : " + getClass().getName());
		GlobalBean xglobal = getGlobal();
		post(privateConnection,centerConnection,transientVar,xglobal.getFsUser(),xglobal.getFsBranch());
		dumpLog("After process : " + getClass().getName());
		long st2 = System.currentTimeMillis();
		Trace.info(this,"Ending : " + getClass().getName()+", response time "+(st2-st1)+" msec." );
		return null;
	} //-- post --//

	public void setEncoding(String encoding){
		setProperty("encode",encoding);
	}

	public void setImportfile(String importfile) {
		setProperty("file",importfile);
	}
	public void setImportpath(String path) {
		setProperty("path",path);
	}
	public void setProgname(String program) {
		super.setProgram(program);
	}
	
	/**
	 * A SQLException also prints its vendor error code; any failure exits with 1, and both a
	 * finished run and the usage branch exit with 0.
	 */
	public static void main(String[] args) {
		try {
			if(args.length>0){
				SBAImport post = new SBAImport();
				post.setValidateRunning(false);
				post.setConnectionPool(false);
				post.mainpost(args);
			}else{
				SBAImport.usage();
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

	public SBAImport() {
		this("SBAImport");
	}
	/**
	 * Private work runs against the SBAV section and reference data against REFERENCE; no global
	 * section is set.
	 */
	public SBAImport(String name){
		super(name);
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBAImport");
	}

	public static void usage() {
		usage(SBAImport.class);
		usageInfo();
	} //-- usage --//	

	/**
	 * Adds the file, encode and path options to the base options.
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-file \timport file");
		System.out.println("\t-encode   encoding ex. windows-874");
		System.out.println("\t-path\t\timport path");
	}

}
