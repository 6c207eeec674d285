/*
 * Runs batch posting jobs. It holds run settings and a queue of post data, builds PostThread
 * workers that get this poster as their template, and runs them on a fixed thread pool until every
 * one finishes. Settings come from command-line flags in readArguments or are copied from a parent
 * template in obtain, and most string settings live in the inherited property map rather than in
 * fields. Each worker gets either this poster's own database connections or fresh ones, as the
 * split flags say. The queue is filled by addPostData/addAll and drained first-in-first-out by
 * fetchPostData, all under a lock on the list, and after a run hasError picks the failing worker
 * to rethrow or return.
 */
package com.fs.sba.template;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.gener.BeanConvert;
import com.fs.bean.gener.BeanConvertInterface;
import com.fs.bean.util.BeanFormat;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.JPost;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostException;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostTemplate;
import com.fs.dev.post.PostThread;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.dev.template.ProcessTemplate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JPoster extends JPost
{
	/**
	 * Thai langages
	 */	
	public static final int THAI = 1;
	/**
	 * English langages
	 */
	public static final int ENGLISH = 2;	
	/**
	 * Constant value one hundred (100)
	 */
	public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
	/**
	 * Constant value one thousand (1000)
	 */
	public static final BigDecimal ONE_THOUSAND = new BigDecimal(1000);	
	
	/**
	 * Common bean utility
	 */
	protected BeanUtility butil  = new BeanUtility();
	/**
	 * obtain replaces these helper instances with the source template's own instances, so every
	 * poster built from one template shares the same objects.
	 */
	protected BeanFormat  bformat= new BeanFormat();
	protected FsUtility   fsutil = new FsUtility();
	protected DBLibrary   dblib  = new DBLibrary();
	/**
	 * SYSTEM Backoffice value object keep information of Back office system.
	 */
	protected PostSystemValue PS = null;
	
	/**
	 * Property of "Global Temporary" configuration
	 */
	private boolean globalTemporary = true;
	/**
	 * Stop process when error found on post queue
	 */
	private boolean terminateWhenError = true;
	/**
	 * Separate connection into post thread queue
	 */
	private boolean splitConnection = false;
	/**
	 * Separate private (management system) connection into post thread queue
	 */
	private boolean splitPrivateConnection = false;
	/**
	 * Separate center (data center) connection into post thread queue
	 */	
	private boolean splitCenterConnection = false;
	/**
	 * Separate global transaction connection into post thread queue
	 */	
	private boolean splitGlobalConnection = false;
	/**
	 * Number of frames in sliding windows post
	 */
	private int numberOfFrames = 0;
	/**
	 * Set Database name mapping attribute to temporary table creation
	 */
	private boolean usingAlias = true;
	/**
	 * Simulate using select record statement in tracking process to simulate DB connection
	 */
	private boolean simulateConnection = false;
	/**
	 * Database collate
	 */
	private String collate = null;
	/**
	 * Directory given by the -dir argument
	 */
	private String directory = null;
	/**
	 * Data chunk
	 */
	private LinkedList<PostDataInterface> datachunk = new LinkedList<PostDataInterface>();
	/**
	 * Verify duplicated data chunk
	 */
	private boolean verifyDataChunk = false;
	
	/**
	 * Separate history (cache system) connection into post thread queue
	 */	
	private boolean splitCacheConnection = false;
	/**
	 * Number of threads on thread splitting
	 */
	private int numberOfThreads = Runtime.getRuntime().availableProcessors();
	
	/**
	 * Command-line entry point that configures a fresh poster and hands all arguments to mainpost.
	 */
	public static void main (String[] args) 
	{
		try
		{
	        // With no arguments only the usage text is printed, and the process still exits with
	        // status 0.
	        if (args.length > 0)
			{
	        	JPoster post = new JPoster();
	        	// Both switches are set before mainpost is called, so they hold for the whole run.
	        	post.setValidateRunning(false);
	        	post.setConnectionPool(false);
	        	post.mainpost(args);
			}
			else
			{
				usage(JPoster.class);
				usageInfo();
		    }
		}
		catch(java.sql.SQLException ex)
		{
			// An SQLException also prints its vendor error code. Any failure ends the process with
			// status 1, and a normal finish reaches System.exit(0).
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		}
		catch(Throwable e) 
		{
			e.printStackTrace(System.err);
			System.exit(1);
		}
        System.exit(0);
	}
	
	/**
	 * Small SQL console on the given connection. Each statement is sent down one of three paths: a
	 * query printed as a tab-separated table, a "show" metadata listing, or an update that reports
	 * affected rows.
	 */
	public static void simulate ( Connection conn, int maxrows, String sql ) throws Exception
	{
		int rowcounter = 0;
		int counter = 0;
		BufferedReader rd  = new BufferedReader(new InputStreamReader(System.in));
		java.sql.Statement stm = conn.createStatement();
		
		// A non-blank sql runs exactly once, with no prompting or paging. Otherwise statements are
		// read from standard input until 'bye', 'quit' or end of input, where readLine returns
		// null.
		boolean definedSQL = (sql != null && sql.trim().length() > 0);
		if (!definedSQL) 
		{
			System.out.println("Enter SQL statement or 'bye' or 'quit' to exit ...");
			System.out.print("SQL>");
			sql = rd.readLine();
		}
		
		while ( sql != null && !sql.equalsIgnoreCase("bye") && !sql.equalsIgnoreCase("quit") )
		{
			try
			{
				if (sql.trim().length() > 0)
				{
					long startTime = System.currentTimeMillis();

					// The match is a plain case-insensitive substring test. "SELECT * FROM t" is a
					// query, but "insert into t select * from s" contains "insert", so it falls
					// through to executeUpdate.
					boolean query = (sql.toLowerCase().indexOf("select") >= 0);
					if (query)
						if (sql.toLowerCase().indexOf("insert") >= 0 ||
						    sql.toLowerCase().indexOf("update") >= 0 )
						    query = false;
						    
					if (query)
					{
						java.sql.ResultSet rs = stm.executeQuery(sql);
						java.sql.ResultSetMetaData met = rs.getMetaData();
						int columnCount = met.getColumnCount();
						for (int i = 1 ; i <= columnCount; i++)
						{
							String colname = met.getColumnName(i);
							String label = met.getColumnLabel(i);
							// A column's label is preferred over its name when it is non-blank and
							// differs, e.g. "select a as x" prints header x. The same name is used
							// again to read each row's values.
							if (label != null && label.trim().length() > 0)
								if (!colname.equals(label))
									colname = label;
							System.out.print (colname);
							System.out.print ("\t");
						}
						System.out.println();
						
						counter = 0;
						String breaker = null;
						// Typing Q (any case) at the paging prompt stops reading further rows. The
						// total printed afterwards counts only the rows shown.
						while ( !"Q".equalsIgnoreCase(breaker) && rs.next() )
						{
							int rowColumnCount = met.getColumnCount();
							for (int i = 1 ; i <= rowColumnCount; i++)
							{
								String colname = met.getColumnName(i);
								String label = met.getColumnLabel(i);
								if (label != null && label.trim().length() > 0)
									if (!colname.equals(label))
										colname = label;
									
								// DATE columns are read with getDate so they print in
								// java.sql.Date form. Every other type is printed through
								// getString.
								if (met.getColumnType(i) == java.sql.Types.DATE)
									System.out.print (rs.getDate(colname));
								else
									System.out.print (rs.getString(colname));
									
								System.out.print ("\t");
							}
							System.out.println();
							
							counter++;
														
							rowcounter++;
							// Paging applies only in interactive mode. With maxrows 20 the prompt
							// appears after rows 20, 40, 60 and so on, because rowcounter resets
							// while counter keeps the running total.
							if (!definedSQL && rowcounter >= maxrows)
							{
								rowcounter = 0;
								System.out.print("press ENTER key to continue or Q to break ...");
								breaker = rd.readLine();								
							}
						}
						
						rs.close();
						long endTime = System.currentTimeMillis();
						System.out.println("Total "+counter+" record(s), response time "+(endTime - startTime));							
					}
					else if ( sql.toLowerCase().indexOf("show") >= 0 )
					{
						java.sql.ResultSet crs = null;
						// Text after the first space is taken as a table pattern. "show accounts"
						// lists the columns of accounts through getColumns, while a bare "show"
						// has no space and lists all tables of the current catalog.
						int idx = sql.trim().indexOf(" ");
						String tableName = null;
						if ( idx >= 0 )
							tableName = sql.substring(idx+1);
						if (tableName != null)
						{
							java.sql.DatabaseMetaData dmet = conn.getMetaData();
							crs = dmet.getColumns(conn.getCatalog(), null, tableName, "%");
						}
						else
						{
							java.sql.DatabaseMetaData dmet = conn.getMetaData();						
							crs = dmet.getTables(conn.getCatalog(), null, "%", null);
						}
							
						if (crs != null)
						{
							java.sql.ResultSetMetaData met = crs.getMetaData();
							int columnCount = met.getColumnCount();
							for (int i = 0 ; i < columnCount; i++)
							{
								String colname = met.getColumnName(i+1);
								String label = met.getColumnLabel(i+1);
								if (label != null && label.trim().length() > 0)
									if (!colname.equals(label))
										colname = label;
								System.out.print (colname);
								System.out.print ("\t");
							}
							System.out.println();
							while ( crs.next() )
							{
								int rowColumnCount = met.getColumnCount();
								for (int i = 0 ; i < rowColumnCount; i++)
								{
									String colname = met.getColumnName(i+1);
									String label = met.getColumnLabel(i+1);
									if (label != null && label.trim().length() > 0)
										if (!colname.equals(label))
											colname = label;
									System.out.print (crs.getString(colname));
									System.out.print ("\t");
								}	
								System.out.println();				
							}
							crs.close();
						}
					}
					else
					{
						// Anything that is neither a query nor a "show" statement, including DDL,
						// goes through executeUpdate.
						int rows = stm.executeUpdate(sql);
						long endTime = System.currentTimeMillis();
						System.out.println("Effected "+rows+" record(s), response time "+(endTime - startTime));
					}
				}
			}
			catch ( java.sql.SQLException ex )
			{
				// Errors are printed and the loop moves on to the next statement, so one bad
				// statement does not close the console.
				ex.printStackTrace();
				System.out.println("ERROR CODE : " + ex.getErrorCode());
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			
			// In single-statement mode the loop is ended by forcing sql to "bye" after the first
			// pass.
			if (!definedSQL)
			{
				System.out.print("SQL>");
				sql = rd.readLine();
			}
			else
				sql = "bye";
		}
		stm.close();
	}

	
	/**
	 * Options printed here that readArguments does not match by name are stored by its generic
	 * "-key value" branch. For example, "-userid u1" becomes property userid, which getUserid
	 * reads, and "-postdate 2020-01-31" stays a string until getDateProperty converts it.
	 */
	public static void usageInfo()
	{
		System.out.println("\t-userid\t\tuserid");
		System.out.println("\t-userbranch\tuserbranch");
		System.out.println("\t-postdate\tdate (default=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("\t-xchgmkt\texchange market");
		System.out.println("\t-gt \tglobal temp table (true/false)");
		System.out.println("\t-usa \tusing alias naming in temporary table.");
		System.out.println("\t-stop\tterminated when error found (true/false)");
		System.out.println("\t-split\tnew connection into post thread (true/false)");
		System.out.println("\t-collat\tdefined collate for local string.");
		System.out.println("\t-sim \tsimulate transaction by tracking with query(true/false)");
		System.out.println("\t-mssplit\tnew private connection into post thread (true/false)");
		System.out.println("\t-cssplit\tnew center connection into post thread (true/false)");
		System.out.println("\t-gssplit\tnew global connection into post thread (true/false)");
		System.out.println("\t-hssplit\tnew cache connection into post thread (true/false)");
		System.out.println("\t-frame\tset number of frames");
		System.out.println("\t-thread   set number of threads on thread spliting.\n");	
	}

	/**
	 * Uses "JPoster" as the process name.
	 */
	public JPoster () 
	{
		this("JPoster");
	}
	
	/**
	 * The thread count starts at the number of available processors. processTask uses it as the
	 * default pool size unless -thread or setNumberOfThreads changes it.
	 */
	public JPoster ( String name ) 
	{
		super(name);
		setDateable("systemdate");
		setThreadCount(Runtime.getRuntime().availableProcessors());
	}
	
	/**
	 * Builds number workers of clazz, runs them all on a pool of the same size, and returns them
	 * once every one has finished. A null listener gives null without creating anything.
	 */
	private PostThread[] processAsyncTask(Class<? extends PostThread> clazz, int number, boolean thrown, PostListener listener) throws Exception 
	{
		if (listener == null)
			return null;

		// Obtains multi-threads system
		JMultiPost poster = getMultiPoster();

		// All workers receive the same JMultiPost instance and differ only by their index i.
		PostThread pt[] = new PostThread[number];
		for ( int i=0; i < pt.length ;i++ ) 
		{
			pt[i] = createPostThread(clazz, poster, i);
			pt[i].addPostListener(listener);
		}
		

		// processing system using executor
		ExecutorService executor = Executors.newFixedThreadPool(number);
		// The pool is as large as the worker count, so all workers run at once. number must be
		// positive, or Executors.newFixedThreadPool throws IllegalArgumentException.
		for ( int i=0; i < pt.length ;i++ ) 
			executor.execute(pt[i]);
		// After shutdown no new task is accepted, and the polling loop that follows returns only
		// when every worker has ended, so error state is final before hasError reads it.
		executor.shutdown();
		
		while( !executor.isTerminated() );

		// With thrown false, failures stay on the returned threads for the caller to inspect.
		if (thrown) hasError(pt, thrown);
		
		return pt;
	}

	/**
	 * Like processAsyncTask, but each worker gets its own JMultiPoster, and the queued post data
	 * is dealt out among them before they start.
	 */
	private PostThread[] processSpreadTask(Class<? extends PostThread> clazz, int number, boolean thrown, PostListener listener) throws Exception 
	{
		if (listener == null)
			return null;

		// Obtains multi-threads system
		JMultiPost poster = getMultiPoster();

		JMultiPost mp[] = new JMultiPost[number];
		for ( int i=0; i < mp.length ;i++ ) {
			// Each per-worker poster is initialised from this poster through obtain.
			mp[i] = new JMultiPoster();
			mp[i].obtain(this);
		}
		
		int idx = -1;
		Collection<PostDataInterface> datas = getDataChunk();
		if ( datas != null )
		{
			for ( PostDataInterface data : datas )
			{
				if ( data != null )
				{
					// add data into spread network
					idx++;
					
					// Data is dealt round-robin. With 5 items and 2 posters the targets are
					// 0,1,0,1,0. Null items are skipped and do not advance idx.
					if ( idx >= mp.length )
						idx = 0;
						
					mp[ idx ].addPostData(data);
				}
			}
		}
		
		PostThread pt[] = new PostThread[number];
		for ( int i=0; i < pt.length ;i++ ) 
		{
			poster = mp[ i ];
			pt[i] = createPostThread(clazz, poster, i);
			pt[i].addPostListener(listener);
		}
		

		// processing system using executor
		ExecutorService executor = Executors.newFixedThreadPool(number);
		for ( int i=0; i < pt.length ;i++ ) 
			executor.execute(pt[i]);
		executor.shutdown();
		
		while( !executor.isTerminated() );

		if (thrown) hasError(pt, thrown);
		
		return pt;
	}
	
	/**
	 * Builds a GlobalBean for the given section, carrying the program, user, branch and do-date
	 * from this poster.
	 */
	protected GlobalBean createGlobalBean( String section )
	{
		GlobalBean fsGlobalBean = new GlobalBean();
		
		fsGlobalBean.setFsSection(section);
		fsGlobalBean.setFsProg(getProgram());
		fsGlobalBean.setFsVar("fsUser", getUserid());
		fsGlobalBean.setFsVar("fsBranch", getUserbranch());
		// The system date is passed as text in day/month/year form, e.g. 31/01/2020.
		fsGlobalBean.setFsVar("fsSystemDate", bformat.formatDate(getDoDate(),"dd/MM/yyyy"));
		
		return fsGlobalBean;
	}
	
	/**
	 * Instantiates a worker of clazz through reflection and assigns its four connections.
	 */
	protected PostThread createPostThread(Class<? extends PostThread> clazz, JMultiPost poster, int index) throws Exception
	{
		// clazz must declare a public constructor taking (JMultiPost, PostTemplate, int,
		// Collection), or getConstructor throws NoSuchMethodException. The data collection
		// argument is always passed as null.
		PostThread result = clazz.getConstructor(JMultiPost.class,PostTemplate.class,int.class,Collection.class).newInstance(poster,this,index,null);
		// splitConnection overrides the four per-kind flags: every kind gets a new connection from
		// its section, or null when that section is not set.
		if ( isSplitConnection() ) {
			result.setConnection( getSection()        == null ? null : getNewConnection(getSection(),        isConnectionPool()) );
			result.setCenterConnection( getCenterSection()  == null ? null : getNewConnection(getCenterSection(),  isConnectionPool()) );
			result.setGlobalConnection( getGlobalSection()  == null ? null : getNewConnection(getGlobalSection(),  isConnectionPool()) );
			result.setCacheConnection( getCacheSection()   == null ? null : getNewConnection(getCacheSection(),   isConnectionPool()) );
		}
		else {
			// Otherwise each kind is decided on its own. When its flag is on it gets a new
			// connection from its section, and when off the worker shares this poster's existing
			// connection of that kind.
			if ( isSplitPrivateConnection() )
				result.setConnection( getSection() == null ? null : getNewConnection(getSection(), isConnectionPool()) );
			else
				result.setConnection( getConnection() );
				
			if ( isSplitCenterConnection() )
				result.setCenterConnection( getCenterSection() == null ? null : getNewConnection(getCenterSection(), isConnectionPool()) );
			else
				result.setCenterConnection( getCenterConnection() );

			if ( isSplitGlobalConnection() )
				result.setGlobalConnection( getGlobalSection() == null ? null : getNewConnection(getGlobalSection(), isConnectionPool()) );
			else
				result.setGlobalConnection( getGlobalConnection() );
				
			if ( isSplitCacheConnection() )
				result.setCacheConnection( getCacheSection() == null ? null : getNewConnection(getCacheSection(), isConnectionPool()) );
			else
				result.setCacheConnection( getCacheConnection() );	
		}
		
		return result;
	}
	
	/**
	 * Empties the queue and drops references to helpers and settings before the inherited finalize
	 * runs.
	 */
	protected void finalize() throws Throwable
	{
		if ( datachunk != null )
			datachunk.clear();
		
		butil = null;
		bformat = null;
		fsutil = null;
		dblib = null;
		
		PS = null;
		
		collate = null;
		directory = null;
		datachunk = null;

		super.finalize();
	}
	
	/**
	 * Reuses the parent process when it is a JMultiPost. Otherwise a new JMultiPoster is created
	 * and initialised from this poster, so a standalone poster still has a multi-post context to
	 * hand to its workers.
	 */
	protected JMultiPost getMultiPoster()
	{
		JMultiPost poster = null;
		if (getParentProcess() instanceof JMultiPost)
			poster = (JMultiPost) getParentProcess();
		
		if (poster == null)
		{
			poster = new JMultiPoster();
			poster.obtain(this);
		}
		
		return poster;
	}
	
	/**
	 * Scans the workers for the first one with isError set. When none is found, null is returned
	 * and nothing is thrown.
	 */
	protected PostThread hasError(PostThread[] pt, boolean thrown) throws Exception 
	{
		if (pt != null) {
			for ( PostThread p : pt ) 
				if ( p != null && p.isError() ) 
				{
					if (thrown) {
						// With thrown true, the failing worker's own cause is preferred. A
						// non-Exception Throwable is wrapped as a PostException carrying the
						// worker's message.
						if ( p.isCaused() ) {
							if ( p.getThrowable() instanceof Exception )
								throw (Exception) p.getThrowable();
							else
								throw new PostException( p.getErrorMessage() );
						}
						else {
							// When the first failing worker has no cause, any worker in the array
							// that has one is thrown instead. Only if none does is a PostException
							// raised with the first failing worker's message.
							for ( PostThread pe : pt )
								if ( pe != null && pe.isCaused() ) {
									if ( pe.getThrowable() instanceof Exception )
										throw (Exception) pe.getThrowable();
									else
										throw new PostException( pe.getErrorMessage() );
								}
							
							throw new PostException( p.getErrorMessage() );
						}
					}
					else {
						// With thrown false the same preference holds, but the chosen worker is
						// returned rather than thrown.
						if ( !p.isCaused() ) {
							for ( PostThread pe : pt )
								if ( pe != null && pe.isCaused() )
									return pe;
							
							return p;
						}
						else
							return p;
					}
				}
		}
		
		return null;
	}
	
	/**
	 * Add collection post data into data chunk
	 * @param collections Data from repository to post menthod.
	 */
	public void addAll(Collection<PostDataInterface> collections)
	{
		// A null collection is ignored.
		if (collections == null)
			return;
			
		// Locks the list itself, the same monitor used by addPostData, fetchPostData and
		// removeAllPostDatas. The duplicate check is not applied here even when verifyDataChunk is
		// on.
		synchronized(datachunk)
		{
			datachunk.addAll(collections);
		}
	}

	/**
	 * Add post data into data chunk
	 * @param data Data from repository to post method. 
	 */
	public void addPostData(PostDataInterface data)
	{
		if (data == null)
			return;
		
		synchronized(datachunk)
		{
			// With verification on, contains compares by equals across the whole list, so each add
			// takes time proportional to the queue length.
			if (isVerifyDataChunk())
			{
				if (!datachunk.contains(data))
					datachunk.addLast(data);
			}
			else
				datachunk.addLast(data);
		}
	}

	/**
	 * Pads with trailing spaces or cuts to exactly lparam characters. "AB" with 4 gives "AB  ",
	 * and "ABCDEF" with 4 gives "ABCD". param must not be null.
	 */
	public String chkLength(String param, int lparam)
	{
		int lenparam = param.length();
		if (lenparam < lparam)
		{
			for (int i = lenparam; i < lparam; i++)
				param = param + " ";
			return param;
		}
		else if (lenparam > lparam)
		{
			param = param.substring(0,lparam);
		}
		return param;
	}

	/**
	 * Same as chkLength, but lflag chooses the end kept when cutting. With lflag 0 the left part
	 * is kept; any other value keeps the right part, e.g. "ABCDEF" with 4 gives findex 2 and
	 * "CDEF".
	 */
	public String chkLength(String param, int lparam, int lflag)
	{
		int findex, lindex;
		int lenparam = param.length();
		if (lenparam < lparam)
		{
			for (int i = lenparam; i < lparam; i++)
				param = param + " ";
			return param;
		}
		else if (lenparam > lparam)
		{
			if (lflag == 0)
			{
				findex = 0;
				lindex = lparam;
			}
			else
			{
				findex = lenparam - lparam;
				lindex = lenparam;
			}
			param = param.substring(findex,lindex);
		}
		return param;
	}
	
	/**
	 * Pads with leading spaces, e.g. "AB" with 4 gives "  AB". When cutting it still keeps the
	 * leftmost lparam characters, so "ABCDEF" with 4 gives "ABCD".
	 */
	public String chkLengthRight(String param, int lparam)
	{
		int lenparam = param.length();
		if (lenparam < lparam)
		{
			for (int i = lenparam; i < lparam; i++)
				param = " " + param;
			return param;
		}
		else if (lenparam > lparam)
		{
			param = param.substring(0,lparam);
		}
		return param;
	}
	
	/**
	 * Builds one worker without running it. It gets the shared multi-poster and the given index,
	 * and a name only when naming is non-null. A null listener gives null.
	 */
	public PostThread createTask(Class<? extends PostThread> clazz, int index, String naming, PostListener listener) throws Exception 
	{
		if (listener == null) return null;

		// Obtains multi-threads system
		JMultiPost poster = getMultiPoster();

		PostThread pt = createPostThread(clazz, poster, index);
		if (naming != null)
			pt.setName(naming);
		pt.addPostListener(listener);
		
		return pt;
	}
	
	/**
	 * Uses worker index 0.
	 */
	public PostThread createTask(Class<? extends PostThread> clazz, String naming, PostListener listener) throws Exception 
	{
		return createTask(clazz, 0, naming, listener);
	}
	
	/**
	 * Uses SBASpreadThread as the worker class.
	 */
	public PostThread createTask(int index, String naming, PostListener listener) throws Exception 
	{
		return createTask(SBASpreadThread.class, index, naming, listener);
	}
	
	public PostThread createTask(PostListener listener) throws Exception 
	{
		return createTask(SBASpreadThread.class, null, listener);
	}
	
	/**
	 * Attaches the listener to an existing worker. A null listener gives null and leaves pt
	 * unchanged.
	 */
	public PostThread createTask(PostThread pt,  PostListener listener) throws Exception 
	{
		if (listener == null) return null;

		pt.addPostListener(listener);
		
		return pt;
	}
	
	public PostThread createTask(String naming, PostListener listener) throws Exception 
	{
		return createTask(SBASpreadThread.class, naming, listener);
	}

	/**
	 * Uses the poster-wide alias setting.
	 */
	public TemporaryTable createTemporaryTable(String tablename)
	{
		return createTemporaryTable(tablename, isUsingAlias());
	}
	
	/**
	 * With useAlias the name first goes through createAlias. The table's global-temporary mode is
	 * taken from this poster's setting at creation time.
	 */
	public TemporaryTable createTemporaryTable(String tablename, boolean useAlias)
	{
		TemporaryTable result = new TemporaryTable(this, 
			useAlias ? createAlias(tablename) : tablename );
		result.setGlobalTemporary(isGlobalTemporary());

		return result;
	}

	/**
	 * Removes and returns the oldest queued item, or null when the queue is empty. The lock lets
	 * concurrent workers take items without getting the same one twice.
	 */
	public PostDataInterface fetchPostData()
	{
		synchronized(datachunk)
		{
			try
			{
				if (datachunk.size() <= 0)
					return null;
					
				return datachunk.removeFirst();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * When the simulate flag is set, opens the interactive SQL console on connection with 20 rows
	 * per page.
	 */
	public void finalize ( Connection connection,
	                       Connection centerConnection,
	                       Connection globalConnection,
	                       java.util.Map    transientVar ) throws Exception
	{
		if (isSimulateConnection())
			simulate(connection, 20, null);
	}
	
	/**
	 * Falls back to the process name with blanks removed by trimAll when the inherited alias is
	 * null or blank.
	 */
	public String getAlias()
	{
		String alias = super.getAlias();
		if ( alias == null || alias.trim().length() <= 0 )
			alias = BeanUtility.trimAll(getName());
			
		return alias;
	}
	
	public String getCollate()
	{
		return collate;
	}
	
	/**
	 * Returns the queue itself, not a copy, so changes made through it are seen by fetchPostData.
	 */
	public Collection<PostDataInterface> getDataChunk()
	{
		return datachunk;
	}
	
	/**
	 * A stored Date is returned as is. Any other value is converted from its string form through
	 * BeanConvert.asDate, and a missing key gives null.
	 */
	public Date getDateProperty(String key)
	{
		Object date = getProperties().get(key);
		if (date == null)
		{
			return null;
		}
		else if (date instanceof Date)
			return (Date) date;
			
		return getParameter(key).asDate();
	}
	
	/**
	 * Reads the global variable DBPREFIX, giving an empty string when it is not set.
	 */
	public String getDBPrefix()
	{
		String G_dbprefix = (String) GlobalVariable.getVariable("DBPREFIX");
		if (G_dbprefix == null)
			G_dbprefix = "";
		return G_dbprefix;
	}
	
	public String getDirectory()
	{
		return directory;
	}
	
	public int getNumberOfFrames()
	{
		return numberOfFrames;
	}
	
	public int getNumberOfThreads()
	{
		return numberOfThreads;
	}

	/**
	 * Wraps the property's string form for typed conversion. A missing key gives a converter over
	 * null, never a null result.
	 */
	public BeanConvertInterface getParameter(String key)
	{
		Object value = getProperties().get(key);
		return new BeanConvert(value == null ? null : value.toString());
	}
	
	public Date getPostdate()
	{
		return getDateProperty( "postdate" );
	}

	public String getProgram()
	{
		return getProperty("program");
	}

	/**
	 * Returns the property's string form, and null for a null key or a missing value.
	 */
	public String getProperty(String key)
	{
		if (key == null)
			return null;
		
		Object value = getProperties().get(key);
		return value == null ? null : value.toString();
	}
	
	/**
	 * Starts from the inherited date and replaces it with the first column of the first row of the
	 * system-date query. The SYSTEM_DATE_QUERY global variable overrides the default query when it
	 * is non-empty. A null connection or an empty result keeps the inherited date.
	 */
	public Date getSystemDate ( Connection conn ) throws Exception
	{
		Date result = getDate();

		if (conn != null)
		{
			String query = "select s_systemdate from tcomp";
			Object sqlstr = GlobalVariable.getVariable("SYSTEM_DATE_QUERY");
			if (sqlstr != null && sqlstr.toString().length() > 0)
				query = sqlstr.toString();
			try (java.sql.Statement stm = conn.createStatement())
			{
				java.sql.ResultSet rs  = stm.executeQuery(query);
				if (rs.next())
				{
					result = rs.getDate(1);
					log(DEBUG, "get systemdate = "+result);
				}
				rs.close();
			}
		}
		
		return result;
	}

	public String getTableName(Connection connection, String tablename) throws Exception
	{
		return getTableName(connection, tablename, isUsingAlias());
	}
	
	/**
	 * Resolves the physical name of a temporary table through TemporaryTable, using the alias
	 * choice and this poster's global-temporary mode.
	 */
	public String getTableName(Connection connection, String tablename, boolean useAlias) throws Exception
	{
		return TemporaryTable.getTableName( connection, 
			useAlias ? createAlias(tablename) : tablename,
            isGlobalTemporary());
	}
	
	public String getUserbranch()
	{
		return getProperty("userbranch");
	}
	
	/**
	 * Falls back to getCurrentUser when no userid property is set.
	 */
	public String getUserid()
	{
		String result = getProperty("userid");
		if (result == null)
			result = getCurrentUser();
		return result;
	}

	public String getXchgmkt()
	{
		return getProperty("xchgmkt");
	}

	public boolean isGlobalTemporary()
	{
		return globalTemporary;
	}
	
	public boolean isSimulateConnection()
	{
		return simulateConnection;
	}
	
	/**
	 * Sliding-window posting is on only for a positive frame count.
	 */
	public boolean isSlidingWindows()
	{
		if ( getNumberOfFrames()>0 )
			return true;
		else
			return false;
	}
	
	public boolean isSplitCacheConnection()
	{
		return splitCacheConnection;
	}
	
	public boolean isSplitCenterConnection()
	{
		return splitCenterConnection;
	}

	public boolean isSplitConnection()
	{
		return splitConnection;
	}
	
	public boolean isSplitGlobalConnection()
	{
		return splitGlobalConnection;
	}
	
	public boolean isSplitPrivateConnection()
	{
		return splitPrivateConnection;
	}
	
	public boolean isTerminateWhenError()
	{
		return terminateWhenError;
	}
	
	public boolean isUsingAlias()
	{
		return usingAlias;
	}
	
	public boolean isVerifyDataChunk()
	{
		return verifyDataChunk;
	}
	
	/**
	 * Copies every entry into this poster's properties, overwriting keys that already exist. A
	 * null map is ignored.
	 */
	public void obtain(Map properties)
	{
		if (properties == null)
			return;

		getProperties().putAll( properties );		
	}
	
	/**
	 * Copies settings from a source template. From another JPoster it takes the run properties,
	 * flags, PS and the helper objects. From a JMultiPoster it takes a smaller set that includes
	 * the thread count.
	 */
	public void obtain(ProcessTemplate template)
	{
		super.obtain(template);
		
		if ( template instanceof JPoster )
		{
			JPoster poster = (JPoster) template;
			setProgram(poster.getProgram());
			setPostdate(poster.getPostdate());
			setUserid(poster.getUserid());
			setUserbranch(poster.getUserbranch());
			setGlobalBean(poster.getGlobal());
			setGlobalTemporary(poster.isGlobalTemporary());
			setTerminateWhenError(poster.isTerminateWhenError());
			setSplitConnection(poster.isSplitConnection());
			setSplitPrivateConnection(poster.isSplitPrivateConnection());			
			setSplitCenterConnection(poster.isSplitCenterConnection());
			setSplitGlobalConnection(poster.isSplitGlobalConnection());
			setSplitCacheConnection(poster.isSplitCacheConnection());
			setNumberOfFrames(poster.getNumberOfFrames());
			setUsingAlias(poster.isUsingAlias());
			setCollate(poster.getCollate());
			setDirectory(poster.getDirectory());
			
			// PS and the helpers are shared by reference with the source, not copied.
			PS = poster.PS;
			
			bformat = poster.bformat;
			butil = poster.butil;
			dblib = poster.dblib;
			fsutil = poster.fsutil;
		}
		if ( template instanceof JMultiPoster )
		{
			JMultiPoster poster = (JMultiPoster) template;
			setProgram(poster.getProgram());
			setPostdate(poster.getPostdate());
			setUserid(poster.getUserid());
			setUserbranch(poster.getUserbranch());			
			setGlobalTemporary(poster.isGlobalTemporary());
			setThreadCount(poster.getThreadCount());
			setUsingAlias(poster.isUsingAlias());
			setCollate(poster.getCollate());
			setDirectory(poster.getDirectory());
			
			PS = poster.PS;
			
			bformat = poster.bformat;
			butil = poster.butil;
			dblib = poster.dblib;
			fsutil = poster.fsutil;
		}
		
		// Arguments are read again after the copy, so flags given to this process override the
		// copied values. Any parse failure, such as a bad -thread number, is silently ignored
		// here.
		try
		{
			readArguments(getArguments());
		}
		catch ( Exception ex ) {}
		
		// Template properties are merged last, so for keys present in both, the template's value
		// replaces one just set from the arguments.
		obtain(template.getProperties());
	}
	
	/**
	 * Selects the worker class: SBAProcessThread when terminatedWhenError is true,
	 * SBAOperateThread otherwise.
	 */
	public PostThread[] processTask(boolean terminatedWhenError, boolean thrown, PostListener listener) throws Exception
	{
		return processTask(terminatedWhenError?SBAProcessThread.class:SBAOperateThread.class, thrown, listener);
	}
	
	/**
	 * Runs already built workers on a pool of number threads, waits for all of them, then
	 * optionally rethrows through hasError. A null array is returned unchanged.
	 */
	public PostThread[] processTask(boolean thrown, int number, PostThread ...pt) throws Exception
	{
		if (pt == null)
			return pt;

		// processing system using executor
		ExecutorService executor = Executors.newFixedThreadPool(number);
		for ( int i=0; i < pt.length ;i++ ) 
			executor.execute(pt[i]);
		executor.shutdown();
		
		while( !executor.isTerminated() );

		if (thrown) hasError(pt, thrown);
		
		return pt;
	}

	/**
	 * Uses the poster's -stop setting to select the worker class.
	 */
	public PostThread[] processTask(boolean thrown, PostListener listener) throws Exception
	{
		return processTask(isTerminateWhenError(), thrown, listener);
	}
	
	/**
	 * Uses the current thread count as the pool size.
	 */
	public PostThread[] processTask(boolean thrown, PostThread ...pt) throws Exception
	{
		return processTask( thrown, getThreadCount(), pt );
	}
	
	/**
	 * Uses the current thread count as the number of workers.
	 */
	public PostThread[] processTask(Class<? extends PostThread> clazz, boolean thrown, PostListener listener) throws Exception 
	{
		return processTask(clazz, getThreadCount(), thrown, listener);
	}

	/**
	 * Creates and runs number workers of clazz. With spread false as set here, the async path is
	 * taken, where all workers share one JMultiPost.
	 */
	public PostThread[] processTask(Class<? extends PostThread> clazz, int number, boolean thrown, PostListener listener) throws Exception 
	{	
		boolean spread = false;

		if (spread)
			return processSpreadTask(clazz, number, thrown, listener);
		else
			return processAsyncTask(clazz, number, thrown, listener);
	}

	/**
	 * Defaults to rethrowing the first worker failure.
	 */
	public PostThread[] processTask(Class<? extends PostThread> clazz, PostListener listener) throws Exception 
	{	
		return processTask(clazz, true, listener);
	}
	
	/**
	 * Uses an explicit worker count while still selecting the class from terminatedWhenError.
	 */
	public PostThread[] processTask(int number, boolean terminatedWhenError, boolean thrown, PostListener listener) throws Exception 
	{	
		return processTask(terminatedWhenError?SBAProcessThread.class:SBAOperateThread.class, number, thrown, listener);
	}
	
	public PostThread[] processTask(int number, boolean thrown, PostListener listener) throws Exception 
	{	
		return processTask(number, isTerminateWhenError(), thrown, listener);
	}	

	/**
	 * Defaults thrown to true and takes the worker class from the -stop setting.
	 */
	public PostThread[] processTask(int number, PostListener listener) throws Exception 
	{	
		return processTask(number, true, listener);
	}	
	
	/**
	 * Uses the current thread count, the -stop setting and thrown true.
	 */
	public PostThread[] processTask(PostListener listener) throws Exception 
	{	
		return processTask(true, listener);
	}
	
	/**
	 * Runs the given workers on the current thread count and rethrows failures.
	 */
	public PostThread[] processTask(PostThread ...pt) throws Exception
	{
		return processTask(true,pt);
	}

	/**
	 * Parses the command-line flags. Boolean flags default to true when given alone, and otherwise
	 * take the next token unless it starts with '-'. Any other "-key value" pair is stored as a
	 * property under the key without its dash, and a key with no value is ignored.
	 */
	public void readArguments( String[] args ) throws Exception
	{
		// The inherited parser sees every argument first, and this loop then applies the flags
		// this class adds.
		super.readArguments(args);
		
	    if (args == null) return;

        if (args.length > 0)
	    {
			int count = args.length;
	        for (int i=0; i<count; i++)
	        {
		 	  	String para = args[i];
		  	  
	  	  	  		if (para.equals("-gt"))
			  		{
				  		setGlobalTemporary(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	// Boolean.valueOf gives true only for "true" in any case, so "-gt yes"
					  	  	// or "-gt 1" turns global temporary mode off.
					  	  	setGlobalTemporary(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
			  		else if (para.equals("-usa"))
			  		{
				  		setUsingAlias(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setUsingAlias(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}		  	  
  					else if (para.equals("-stop"))
			  		{
				  		setTerminateWhenError(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setTerminateWhenError(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
  					else if (para.equals("-split"))
			  		{
				  		setSplitConnection(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setSplitConnection(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
			  		else if (para.equals("-collat"))
			  		{
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setCollate(args[i+1]);
				  	  	}
				  	  	continue;
			  		}
			  		else if (para.equals("-dir"))
			  		{
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setDirectory(args[i+1]);
				  	  	}
				  	  	continue;
			  		}
			  		else if (para.equals("-sim"))
			  		{
				  		setSimulateConnection(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setSimulateConnection(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
  					else if (para.equals("-mssplit"))
			  		{
				  		setSplitPrivateConnection(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setSplitPrivateConnection(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
  					else if (para.equals("-cssplit"))
			  		{
				  		setSplitCenterConnection(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setSplitCenterConnection(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
  					else if (para.equals("-gssplit"))
			  		{
				  		setSplitGlobalConnection(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setSplitGlobalConnection(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
  					else if (para.equals("-hssplit"))
			  		{
				  		setSplitCacheConnection(true);
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	setSplitCacheConnection(Boolean.valueOf(args[i+1]).booleanValue());
				  	  	}
				  	  	continue;
			  		}
  					else if (para.equals("-frame"))
			  		{
				  	  	if (args.length > (i+1) && !args[i+1].startsWith("-"))
				  	 	{
					  	  	// A non-numeric value throws NumberFormatException out of
					  	  	// readArguments. The same holds for -thread.
					  	  	setNumberOfFrames( Integer.parseInt(args[i+1]) );
				  	  	}
				  	  	continue;
			  		}
                    else if (para.equals("-thread"))
                    {
                        if (args.length > (i+1) && !args[i+1].startsWith("-"))
                        {
                            setNumberOfThreads( Integer.parseInt(args[i+1]) );
                        }
                        continue;
                    }
	                else if (para.startsWith("-"))
	                {
		                // For example "-xchgmkt SET" stores property xchgmkt. The value token is
		                // then visited as its own argument but matches nothing because it has no
		                // leading dash.
		                if (args.length > i+1)
					    	if (!args[i+1].startsWith("-"))
					    	{
						    	setProperty(para.substring(1), args[i+1]);
						    }
	                }
		    }
	    }
	}

	public void removeAllPostDatas()
	{
		synchronized(datachunk)
		{
			datachunk.clear();
		}
	}
	
	public void setCollate(String collate)
	{
		this.collate = collate;
	}
	
	public void setDateProperty(String key, Date date)
	{
		getProperties().put(key, date);
	}
	
	public void setDirectory(String directory)
	{
		this.directory = directory;
	}
	
	public void setGlobalTemporary(boolean globalTemporary)
	{
		this.globalTemporary = globalTemporary;
	}
	
	public void setNumberOfFrames(int numberOfFrames)
	{
			this.numberOfFrames = numberOfFrames;
	}
	
	/**
	 * Also updates the inherited thread count, which processTask uses as its default pool and
	 * worker count.
	 */
	public void setNumberOfThreads(int numberOfThreads)
	{
		this.numberOfThreads = numberOfThreads;
		setThreadCount(numberOfThreads);
	}

	public void setPostdate(Date postdate)
	{
		setDateProperty("postdate",postdate);
	}

	/**
	 * The text is parsed into a SQL date by BeanUtility before being stored under "postdate".
	 */
	public void setPostdate(String date)
	{
		setPostdate(butil.parseSQLDate(date));
	}

	public void setProgram(String program)
	{
		setProperty("program", program);
	}

	/**
	 * A null key is ignored. Keys passed here are stored without a leading dash, e.g. "userid".
	 */
	public void setProperty(String key, String value)
	{
		if (key == null)
			return;
		
		getProperties().put(key, value);
	}
	
	public void setSimulateConnection(boolean simulateConnection)
	{
		this.simulateConnection = simulateConnection;
	}
	
	public void setSplitCacheConnection(boolean splitCacheConnection)
	{
		this.splitCacheConnection = splitCacheConnection;
	}
	
	public void setSplitCenterConnection(boolean splitCenterConnection)
	{
		this.splitCenterConnection = splitCenterConnection;
	}

	public void setSplitConnection(boolean splitConnection)
	{
		this.splitConnection = splitConnection;
	}
	
	public void setSplitGlobalConnection(boolean splitGlobalConnection)
	{
		this.splitGlobalConnection = splitGlobalConnection;
	}
	
	public void setSplitPrivateConnection(boolean splitPrivateConnection)
	{
		this.splitPrivateConnection = splitPrivateConnection;
	}

	public void setTerminateWhenError(boolean terminateWhenError)
	{
		this.terminateWhenError = terminateWhenError;
	}	
	
	public void setUserbranch(String userbranch)
	{
		setProperty("userbranch",userbranch);
	}

	public void setUserid(String userid)
	{
		setProperty("userid",userid);
	}
	
	public void setUsingAlias(boolean usingAlias)
	{
		this.usingAlias = usingAlias;
	}
	
	public void setVerifyDataChunk(boolean verify)
	{
		this.verifyDataChunk = verify;
	}

	public void setXchgmkt(String xchgmkt)
	{
		setProperty("xchgmkt", xchgmkt);
	}
}
