/*
 * Base class for posting jobs built on JMultiPost. The constructor passes "systemdate" to
 * setDateable, turns on fetching and round-robin, registers the instance as its own post listener
 * and sets one thread per available processor. Run options live in the inherited properties map.
 * readArguments handles -gt, -usa, -collat and -dir itself and stores any other "-key value" pair
 * as a property, which getters such as getUserid, getPostdate and getProgram read back.
 * obtain(ProcessTemplate) copies these settings, the helper objects and PS from another poster, so
 * a child job runs with the same context.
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
import com.fs.dev.smart.lib.DBLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.dev.template.ProcessTemplate;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class JMultiPoster extends JMultiPost {

	public final static int THAI = 1;
	public final static int ENGLISH = 2;
	public final static BigDecimal ONE_HUNDRED = new BigDecimal(100);
	public final static BigDecimal ONE_THOUSAND = new BigDecimal(1000);
	
	protected BeanUtility butil = new BeanUtility();
	protected BeanFormat bformat = new BeanFormat();
	protected FsUtility fsutil = new FsUtility();
	protected DBLibrary dblib = new DBLibrary();
	/**
	 * Stays null until a subclass sets it or obtain(ProcessTemplate) copies it from another
	 * poster; SBAExport.prepare builds it.
	 */
	protected PostSystemValue PS = null;
	
	/**
	 * Both flags start true, and -gt, -usa or their setters change them; they decide how
	 * createTemporaryTable and getTableName build names.
	 */
	private boolean globalTemporary = true;
	private boolean usingAlias = true;
	private String collate = null;
	private String directory = null;
	
	public JMultiPoster() {
		// The simple class name becomes the job name, which getAlias falls back to when no alias
		// is set.
		this(JMultiPoster.class.getSimpleName());
	}
	
	public JMultiPoster(String name) {
		super(name);
		setDateable("systemdate");
		setReentranced(false);
		setFetching(true);
		setRoundRobin(true);
		// The poster listens to its own post events.
		addPostListener(this);
		// Tuning property
		setThreadCount(Runtime.getRuntime().availableProcessors());
	}
	
	/**
	 * With arguments it runs mainpost with the running check and the connection pool turned off;
	 * with none it only prints usage. The exit code is 0 on success and 1 on any throwable, and an
	 * SQLException also prints its vendor error code.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				JMultiPoster post = new JMultiPoster();
				post.setValidateRunning(false);
				post.setConnectionPool(false);
				post.mainpost(args);
			} else {
				usage(JMultiPoster.class);
				usageInfo();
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
	
	public static void usageInfo() {
	    System.out.println("\t-userid\t\tuserid");
	    System.out.println("\t-userbranch\tuserbranch");
	    System.out.println("\t-postdate\tdate (default=tcomp.systemdate,yyyy-MM-dd)");
	    System.out.println("\t-xchgmkt\texchange market");
	    System.out.println("\t-gt \tglobal temp table (true/false)");
	    System.out.println("\t-usa \tusing alias naming in temporary table.\n");
	    System.out.println("\t-collat\tdefined collate for local string.\n");
	}

	/**
	 * The do-date is stored as text in dd/MM/yyyy form under fsSystemDate, alongside the program,
	 * user and branch read from the properties.
	 */
	protected GlobalBean createGlobalBean(String section) {
		GlobalBean fsGlobalBean = new GlobalBean();
		fsGlobalBean.setFsSection(section);
		fsGlobalBean.setFsProg(getProgram());
		fsGlobalBean.setFsVar("fsUser", getUserid());
		fsGlobalBean.setFsVar("fsBranch", getUserbranch());
		fsGlobalBean.setFsVar("fsSystemDate", bformat.formatDate(getDoDate(), "dd/MM/yyyy"));
		return fsGlobalBean;
	}
	
	protected void finalize() throws Throwable {
		butil = null;
		bformat = null;
		fsutil = null;
		dblib = null;
		PS = null;
		collate = null;
		directory = null;
		super.finalize();
	}

	/**
	 * param must not be null, because its length is read first. A shorter value gets one space
	 * appended per missing character, so "AB" with lparam 4 becomes "AB" plus two spaces; a longer
	 * one keeps its first lparam characters.
	 */
	public String chkLength(String param, int lparam) {
		int lenparam = param.length();
		if (lenparam < lparam) {
			for (int i = lenparam; i < lparam; i++) {
				param = param.concat(" ");
			}
			return param;
		}
		if (lenparam > lparam) {
			param = param.substring(0, lparam);
		}
		return param;
	}

	/**
	 * Same padding as chkLength(String, int). Only for an overlong value, lflag chooses the kept
	 * end: 0 keeps the first lparam characters and any other value keeps the last lparam
	 * characters.
	 */
	public String chkLength(String param, int lparam, int lflag) {
		int lenparam = param.length();
		if (lenparam < lparam) {
			for (int i = lenparam; i < lparam; i++) {
				param = param.concat(" ");
			}
			return param;
		}
		if (lenparam > lparam) {
			int findex, lindex;
			if (lflag == 0) {
				findex = 0;
				lindex = lparam;
			} else {
				findex = lenparam - lparam;
				lindex = lenparam;
			}
			param = param.substring(findex, lindex);
		}
		return param;
	}

	/**
	 * Spaces are added in front, so "7" with lparam 3 becomes two spaces then "7". An overlong
	 * value is still cut from the start: "ABCDE" with lparam 3 gives "ABC".
	 */
	public String chkLengthRight(String param, int lparam) {
		int lenparam = param.length();
		if (lenparam < lparam) {
			for (int i = lenparam; i < lparam; i++) {
				param = " ".concat(param);
			}
			return param;
		}
		if (lenparam > lparam) {
			param = param.substring(0, lparam);
		}
		return param;
	}
	
	public TemporaryTable createTemporaryTable(String tablename) {
		return createTemporaryTable(tablename, isUsingAlias());
	}
	
	public TemporaryTable createTemporaryTable(String tablename, boolean usingAlias) {
		// The name is passed through createAlias when usingAlias is true, otherwise it is used as
		// given. The table takes this poster's global-temporary flag as it is at creation time.
		TemporaryTable result = new TemporaryTable(this, usingAlias ? createAlias(tablename) : tablename);
		result.setGlobalTemporary(isGlobalTemporary());
		return result;
	}

	@Override
	public String getAlias() {
		String alias = super.getAlias();
		// An alias from the superclass that is null or only whitespace is replaced by the job name
		// after BeanUtility.trimAll.
		if (alias == null || alias.trim().length() <=0) {
			alias = BeanUtility.trimAll(getName());
		}
		return alias;
	}
	
	public String getCollate() {
		return collate;
	}
	
	public Date getDateProperty(String key) {
		Object date = getProperties().get(key);
		if (date == null) {
			return null;
		} else if (date instanceof Date) {
			return (Date) date;
		} else {
			return getParameter(key).asDate();
		}
	}

	public String getDBPrefix() {
		String G_dbprefix=(String)GlobalVariable.getVariable("DBPREFIX");
		// An unset DBPREFIX global gives an empty prefix, so callers can always concatenate it.
		if(G_dbprefix==null) G_dbprefix = "";
		return G_dbprefix;
	}
	
	public String getDirectory() {
		return directory;
	}

	public BeanConvertInterface getParameter(String key) {
		Object value = getProperties().get(key);
		// A missing key still returns a converter, wrapping null.
		return new BeanConvert(value == null ? null : value.toString());
	}

	public Date getPostdate() {
		return getDateProperty("postdate");
	}

	public String getProgram() {
		return getProperty("program");
	}
	
	public String getProperty(String key) {
		if (key == null) {
			return null;
		} else {
			Object value = getProperties().get(key);
			return value == null ? null : value.toString();
		}
	}
	
	public Date getSystemDate(Connection connection) throws Exception {
		// The in-memory date is the fallback: it is returned when connection is null or tcomp has
		// no rows. Otherwise the first row's s_systemdate replaces it. try-with-resources closes
		// the statement even when the query fails.
		Date result = getDate();
		if (connection != null) {
			try (Statement stm = connection.createStatement()) {
				ResultSet rs = stm.executeQuery("select s_systemdate from tcomp");
				if (rs.next()) {
					result = rs.getDate("s_systemdate");
					log(DEBUG, "tcomp.s_systemdate = " + result);
				}
				rs.close();
			}
		}
		return result;
	}

	public String getTableName(Connection connection, String tablename) throws Exception {
		return getTableName(connection, tablename, isUsingAlias());
	}
	
	public String getTableName(Connection connection, String tablename, boolean usingAlias) throws Exception {
		// Name resolution is left to TemporaryTable, passing this poster's global-temporary flag
		// and the alias rule used by createTemporaryTable.
		return TemporaryTable.getTableName(connection, usingAlias ? createAlias(tablename) : tablename, isGlobalTemporary());
	}
	
	public String getUserbranch() {
		return getProperty("userbranch");
	}

	public String getUserid() {
		String result = getProperty("userid");
		if(result == null){
			// Without a userid property, the current user from the superclass is used.
			result = getCurrentUser();
		}
		return result;
	}

	public String getXchgmkt() {
		return getProperty("xchgmkt");
	}
	
	public boolean isGlobalTemporary() {
		return globalTemporary;
	}
	
	public boolean isUsingAlias() {
		return usingAlias;
	}
	
	/**
	 * obtain map variable parameter
	 * @param properties map
	 */
	public void obtain(Map properties) {
		// A null map is ignored. putAll overwrites existing keys, so the incoming values win.
		if (properties == null) {
			return;
		}
		getProperties().putAll(properties);
	}

	public void obtain(ProcessTemplate template) {
		// The order matters. The superclass copy comes first. Next come the typed properties and
		// the helper objects; assignment shares the same instances with the template. Then this
		// poster's own arguments are parsed again, and any failure there is discarded. Last, the
		// template's whole property map is merged, so its values override same-named keys set from
		// this poster's arguments.
		super.obtain(template);
		if (template instanceof JMultiPoster) {
			JMultiPoster poster = (JMultiPoster) template;
			setProgram(poster.getProgram());
			setPostdate(poster.getPostdate());
			setUserid(poster.getUserid());
			setUserbranch(poster.getUserbranch());
			setGlobalBean(poster.getGlobal());
			PS = poster.PS;
			bformat = poster.bformat;
			butil = poster.butil;
			dblib = poster.dblib;
			fsutil = poster.fsutil;
		}
		try {
			readArguments(getArguments());
		} catch (Exception ignore) {
		}
		obtain(template.getProperties());
	}
	
	public void readArguments(String [ ] args) throws Exception {
	    // The superclass parses the same array before this method reads its own options.
	    super.readArguments(args);
	    if (args == null) {
	    	return;
	    } else if(args.length > 0) {
			final int isz = args.length;
			for (int i = 0; i < isz; i++) {
				String para = args[i];
				// A bare -gt sets true. When a non-dash token follows, Boolean.valueOf parses it,
				// so anything other than a case-insensitive "true" gives false; for example "-gt
				// yes" gives false. The value token is not skipped, but on the next pass it
				// matches no branch because it has no leading dash.
				if (para.equals("-gt")) {
					setGlobalTemporary(true);
				    if (args.length > i + 1) {
						if (!args[i + 1].startsWith("-")) {
							setGlobalTemporary(Boolean.valueOf(args[i + 1]));
						}
				    }
				} else if (para.equals("-usa")) {
					setUsingAlias(true);
				    if (args.length > i + 1) {
						if (!args[i + 1].startsWith("-")) {
							setUsingAlias(Boolean.valueOf(args[i + 1]));
						}
				    }
				} else if (para.equals("-collat")) {
				    // -collat and -dir need a following non-dash value; without one the flag is
				    // ignored and the old setting stays.
				    if (args.length > i + 1) {
						if (!args[i + 1].startsWith("-")) {
						    this.setCollate(args[i + 1]);
						}
				    }
				} else if (para.equals("-dir")) {
					if (args.length > i + 1) {
						if (!args[i + 1].startsWith("-")) {
						    this.setDirectory(args[i + 1]);
						}
					}
				} else if (para.startsWith("-")) {
					if (args.length > i + 1) {
					    if (!args[i + 1].startsWith("-")) {
							setProperty(para.substring(1), args[i + 1]);
						}
				    }
				}
			}
		}
	}
	
	public void setCollate(String collate) {
		this.collate = collate;
	}
	
	public void setDateProperty(String key, Date date) {
		// Storing the Date object itself lets getDateProperty return it without conversion.
		getProperties().put(key, date);
	}
	
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setGlobalTemporary(boolean globalTemporary) {
		this.globalTemporary = globalTemporary;
	}
	
	public void setPostdate(Date postdate) {
		setDateProperty("postdate", postdate);
	}

	public void setPostdate(String date) {
		// The text is parsed by butil.parseSQLDate before it is stored as a Date property.
		setPostdate(butil.parseSQLDate(date));
	}

	public void setProgram(String program) {
		setProperty("program", program);
	}
	
	public void setProperty(String key, String value) {
		// A null key is ignored instead of being put into the map.
		if (key == null) {
			return;
		}
		getProperties().put(key, value);
	}

	public void setUserbranch(String userbranch) {
		setProperty("userbranch", userbranch);
	}

	public void setUserid(String userid) {
		setProperty("userid", userid);
	}
	
	public void setUsingAlias(boolean usingAlias) {
		this.usingAlias = usingAlias;
	}

	public void setXchgmkt(String xchgmkt) {
		setProperty("xchgmkt", xchgmkt);
	}
}
