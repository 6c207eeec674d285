package com.fs.dev.post;

import com.fs.bean.util.XMLProperties;
import com.fs.dev.template.ProcessTemplate;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;

/**
 * The processor that workers drive, and all that JPost and JMultiPost share: the sections of
 * global_config.xml and their connections, the dates, the run's state and the hooks of a run.
 */
public abstract class PostTemplate extends ProcessTemplate implements SubPostTemplate {

	private String section = "SBAV";
	private String centerSection = "REFERENCE";
	private String globalSection = null;

	private Connection connection = null;
	private Connection centerConnection = null;
	private Connection globalConnection = null;
	private Connection cacheConnection = null;

	private boolean validateRunning = true;
	private boolean connectionPool = true;
	private int threadCount = 1;
	/**
	 * Volatile so workers see a cancel made from another thread when they next check it.
	 */
	private volatile boolean cancel = false;
	private volatile boolean finished = false;

	private Date doDate = null;
	private Date beginning = null;
	private Timestamp beginDoTime = null;
	private Timestamp afterDoTime = null;

	public PostTemplate(String name) {
		super(name);
	}

	/**
	 * Cancels the run, so that workers stop, and throws, so that nothing after it runs.
	 */
	public void abort() throws PostException {
		// Set before the throw, so the workers stop even when the exception is caught.
		cancel = true;
		throw new PostException(getName() + " is aborted");
	}

	/**
	 * Runs the job: reads the arguments, opens a connection for each section that is set, sets the
	 * do date when it is not set, then prepare, the run itself and finalize; the connections are
	 * closed also after a failure, which is thrown on.
	 */
	public void mainpost(String[] args) throws Exception {
		readArguments(args);
		Map<String, Object> transientVar = new HashMap<String, Object>();
		try {
			// A null section gives a null connection; a named section missing from
			// global_config.xml throws PostException.
			setConnection(getNewConnection(getSection()));
			setCenterConnection(getNewConnection(getCenterSection()));
			setGlobalConnection(getNewConnection(getGlobalSection()));
			cacheConnection = getNewConnection(getCacheSection());
			// A do date already set, e.g. copied by obtain, is kept; otherwise it is dateable plus
			// skip days.
			if (getDoDate() == null) {
				setDoDate(parseDateable(getDateable(), getConnection(), getSkip()));
			}
			log("Begin " + getName() + " @" + getDoDate() + " (" + getDateable() + ") on " + getSection() + ", " + getCenterSection() + ", " + getGlobalSection());
			// prepare runs before execute, so the queue and transient map are ready for the
			// workers; finalize runs only after every worker has ended and is skipped when an
			// earlier step throws.
			prepare(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
			execute(transientVar);
			finalize(getConnection(), getCenterConnection(), getGlobalConnection(), transientVar);
			log("End " + getName());
		} finally {
			// Closed in finally; a close failure is swallowed, so the other connections still
			// close and the run's own exception goes through.
			close(getConnection());
			close(getCenterConnection());
			close(getGlobalConnection());
			close(cacheConnection);
		}
	}

	/**
	 * The part of a run between prepare and finalize.
	 */
	protected abstract void execute(Map<String, Object> transientVar) throws Exception;

	private static void close(Connection conn) {
		try {
			if (conn != null) conn.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * A new connection from the named section, or null when no section is named.
	 */
	public Connection getNewConnection(String section) throws Exception {
		return section == null ? null : getNewConnection(section, isConnectionPool());
	}

	/**
	 * Opens a new connection from the section of global_config.xml of that name: its driver, url,
	 * user and password elements.
	 */
	public Connection getNewConnection(String section, boolean pool) throws Exception {
		// The section name is used as an XPath step under the root element.
		Node node = XMLProperties.getInstance("global_config.xml").selectSingleNode("/*/" + section);
		if (node == null) {
			throw new PostException("Section " + section + " is not defined in global_config.xml");
		}
		String driver = node.valueOf("driver");
		// An empty or missing driver element skips loading, leaving DriverManager to find a driver
		// for the url.
		if (driver.length() > 0) {
			Class.forName(driver);
		}
		// A missing url, user or password element gives empty text.
		return DriverManager.getConnection(node.valueOf("url"), node.valueOf("user"), node.valueOf("password"));
	}

	/**
	 * "systemdate" is getSystemDate(conn), any other text a yyyy-MM-dd date; then the days are
	 * added.
	 */
	public Date parseDateable(String dateable, Connection conn, int days) throws Exception {
		// Only "systemdate", in any case, is special; other text is trimmed and must be yyyy-MM-dd
		// or IllegalArgumentException is thrown; a null dateable throws NullPointerException.
		Date date = "systemdate".equalsIgnoreCase(dateable) ? getSystemDate(conn) : Date.valueOf(dateable.trim());
		// Days may be negative; adding 2 to the last day of a month rolls into the next month.
		return Date.valueOf(date.toLocalDate().plusDays(days));
	}

	/**
	 * Today here; a poster that knows where the system date is kept overrides it.
	 */
	public Date getSystemDate(Connection conn) throws Exception {
		return getDate();
	}

	public void showTimer(long start, String message) {
		// start is a System.currentTimeMillis() value; 1500 ms later the log reads "message 1500
		// msec.".
		log(message + " " + (System.currentTimeMillis() - start) + " msec.");
	}

	public void startTimer(String name) {
		log(DEBUG, "start " + name + " @" + new Timestamp(System.currentTimeMillis()));
	}

	private int getIntProperty(String key) {
		Object value = getProperties().get(key);
		// A missing property gives 0; blanks around the number are trimmed, and other non-integer
		// text throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	// hooks, which do nothing unless a subclass overrides them

	public void prepare(Connection connection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
	}

	/**
	 * JPost ignores what this returns.
	 */
	public String post(Connection connection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
		return null;
	}

	public void finalize(Connection connection, Connection centerConnection, Connection globalConnection, Map transientVar) throws Exception {
	}

	public void initialize(Map transientVar) throws Exception {
	}

	public void explain(Map transientVar, Connection connection, Connection centerConnection, Connection globalConnection) throws Exception {
	}

	public void finalize(Map transientVar) throws Exception {
	}

	/**
	 * Copies the sections, the dates and the connection settings too.
	 */
	@Override
	public void obtain(ProcessTemplate template) {
		// The parent's part is copied first, then the post settings; connections are not copied,
		// assignTo hands them over.
		super.obtain(template);
		if (template instanceof PostTemplate) {
			PostTemplate post = (PostTemplate) template;
			setSection(post.getSection());
			setCenterSection(post.getCenterSection());
			setGlobalSection(post.getGlobalSection());
			setConnectionPool(post.isConnectionPool());
			// Sub-posts work on the parent's do date and beginning.
			setDoDate(post.getDoDate());
			setBeginning(post.getBeginning());
		}
	}

	public String getBegindateable() {
		return getStringProperty("begindateable");
	}

	public Date getBeginning() {
		return beginning;
	}

	public Connection getCacheConnection() {
		return cacheConnection;
	}

	public String getCacheSection() {
		return getStringProperty("cachesection");
	}

	public Connection getCenterConnection() {
		return centerConnection;
	}

	public String getCenterSection() {
		return centerSection;
	}

	public String getCommitwork() {
		return getStringProperty("commitwork");
	}

	public Connection getConnection() {
		return connection;
	}

	public String getDateable() {
		return getStringProperty("dateable");
	}

	public Date getDoDate() {
		return doDate;
	}

	public Connection getGlobalConnection() {
		return globalConnection;
	}

	public String getGlobalSection() {
		return globalSection;
	}

	public String getSection() {
		return section;
	}

	public int getShift() {
		// 0 when the property is not set.
		return getIntProperty("shift");
	}

	public int getSkip() {
		// 0 when the property is not set; mainpost adds this many days to the dateable date.
		return getIntProperty("skip");
	}

	public int getThreadCount() {
		return threadCount;
	}

	public boolean isCancel() {
		return cancel;
	}

	public boolean isConnectionPool() {
		return connectionPool;
	}

	public void setAfterDoTime(Timestamp afterDoTime) {
		this.afterDoTime = afterDoTime;
	}

	public void setBeginDoTime(Timestamp beginDoTime) {
		this.beginDoTime = beginDoTime;
	}

	public void setBeginning(Date beginning) {
		this.beginning = beginning;
	}

	public void setCenterConnection(Connection centerConnection) {
		this.centerConnection = centerConnection;
	}

	public void setCenterSection(String centerSection) {
		this.centerSection = centerSection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setConnectionPool(boolean connectionPool) {
		this.connectionPool = connectionPool;
	}

	public void setDateable(String dateable) {
		// Kept in the properties, where getDateable reads it.
		getProperties().put("dateable", dateable);
	}

	public void setDoDate(Date doDate) {
		this.doDate = doDate;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setGlobalConnection(Connection globalConnection) {
		this.globalConnection = globalConnection;
	}

	public void setGlobalSection(String globalSection) {
		this.globalSection = globalSection;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public void setThreadCount(int threadCount) {
		// JMultiPost starts this many workers; 1 by default.
		this.threadCount = threadCount;
	}

	public void setValidateRunning(boolean validateRunning) {
		this.validateRunning = validateRunning;
	}
}
