/*
 * Tests the threaded posters. JMultiPoster hands each queued item to notifyPost on worker threads.
 * SBAMultiPost posts each item on a worker's own connection, committing with -commitwork and
 * rolling back without it. Static maps record which thread or connection saw each item, and reset
 * clears them and the multipost_items table before each test.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostEvent;
import com.fs.dev.post.PostException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MultiPostTest {

	public static class Counting extends JMultiPoster {
		/**
		 * Maps item text to the name of the thread that handled it; it is shared by all instances
		 * and tests, so reset clears it.
		 */
		static final Map<String, String> seen = new ConcurrentHashMap<String, String>();

		public Counting() {
			super("Counting");
		}

		public void prepare(Connection c, Connection cc, Connection gc, Map t) {
			for (int i = 0; i < 6; i++) addPostData(new PostDataAdapter("m" + i));
		}

		public void notifyPost(PostEvent e) throws Exception {
			// put returns any earlier value, so an item delivered twice fails this assertion
			// inside the worker.
			assertNull(seen.put(e.getDataInterface().toString(), Thread.currentThread().getName()));
			// The sleep keeps a worker busy so the others take items too, which lets the test
			// expect at least two thread names.
			Thread.sleep(20);
		}
	}

	/**
	 * Writes each item it is given into multipost_items on its own connection; "s3" fails when
	 * failing is set. Its connections count their rollbacks.
	 */
	public static class Posting extends SBAMultiPost {
		/**
		 * Maps each connection a post call received to the items posted on it, so workers can be
		 * told apart by connection.
		 */
		static final Map<Connection, List<String>> posted = new ConcurrentHashMap<Connection, List<String>>();
		static final AtomicInteger rollbacks = new AtomicInteger();
		static Connection parent;
		static boolean failing;

		public Posting() {
			super("Posting");
		}

		/**
		 * Wraps each new connection in a proxy that counts rollback calls and forwards every call;
		 * rethrowing the cause of InvocationTargetException lets the real SQLException reach the
		 * caller.
		 */
		public Connection getNewConnection(String section, boolean pool) throws Exception {
			Connection conn = super.getNewConnection(section, pool);
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
				if (method.getName().equals("rollback")) rollbacks.incrementAndGet();
				try {
					return method.invoke(conn, args);
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			});
		}

		protected void prepare(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) {
			// Remembers the run's main connection so a test can check that no item was posted on
			// it.
			parent = conn;
			for (int i = 0; i < 6; i++) addPostData(new PostDataAdapter("s" + i));
		}

		protected int post(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) throws Exception {
			// The worker's current item is the first element of the collection stored in
			// transientVar under the class name.
			PostDataInterface item = (PostDataInterface) ((Collection) transientVar.get(getClass().getName())).iterator().next();
			posted.computeIfAbsent(conn, c -> new ArrayList<String>()).add(item.toString());
			// Failing before the insert leaves s3 with no row of its own.
			if (failing && item.toString().equals("s3")) throw new SQLException("bad item");
			try (PreparedStatement ps = conn.prepareStatement("insert into multipost_items (item, userid) values (?, ?)")) {
				ps.setString(1, item.toString());
				ps.setString(2, userid);
				ps.executeUpdate();
			}
			Thread.sleep(20);
			return 1;
		}
	}

	@BeforeEach
	void reset() throws Exception {
		Counting.seen.clear();
		Posting.posted.clear();
		Posting.rollbacks.set(0);
		Posting.failing = false;
		// Creating if absent and then deleting gives an empty table whether or not an earlier run
		// made it.
		Db.update("create table if not exists multipost_items (item varchar(20), userid varchar(20))");
		Db.update("delete from multipost_items");
	}

	private static Set<String> rows() throws Exception {
		Set<String> result = new HashSet<String>();
		try (Connection conn = Db.connect(); Statement stm = conn.createStatement(); ResultSet rs = stm.executeQuery("select item, userid from multipost_items")) {
			while (rs.next()) result.add(rs.getString(1) + "/" + rs.getString(2));
		}
		return result;
	}

	@Test
	void jMultiPosterWorkersBringEachItemToNotifyPostOnceAndAnErrorThereFailsTheRun() throws Exception {
		Counting poster = new Counting();
		// Three workers on six items must see each item once, spread over at least two threads.
		poster.setThreadCount(3);
		poster.mainpost(new String[] {"-userid", "u1"});
		assertEquals(6, Counting.seen.size());
		assertTrue(new HashSet<String>(Counting.seen.values()).size() >= 2, Counting.seen.toString());

		Counting.seen.clear();
		// A pre-filled m2 makes notifyPost's assertion fail on a worker, and the run must fail
		// with a PostException carrying the earlier value.
		Counting.seen.put("m2", "an earlier run");
		PostException ex = assertThrows(PostException.class, () -> new Counting().mainpost(new String[] {"-userid", "u1"}));
		assertTrue(ex.getMessage().contains("an earlier run"), ex.getMessage());
	}

	@Test
	void sbaMultiPostCommitsEachItemOnceOnEachWorkersOwnConnection() throws Exception {
		Posting poster = new Posting();
		poster.setThreadCount(2);
		// With -commitwork 1 every item is kept, posted through exactly two connections, neither
		// of them the parent's.
		poster.mainpost(new String[] {"-userid", "u1", "-commitwork", "1"});

		assertEquals(Set.of("s0/u1", "s1/u1", "s2/u1", "s3/u1", "s4/u1", "s5/u1"), rows());
		assertEquals(2, Posting.posted.size());
		assertFalse(Posting.posted.containsKey(Posting.parent));
	}

	@Test
	void withoutCommitworkEachWorkerRollsBackAndNoRowIsKept() throws Exception {
		Posting poster = new Posting();
		poster.setThreadCount(2);
		// Without -commitwork all six items are still posted, but each of the two workers rolls
		// back once, so the table stays empty.
		poster.mainpost(new String[] {"-userid", "u1"});
		assertEquals(6, Posting.posted.values().stream().mapToInt(List::size).sum());
		assertEquals(Set.of(), rows());
		assertEquals(2, Posting.rollbacks.get());
	}

	@Test
	void aFailedPostRollsItsWorkerBackWritesTheItemToElogAndFailsTheRun() throws Exception {
		List<String> elog = new ArrayList<String>();
		// Captures the messages sent to the elog logger to see which item was written there.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) { elog.add(String.valueOf(event.getMessage())); }
			public void close() { }
			public boolean requiresLayout() { return false; }
		};
		Logger.getLogger("elog").addAppender(appender);
		Posting.failing = true;
		Posting poster = new Posting();
		poster.setThreadCount(2);
		try {
			PostException ex = assertThrows(PostException.class, () -> poster.mainpost(new String[] {"-userid", "u1", "-commitwork", "true"}));
			assertTrue(ex.getMessage().contains("bad item"), ex.getMessage());
		} finally {
			Logger.getLogger("elog").removeAppender(appender);
		}
		// Only s3 goes to elog; rows remain for exactly the items of the worker that never handled
		// s3, so the failing worker's earlier inserts were rolled back while the other worker
		// committed.
		assertEquals(List.of("s3"), elog);
		Set<String> kept = new HashSet<String>();
		for (List<String> items : Posting.posted.values()) {
			if (!items.contains("s3")) items.forEach(item -> kept.add(item + "/u1"));
		}
		assertEquals(kept, rows());
	}
}
