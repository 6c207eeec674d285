/*
 * Export job built on JPoster, with the run split into a prepare phase and a post phase driven by
 * the four-connection entry points. The public prepare builds a LOGON GlobalBean and then creates
 * FsUtility, DBLibrary and PostSystemValue from it before calling the protected prepare hook,
 * which forwards to optimize. The public post times and logs the protected post hook. Subclasses
 * fill buffer or build a list of ModelInterface records, write them with printOut, and use
 * mainExport, which aborts the job when updateOut reports no records. File name, path, encoding
 * and service type are kept as the properties "file", "path", "encode" and "type".
 */
package com.fs.sba.template;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.model.ModelInterface;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class SBAExport extends JPoster {

	/**
	 * Encoding used when no "encode" property is set.
	 */
	public final static String ENCODING = "windows-874";

	/**
	 * Text collected by a subclass and written in one piece by printOut(); it is never cleared
	 * here.
	 */
	protected StringBuffer buffer = new StringBuffer();

	public SBAExport() {
		this(SBAExport.class.getSimpleName());
	}

	public SBAExport(String name) {
		super(name);
		// Subclasses that call this constructor inherit section "SBAV", center section
		// "REFERENCE", no global section and program name "SBAExport" unless they reset them.
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBAExport");
	}

	/**
	 * Same launch pattern as JMultiPoster.main: running check and connection pool off, exit code 0
	 * on success and 1 on any error.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBAExport exporter = new SBAExport();
				exporter.setValidateRunning(false);
				exporter.setConnectionPool(false);
				exporter.mainpost(args);
			} else {
				usage();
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
		usage(SBAExport.class);
		usageInfo();
	}

	public static void usageInfo() {
	    JPoster.usageInfo();
	    System.out.println("\t-file \texport file");
	    System.out.println("\t-encode   encoding ex. windows-874");
	    System.out.println("\t-path\t\texport path");
	    System.out.println("\t-type\t\tservice type");
	 }
	
	protected PrintStream createPrinter() throws Exception {
		// With no file name, or only whitespace, there is no printer. The path is joined to the
		// file name directly, so it needs a trailing separator: "/out/" and "a.txt" give
		// "/out/a.txt", while "/out" gives "/outa.txt".
		if (getExportfile() != null && getExportfile().trim().length() > 0) {
			return createPrinter(getExportpath() + getExportfile());
		} else {
			return null;
		}
	}
	
	protected PrintStream createPrinter(String fullfilename) throws Exception {
		File file = new File(fullfilename);
		if (file.exists()) {
			file.delete();
		}
		// Auto-flush is off, so the caller must flush or close the stream. An unknown encoding
		// name throws UnsupportedEncodingException.
		return new PrintStream(new FileOutputStream(file), false, getEncoding());
	}
	
	protected Writer createWriter() throws Exception {
		// Uses the same file-name and path rules as createPrinter(); a null result makes printOut
		// skip writing.
		if (getExportfile() != null && getExportfile().trim().length() > 0) {
			return createWriter(getExportpath() + getExportfile());
		} else {
			return null;
		}
	}
	
	protected Writer createWriter(String fullfilename) throws Exception {
		File file = new File(fullfilename);
		if (file.exists()) {
			file.delete();
		}
		// Charset.forName throws for an unknown or unsupported encoding name before the file is
		// opened.
		return new FileWriter(file, java.nio.charset.Charset.forName(getEncoding()));
	}
	
	protected void finalize() throws Throwable {
		buffer = null;
		super.finalize();
	}
	
	protected void mainExport(Connection connection, Connection globalConnection) throws Exception {
		// Any count of 0 or less aborts the job after logging. The base updateOut returns 0, so a
		// subclass that does not override it always aborts here.
		int i = updateOut(connection, globalConnection);
		if (i > 0) {
			String msg = "Exported " + i + " records. Please look in " + getExportpath() + getExportfile();
			Trace.info(msg);
			log(msg);
		} else {
			String msg = "File " + getExportpath() + getExportfile() + " has 0 record";
			Trace.info(msg);
			log(msg);
			abort();
		}
	}

	protected void optimize(Connection connection, Connection globalConnection, Map transientVar, String userid, String userbranch) throws Exception {
	}

	/**
	 * The result of the four-argument hook is dropped and 0 is always returned; transientVar is
	 * not passed on.
	 */
	protected int post(Connection connection, Connection globalConnection, Map transientVar, String userid, String userbranch) throws Exception {
		post(connection, globalConnection, userid, userbranch);
		return 0;
	}

	protected int post(Connection connection, Connection globalConnection, String userid, String userbranch) throws Exception {
		return 0;
	}

	protected void prepare(Connection connection, Connection globalConnection, Map transientVar, String userid, String userbranch) throws Exception {
		// The only work of the prepare hook is to run optimize, which subclasses override.
		optimize(connection, globalConnection, transientVar, userid, userbranch);
	}
	
	protected void printOut() throws Exception {
		// Nothing is written when buffer is null or no file name is set. The writer is closed in
		// finally even if the write fails.
		if (buffer == null) {
			return;
		}
		Writer writer = createWriter();
		if (writer != null) {
			try {
				writer.write(buffer.toString());
			} finally {
				writer.close();
			}
		}
	}

	protected void printOut(List<ModelInterface> models) throws Exception {
		if (models == null) {
			return;
		}
		Writer writer = createWriter();
		if (writer != null) {
			try {
				for (ModelInterface m : models) {
					if (m != null) {
						// Records are written back to back with no separator, so each model must
						// supply its own line endings. serializeToText must not return null here,
						// since Writer.write throws on a null string.
						writer.write(m.serializeToText());
					}
				}
			} finally {
				writer.close();
			}
		}
	}
	
	protected int updateOut(Connection connection, Connection globalConnection) throws Exception {
		return 0;
	}

	public String getEncoding() {
		// The "encode" property, set by setEncoding, overrides the windows-874 default.
		String encoding = getProperty("encode");
		if (encoding == null) {
			return ENCODING;
		} else {
			return encoding;
		}
	}
	
	public String getExportfile() {
		return getProperty("file");
	}

	public String getExportpath() {
		// Lookup order: the "path" property first, then the global EXPORT_PATH, then an empty
		// string. The empty string puts the file in the working directory.
		String exportpath = getProperty("path");
		if (exportpath == null) {
			exportpath = (String) GlobalVariable.getVariable("EXPORT_PATH");
		}
		if (exportpath == null) {
			exportpath = "";
		}
		return exportpath;
	}

	public String getProgname() {
		return super.getProgram();
	}
	
	public String getServicetype() {
		return getProperty("type");
	}

	public Date getTomorrow() {
		// Reads the raw Date that setTomorrow stores; a non-Date value is converted by
		// getDateProperty.
		return getDateProperty("tomorrow");
	}
	
	/**
	 * The private connection is passed as the hook's connection and the center connection as its
	 * globalConnection; the globalConnection argument here is not used. The method always returns
	 * null.
	 */
	public String post(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		long st1 = System.currentTimeMillis();
		Trace.info(this, "Running : " + getClass().getName());
		log("Running process : " + getClass().getName());
		// Executing process method
		post(privateConnection, centerConnection, transientVar, getUserid(), getUserbranch());
		log("After process : " + getClass().getName());
	    long st2 = System.currentTimeMillis();
	    Trace.info(this, "Ending : " + getClass().getName() + ", response time " + (st2 - st1) + " msec.");
		return null;
	}

	/**
	 * Order matters: the global bean must be set before FsUtility, DBLibrary and PostSystemValue
	 * are built from it. The subclass prepare hook runs last, so it can use fsutil, dblib and PS.
	 * PS is built from the private and center connections only.
	 */
	public void prepare(Connection privateConnection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		long st1 = System.currentTimeMillis();
		Trace.info(this, "Preparing : " + getClass().getName());
		log("Preparing process : " + getClass().getName());
		Trace.info(this, "Properties = " + getProperties());
		Trace.info(this, "Export path : " + getExportpath());

		// Initialize system value
		GlobalBean fsGlobalBean = createGlobalBean("LOGON");
		
		setGlobalBean(fsGlobalBean);

		// Logs the do-date and the dateable source the global bean's fsSystemDate was built from.
		Trace.info(this, "Global=" + fsGlobalBean + ", DoDate=" + getDoDate() + "(" + getDateable() + ")");
		// Setup a FsUtility
		fsutil = new FsUtility(fsGlobalBean);
		// Setup a database library
		dblib = new DBLibrary(fsGlobalBean);
		// obtain system values
		PS = PostSystemValue.getInstance(fsGlobalBean, butil, dblib, privateConnection, centerConnection);

		// Executing process method
		prepare(privateConnection, centerConnection, transientVar, getUserid(), getUserbranch());
		log("After prepare : " + getClass().getName());
	    long st2 = System.currentTimeMillis();
	    Trace.info(this, "Ending preparation : " + getClass().getName() + ", response time " + (st2 - st1) + " msec.");
	}

	public void setEncoding(String encoding) {
		// Writes the property that getEncoding, createPrinter and createWriter read.
		this.setProperty("encode", encoding);
	}
	
	public void setExportfile(String exportfile) {
		setProperty("file", exportfile);
	}

	public void setExportpath(String exportpath) {
		setProperty("path", exportpath);
	}
	
	public void setProgname(String program) {
		super.setProgram(program);
	}
	
	public void setServicetype(String servicetype) {
		setProperty("type", servicetype);
	}

	public void setTomorrow(Date tomorrow) {
		// The Date is stored without conversion, so getTomorrow returns it as is.
		getProperties().put("tomorrow", tomorrow);
	}
}
