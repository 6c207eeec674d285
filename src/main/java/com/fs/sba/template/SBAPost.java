/*
 * Provides a base poster for batch posting jobs built on JPoster, plus file helpers for line-based
 * data sets and failed transactions. The public prepare builds the global bean, FsUtility,
 * DBLibrary and PostSystemValue fields, then calls the initial and optimize hooks in that order.
 * The public post looks up a collection of items in the transient map and passes each item down a
 * chain of post overloads, which subclasses override at whichever level needs the extra arguments.
 * loadDataSet parses files into DataContent rows and keeps the unfiltered rows in a static cache
 * keyed by file name, which every instance shares. saveFailureTransactions writes one line per
 * item, and loadFailureTransactions parses such lines back into new instances.
 */
package com.fs.sba.template;

import com.fs.bean.ctrl.BeanTable;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.post.ContentDataInterface;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostThread;
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.util.DataConfig;
import com.fs.sba.util.DataContent;
import com.fs.sba.util.DataResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SBAPost extends JPoster 
{
    /**
     * Maps a resolved data file name to the full, unfiltered list of rows parsed from it. A file
     * that was missing on first load is cached as an empty list.
     */
    static Map<String, Object> datacache = new HashMap<String, Object>();
    
    /**
     * Holds file names whose loads are not cached. Each name is compared by exact equality with
     * the resolved key, so when fullQualify is false an entry must include the directory prefix
     * that getDataFileName adds.
     */
    private String[] nocaches = null;
    
    public SBAPost() 
    {
        this("SBAPost");
    }
    
    public SBAPost(final String name)
    {
        super( name );
        
        setSection("SBAV");
        
        setCenterSection("REFERENCE");
        setGlobalSection( null );
        setProgram("SBAPost");
    }

    /**
     * A null or blank column gives ZERO. Other text goes to the BigDecimal constructor untrimmed,
     * so "12.50" gives 12.50, while " 12" or any non-numeric text throws NumberFormatException.
     */
    public static BigDecimal getBigDecimal(final ResultSet rs, final String fieldname) throws Exception {
        final String fieldvalue = rs.getString(fieldname);
        return (fieldvalue != null && fieldvalue.trim().length()>0) ? new BigDecimal(fieldvalue) : BigDecimal.ZERO;
    }        

    /**
     * With arguments, runs mainpost with running validation and the connection pool both off.
     * Without arguments, prints usage and exits 0. Any Throwable exits 1, and an SQLException also
     * prints its vendor error code.
     */
    public static void main(final String args[])
    {
        try
        {
            if(args.length > 0){
                final SBAPost post = new SBAPost();        
                post.setValidateRunning(false);
                post.setConnectionPool(false);
                post.mainpost(args);
            }else{
                usage();
            }
        }
        catch(final SQLException ex)
        {
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
        }
        catch(final Throwable ex)
        {
            ex.printStackTrace(System.err);
            System.exit(1);
        }

        System.exit(0);
    }

    public static void usage()
    {
	// Prints JPoster's usage for this class, then the extra options this class reads as
	// properties.
	usage ( SBAPost.class );
        usageInfo();
    }
    
    public static void usageInfo()
    {
        JPoster.usageInfo();
        System.out.println("\t-postflag\t[0=Post by Branch, 1=Central Post]");
        
        System.out.println("\t-failfile failure file name");
        System.out.println("\t-failpath failure folder");        
       
    }
    
    protected PrintStream createPrintStream() throws Exception
    {
        return createPrintStream( getFullFileName() );
    }
    
    /**
     * Deletes an existing file first, so the stream always starts empty. A missing parent
     * directory makes FileOutputStream throw FileNotFoundException.
     */
    protected PrintStream createPrintStream(final String fullfilename) throws Exception
    {
        // files checking
        final File file = new File(fullfilename);
        if(file.exists())
            file.delete();
        
        return new PrintStream( new FileOutputStream(file) );
    }

    @Override
    protected void finalize() throws Throwable {
        nocaches = null;
        super.finalize();
    }  
    
    protected BufferedReader getBufferedReader() throws Exception
    {
        return getBufferedReader( getFullFileName() );
    }
    
    protected BufferedReader getBufferedReader(final InputStream is) throws Exception
    {
        return new BufferedReader(new InputStreamReader(is));
    }
    
    /**
     * Returns null instead of throwing when the file is absent. Every caller in this class checks
     * for null: loadDataSet treats it as an empty file, and loadFailureTransactions returns
     * without doing anything. Reading uses the platform default charset.
     */
    protected BufferedReader getBufferedReader(final String fullfilename) throws Exception
    {
        // files checking
        final File file = new File(fullfilename);
        Trace.info(this, "loading : " + file.getAbsolutePath());
        
        if(file.exists()){
            final FileInputStream fis = new FileInputStream(file); 
            return getBufferedReader(fis);
        }
        
        Trace.info(this, file + " does not existing.");
        return null;
    }    
    
    /**
     * The directory comes from this instance, else from the global JPOST_DIRECTORY, else it is
     * empty. It is joined to the name without a separator, so "/data/" with "acct.dat" gives
     * "/data/acct.dat", but "/data" gives "/dataacct.dat".
     */
    protected String getDataFileName(final String filename)
    {
        String dir = getDirectory();
        if(dir == null)
            dir = (String)GlobalVariable.getVariable("JPOST_DIRECTORY");           
            
        return (dir == null ? "" : dir) + filename;
    }    
    
    protected String getFullFileName() {
        // Failpath is always the prefix. Without a failfile the name is program + ".err", or the
        // program id with no extension when program is null. For example, failpath "/tmp/" with
        // program "SBAPost" gives "/tmp/SBAPost.err".
        return getFailpath() + ((getFailfile() == null) ? (getProgram() == null ? getProgramid() : getProgram() + ".err") : getFailfile());
    }
    
    protected PrintStream getPrintStream(final String fullfilename) throws Exception
    {
        return getPrintStream(fullfilename, false);
    }
    
    /**
     * Unlike createPrintStream this does not delete the file first. With append false,
     * FileOutputStream truncates it; with append true, new lines go after the existing content.
     */
    protected PrintStream getPrintStream(final String fullfilename, final boolean append) throws Exception
    {
        Trace.info("open stream : " + fullfilename);
        final FileOutputStream fos = new FileOutputStream(fullfilename, append);
        return new PrintStream(fos);
    }
    
    /**
     * Hook run first by prepare and handed the freshly built PostSystemValue; it does nothing by
     * default.
     */
    protected void initial(final Connection conn, final Connection refconn, final Map transientVar, final PostSystemValue _ps) throws Exception
    {
        ;
    }
    
    /**
     * Returns false for a null name or when no list is set; otherwise it needs an exact,
     * case-sensitive match.
     */
    protected boolean isNocached(final String filename) {
        if(filename == null)
            return false;      
        
        if(nocaches != null){
            for(final String s : nocaches){
                if(filename.equals(s)) return true;
            }
            return false;
        }
            
        return false;
    }
    
    /**
     * Filters rows already in memory. A row is kept only when, for every parameter whose key and
     * value are both non-null, value.equals(db.get(key)) holds. Equality uses the parameter's own
     * equals, so a parameter of a different type than the one db.get returns never matches. A null
     * parameter map keeps every non-null row.
     */
    protected ResultSet loadDataSet(final List<DataContent> dbclist, final Map<String, Object> parameters) throws Exception   
    {        
        final List<DataContent> dblist = new ArrayList<DataContent>();
        
        if(dbclist != null){
            boolean valid = true;
                                                
            for(final DataContent db : dbclist){
                if(db == null)
                    continue;

                    // Resets per row, so a failed match on one row does not reject the next row.
                    valid = true;
                    
                    if(parameters != null){
                        for(final String key : parameters.keySet()){
                            if(key == null)
                                continue;
                            
                            final Object value = parameters.get(key);                           
                            if(value == null)
                                continue;
                            
                            valid = value.equals(db.get(key));
                            
                            if(!valid)
                                break;
                        }
                    }                    

                    if(valid)
                        dblist.add(db);                                                        
            }
        }
        
        // Wraps a new list, so the cached list passed in is never changed by filtering.
        return new DataResultSet(dblist);
    }
    
    /**
     * Looks up the items under this runtime class's name in transientVar, which must not be null.
     * Each element is cast to PostDataInterface, so any other type throws ClassCastException. The
     * return is the collection's size, not the sum of the per-item results.
     */
    protected int post(final Connection conn, final Connection refconn, final Connection globalconn, final Map transientVar, final String userid, final String userbranch) throws Exception
    {
        PostDataInterface data = null;
        
        // start post process
        final Collection datalist = (Collection)transientVar.get(this.getClass().getName());
        if(datalist != null)
        {
            final Iterator it = datalist.iterator();
            while(it.hasNext()){
		post(conn, refconn, globalconn, (PostDataInterface)it.next(), userid, userbranch);
	    }
            return datalist.size();
        }        
	
	// Reached only when no collection is stored; data is still null here, so the chain runs once
	// with no item.
	return post(conn, refconn, globalconn, data, userid, userbranch);                
    }    
    
    /**
     * Each overload in this chain drops one argument and calls the next, ending at the
     * four-argument version, which returns 0.
     */
    protected int post(final Connection conn, final Connection refconn, final Connection globalconn, final PostDataInterface data, final String userid, final String userbranch) throws Exception
    {
        return post(conn, refconn, data, userid, userbranch);
    }
    
    protected int post(final Connection conn, final Connection refconn, final PostDataInterface data, final String userid, final String userbranch) throws Exception
    {
        return post(conn, refconn, userid, userbranch);
    }
    
    protected int post(final Connection conn, final Connection refconn, final String userid, final String userbranch) throws Exception
    {
        return 0;
    }

    /**
     * Runs initial before optimize; both see the PS field that the public prepare has just set.
     */
    protected void prepare(final Connection conn, final Connection refconn, final Connection globalconn, final Map transientVar, final String userid, final String userbranch) throws Exception
    {
        initial(conn, refconn, transientVar, PS);
        optimize(conn, refconn, globalconn, transientVar, userid, userbranch);
    }
    
    public void clearCache() {
        // The map is static, so this empties the cache for every instance.
        datacache.clear();
    }
    
    public void clearDataSet(String extension) {
        // A null or blank extension defaults to ".dat". The match is a case-sensitive suffix test
        // on names in the same directory getDataFileName resolves.
        if(extension == null || extension.trim().length() <= 0)
            extension = ".dat";
        
        String dir = getDirectory();
        if(dir == null)
            dir = (String)GlobalVariable.getVariable("JPOST_DIRECTORY");          
        
        final File fdir = new File(dir == null ? "" : dir);
        // A missing directory means nothing is deleted and no error is raised.
        if(fdir.exists()){
            for(final File f : fdir.listFiles()){
                // The name must end with the extension after at least one character, so neither a
                // bare ".dat" file nor "x.dat.bak" is deleted.
                if(f.getName().endsWith(extension) && f.getName().length() > extension.length())
                    f.delete();
            }
            
            return;
        }
    }
    
    /**
     * Deletes only the file; a cache entry under the same resolved name stays, so a later
     * loadDataSet still returns the old rows until clearCache runs.
     */
    public void deleteDataSet(final String filename) {
        final File f = new File(getDataFileName(filename));
        if(f.exists())
            f.delete();
    }    
    
    public String getFailfile()
    {
        return getProperty("failfile");
    }
    
    public String getFailpath()
    {
        // A blank property falls back to the global FAILPOST_PATH. If that is also absent, the
        // blank value is returned as is, so "  " stays "  ", and only a null property becomes "".
        String path = getProperty("failpath");
        if(path == null || path.trim().length() <= 0){
            final Object failpath = GlobalVariable.getVariable("FAILPOST_PATH");
            if(failpath != null)
                return failpath.toString();
        }
        
        return ( path == null ) ? "" : path;
    }   
    
    public String[] getNocaches() {
        return nocaches;
    }    
    
    public String getPostflag()
    {
        return getProperty("postflag");
    }
               
    /**
     * Reads and sets the same program name as JPoster's getProgram and setProgram.
     */
    public String getProgname()
    {
        return super.getProgram();
    } 
    
    public ResultSet loadDataSet(final String filename) throws Exception {
        return loadDataSet(filename, null);
    }  
    
    public ResultSet loadDataSet(final String filename, final Map<String, Object> parameters) throws Exception {
        return loadDataSet(filename, parameters, false);
    }    
    
    public ResultSet loadDataSet(final String filename, final Map<String, Object> parameters, final boolean fullQualify) throws Exception {
        return loadDataSet(filename, parameters, fullQualify, null);
    }      
    
    public ResultSet loadDataSet(final String filename, final Map<String, Object> parameters, final boolean fullQualify, final DataConfig config) throws Exception 
    {
        // The cache is static, so it is shared by every instance and keyed by file name; a hit filters
        // the cached rows again with these parameters, and a later change to the file is never
        // seen until clearCache runs.
        final String fname = (!fullQualify) ? getDataFileName(filename) : filename;
        // The cached list always holds every row, whatever parameters filled it, so filtering a
        // hit gives the same rows a fresh read would.
        List<DataContent> dbclist = (List<DataContent>)datacache.get(fname);
        if(dbclist != null)
            return loadDataSet(dbclist, parameters);
        
        dbclist = new ArrayList<DataContent>();        
        // dblist receives only the rows that match the parameters, while dbclist receives every
        // row and becomes the cache entry.
        final List<DataContent> dblist = new ArrayList<DataContent>();        

        // files checking
        final BufferedReader br = getBufferedReader(fname);
               
        if(br != null){
            boolean valid = true;            

            try{
		String line = null;
		DataContent db;
		Object value;                

		while( (line = br.readLine()) != null)
		{
		    // Blank lines are neither parsed nor counted as rows.
		    if(line.trim().length() <= 0)
			continue;

		    db = new DataContent();
		    db.parse(line);
                                                
		    valid = true;
		    if(parameters != null){
			for(final String key : parameters.keySet()){
			    if(key == null)
				continue;

			    value = parameters.get(key);                           
			    if(value == null)
				continue;

			    valid = value.equals(db.get(key));

			    if(!valid)
				break;
			}
		    }                    

		    if(valid)
			dblist.add(db);                    
                    
		    // Every parsed row is added here, matched or not, so the cache entry can serve any
		    // later parameter set.
		    dbclist.add(db);
		}
            }finally{
                br.close();
            }
        }
        
        // The cache check uses the resolved name, the same key used for lookup.
        if(!isNocached(fname)){
            datacache.put(fname, dbclist);
        }
        
        return new DataResultSet(dblist);
    }    
    
    public void loadFailureTransactions(final Class<? extends ContentDataInterface> clazz) throws Exception
    {            
        // Reads the same default file that saveFailureTransactions writes, so items saved as
        // toString lines can be parsed back by a class whose parse accepts them.
        loadFailureTransactions(clazz, getBufferedReader());       
    }
    
    public void loadFailureTransactions(final Class<? extends ContentDataInterface> clazz, final BufferedReader br) throws Exception
    {            
        if(br == null)
            return;               
        
        ContentDataInterface data;
        String line = br.readLine();                
        
        // Every line is parsed into a new instance, blank lines included, and each instance is
        // queued with addPostData. The reader is closed also when a line fails.
        try {
            for (; line != null; line = br.readLine()) 
            {
                Trace.debug(this, line);
                
                // newInstance needs a public no-argument constructor on clazz; if it has none, an
                // exception propagates and the reader is closed by the finally block.
                data = clazz.newInstance();
                data.parse(line);

                // Each parsed instance is queued through JPoster's addPostData, in file order.
                addPostData(data);
            }
        } finally {
            br.close();        
        }
    }
   
    public void loadFailureTransactions(final Class<? extends ContentDataInterface> clazz, final InputStream is) throws Exception
    {            
        if(is == null)
            return;               
               
        // A null stream returns before a reader is built.
        loadFailureTransactions(clazz, getBufferedReader(is));        
    }
    
    public void loadFailureTransactions(final Class<? extends ContentDataInterface> clazz, final String fullfilename) throws Exception
    {            
        // A null or blank name is ignored; a name that does not exist makes getBufferedReader
        // return null, which ends the load.
        if(fullfilename == null || fullfilename.trim().length() <= 0)
            return;               
               
        loadFailureTransactions(clazz, getBufferedReader(fullfilename));
    }
    
    /**
     * Hook called during preparation; delegates to the variant without the global connection.
     */
    public void optimize(final Connection conn, final Connection refconn, final Connection globalconn, final Map transientVar, final String userid, final String userbranch) throws Exception
    {
        optimize(conn, refconn, transientVar, userid, userbranch);
    }
    
    /**
     * Hook called during preparation; does nothing by default.
     */
    public void optimize(final Connection conn, final Connection refconn, final Map transientVar, final String userid, final String userbranch) throws Exception
    {
        ;
    }    
    
    public String post(final Connection privateConnection, final Connection centerConnection, final Connection globalConnection, final Map transientVar) throws Exception
    {                
        // Times the whole run. The count returned by the inner post is dropped, and this method
        // always returns null.
        final long st1 = System.currentTimeMillis();
        
        Trace.info(this, "Running : " + this.getClass().getName());
        log("Running process : " + this.getClass().getName());
        
        // The user id and branch come from JPoster's getters and are passed into the overload
        // chain.
        post(privateConnection, centerConnection, globalConnection, transientVar, getUserid(), getUserbranch());
        
        log("After process : " + this.getClass().getName()); 
        
        final long st2 = System.currentTimeMillis();
        Trace.info(this, "Ending : " + this.getClass().getName() + ", response time " + (st2 - st1) + " msec.");
        return null;
    }
    
    public void prepare(final Connection privateConnection, final Connection centerConnection, final Connection globalConnection, final Map transientVar) throws Exception 
    {
        final long st1 = System.currentTimeMillis();
        
        Trace.info(this, "Preparing : " + this.getClass().getName());
        log("Preparing process : " + this.getClass().getName());  
        Trace.info(this, "Properties = " + getProperties());
        
        // The global bean must be set before the libraries are built, because FsUtility, DBLibrary
        // and PostSystemValue are each constructed from it.
        final GlobalBean fsGlobalBean = createGlobalBean("LOGON");
        setGlobalBean(fsGlobalBean);
        
        Trace.info(this, "Global=" + fsGlobalBean + ", DoDate=" + getDoDate() + "(" + getDateable() + ")");
        
        fsutil = new FsUtility(fsGlobalBean);
        dblib = new DBLibrary(fsGlobalBean);
        PS = PostSystemValue.getInstance(fsGlobalBean, butil, dblib, privateConnection, centerConnection);
        
        // default
        if(getPostdate() == null)
            setPostdate(PS.KNDATE);
        
        // The hooks run last, so initial and optimize can rely on fsutil, dblib, PS and the post
        // date.
        prepare(privateConnection, centerConnection, globalConnection, transientVar, getUserid(), getUserbranch());                
        
        log("After prepare : " + this.getClass().getName() + ", @" + PS.KNDATE); 
        
        final long st2 = System.currentTimeMillis();
        Trace.info(this, "Ending preparation : " + this.getClass().getName() + ", response time " + (st2 - st1) + " msec.");        
    }   
    
    /**
     * Sets null values of decimal and numeric columns to zero; non-null values are left unchanged.
     * @param data
     */
    public void resetNullDecimalToZero(final BeanTable data) {
        if(data == null)
            return;
                
        final ResultSetMetaData meta = data.getMetaData();
        if(meta != null){
            try{
                final int isz = meta.getColumnCount();

                String colname;
                for(int i=0; i<isz; i++){
                    // JDBC column indexes start at 1, hence i+1 for a zero-based loop.
                    colname = meta.getColumnName(i+1);
                    final int coltype = meta.getColumnType(i+1);
                    if(colname == null)
                        continue;
                    
                    switch(coltype){
                        case Types.NUMERIC:
                        case Types.DECIMAL:{
                            if(data.getBigDecimal(colname) == null)
                                data.setBigDecimal(colname, BigDecimal.ZERO);
                            break;
                        }
                    }
                }
            }catch(final Exception e){
            }
        }
    }
     
     /**
      * reset null value
      * @param _amount
      * @return 
      */
    public BigDecimal resetNullToZero(BigDecimal _amount) {
         // A non-null amount is returned as given.
         if(_amount == null)
            _amount = BigDecimal.ZERO;
        
        return _amount;
    }  
    
    /**
     * adds the data lists of all threads to datalist
     * 
     * @param pt
     * @param datalist
     */
    public void restoreDataList(final PostThread[] pt, final Collection datalist)
    {
        // A null array or a null target collection does nothing. Null threads are skipped, and
        // data lists are added in array order.
        if(pt == null)
            return;
        
        if(datalist == null)
            return;
        
        for(final PostThread p : pt){
            if(p != null)
                datalist.addAll(p.getDataList());
        }
    }
    
    public void saveFailureTransactions(final Collection<PostDataInterface> list) throws Exception
    {
        // The default file is deleted and reopened before the list is checked, so even a null list
        // leaves an empty file.
        saveFailureTransactions(list, createPrintStream());       
    }
    
    public void saveFailureTransactions(final Collection<PostDataInterface> list, final PrintStream ps) throws Exception
    {
        if(list == null)
            return;
        
        if(ps == null)
            return;
        
        for(final PostDataInterface d : list)
        {
            // Each non-null item becomes one line of its toString; null items are skipped without
            // a blank line.
            if(d != null)
                ps.println(d.toString());
        }
        
        // The stream is closed after writing, including a stream that the caller passed in.
        ps.close();
    }
    
    public void saveFailureTransactions(final Collection<PostDataInterface> list, final String fullfilename) throws Exception
    {
        saveFailureTransactions(list, createPrintStream(fullfilename));
    }
    
    public void saveFailureTransactions(final PostThread[] pt) throws Exception
    {
        // Defaults to the failure file and to writing only the threads that report an error.
        saveFailureTransactions(pt, createPrintStream(), true);       
    }
    
    public void saveFailureTransactions(final PostThread[] pt, final boolean verifyError) throws Exception
    {
        saveFailureTransactions(pt, createPrintStream(), verifyError);       
    }
    
    public void saveFailureTransactions(final PostThread[] pt, final PrintStream ps) throws Exception
    {
        saveFailureTransactions(pt, ps, true);       
    }
    
    /**
     * With verifyError true, only threads whose isError is true are written; with false, the data
     * of every thread is written. All threads share the one stream, which is closed at the end.
     */
    public void saveFailureTransactions(final PostThread[] pt, final PrintStream ps, final boolean verifyError) throws Exception
    {
        if(pt == null)
            return;
        
        if(ps == null)
            return;
        
        for(final PostThread p : pt)
        {
            if(p != null){
		boolean dumpflag = true;
		if(verifyError)
		    dumpflag = p.isError();
                
                if(dumpflag)
                {
                    for(final PostDataInterface d : p.getDataList())
                    {
                        if(d != null)
                            ps.println(d.toString());
                    }
                }
            }
        }
        
        ps.close();
    }
    
    public void saveFailureTransactions(final PostThread[] pt, final String fullfilename) throws Exception
    {
        saveFailureTransactions(pt, createPrintStream(fullfilename));
    }  
    
    public void saveFailureTransactions(final PostThread[] pt, final String fullfilename, final boolean verifyError) throws Exception
    {
        saveFailureTransactions(pt, createPrintStream(fullfilename), verifyError);
    }     
    
    public void saveFailureTransactions(final PostThread[] pt, final String fullfilename, final boolean verifyError, final boolean spliting) throws Exception
    {
        saveFailureTransactions(pt, fullfilename, verifyError, spliting, "_");
    }
    
    public void saveFailureTransactions(final PostThread[] pt, final String fullfilename, final boolean verifyError, final boolean spliting, final String delimiter) throws Exception
    {
        // A null name returns before any file is touched. A null thread array in the non-splitting
        // path still creates an empty file, because createPrintStream runs before that check.
        if(fullfilename == null)
            return;
        
        if(spliting){
            if(pt == null)
                return;
            
            String filename = fullfilename;
            String extension = "";
            
            // The name is cut at the last dot of the file's own name. For example "out.err" with
            // index 2 and "_" gives "out_2.err", and "/a.b/x.err" gives "/a.b/x_2.err".
            final int idx = fullfilename.lastIndexOf(".");
            // With no dot in the file's name, or a dot at its start, the extension stays empty and
            // each file still gets a trailing ".", as in "out_2.".
            if(idx > fullfilename.length() - new File(fullfilename).getName().length()){
                filename = fullfilename.substring(0, idx);
                extension = fullfilename.substring(idx + 1);
            }
            
            // A null delimiter joins the base name and index directly, so "out.err" with index 2
            // gives "out2.err".
            final String d = (delimiter == null) ? "" : delimiter;
            
            for(final PostThread p : pt)
            {
                if(p != null){
                    boolean dumpflag = true;
                    if(verifyError)
                        dumpflag = p.isError();

                    if(dumpflag)
                    {
                        // Only the threads that pass the filter get a file, and each file is wiped
                        // first. Two threads with the same index write the same name, so the later
                        // one replaces the earlier. The filter is applied again inside the call,
                        // with the same result.
                        saveFailureTransactions(new PostThread[] {p}, createPrintStream(filename + d + p.getIndex() + "." + extension), verifyError);                        
                    }
                }
            } 
            
            return;
        }
       
        saveFailureTransactions(pt, createPrintStream(fullfilename), verifyError);
    }     
    
    public void setFailfile(final String failfile)
    {
        setProperty("failfile", failfile);
    }
    
    public void setFailpath(final String path)
    {
        setProperty("failpath", path);
    }
    
    public void setNocaches(final String[] nocaches) {
        // Keeps the caller's array itself, so later changes to its elements change which files are
        // excluded from the cache.
        this.nocaches = nocaches;
    } 
    
    public void setPostflag(final String _postflag)
    {
        setProperty("postflag", _postflag);
    }
    
    public void setProgname(final String program)
    {
        super.setProgram( program);
    } 
    
    public void writeDataSet(final ResultSet rs, final String filename) throws Exception
    {
        // Resolves the name the same way loadDataSet does, so writing and loading with the same
        // fullQualify setting use one path.
        writeDataSet(rs, filename, false);
    }
    
    public void writeDataSet(final ResultSet rs, final String filename, final boolean fullQualify) throws Exception
    {
        writeDataSet(rs, filename, fullQualify, null);
    }    
    
    public void writeDataSet(final ResultSet rs, String filename, final boolean fullQualify, final DataConfig config) throws Exception
    {
        int rows = 0;
        // A null result set or name writes no file and logs 0 records.
        if(rs != null && filename != null){
            if(!fullQualify)
                filename = getDataFileName(filename);
            // Opened with append false, so an existing file is truncated, not extended.
            final PrintStream ps = getPrintStream(filename);   
            
            DataContent db;
            try {
                while(rs.next()){
                    rows++;
                    db = new DataContent();
                    // Each row is copied into a DataContent and written as one encoded line. The
                    // result set is read to its end and left open.
                    db.fetchResult(rs);
                    ps.println(db.toEncodeString());
                }
            } finally {
                ps.close();
            }
        }
        
        // The cache is not updated here, so a cached entry for this file keeps its old rows until
        // clearCache runs.
        Trace.info(this, "write data set : " + filename + ", " + rows + " records.");        
    }      
    
    public void writeDataSet(final ResultSet rs, final String filename, final DataConfig config) throws Exception {
        writeDataSet(rs, filename, false, config);
    }        
}
