/*
 * Tests how JPoster and SBAPost run queued items through processTask with pools of worker threads.
 * The tests cover duplicate filtering and rethrowing a listener failure in the default mode. They
 * also cover keeping failed items for a failure file when -stop is false. Single spread tasks from
 * createTask are tested, as are the -split and -mssplit flags that give workers new connections.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskTest {

	/**
	 * Queues items named i0 up to i(count-1).
	 */
	private static void queue(JPoster poster, int count) {
		for (int i = 0; i < count; i++) {
			poster.addPostData(new PostDataAdapter("i" + i));
		}
	}

	@Test
	void processTaskStartsThreadWorkersThatPostEachQueuedItemOnce() throws Exception {
		JPoster poster = new JPoster();
		poster.readArguments(new String[] {"-thread", "3"});
		poster.setVerifyDataChunk(true);
		queue(poster, 10);
		// With chunk verification on, this duplicate of i0 makes 11 queued items, and exactly 10
		// distinct items must be posted.
		poster.addPostData(new PostDataAdapter("i0"));
		List<String> items = Collections.synchronizedList(new ArrayList<String>());
		Set<String> workers = ConcurrentHashMap.newKeySet();

		PostThread[] threads = poster.processTask(e -> {
			items.add(e.getDataInterface().toString());
			workers.add(((Thread) e.getSource()).getName());
			// The pause keeps each worker busy, so the queue is shared by at least two of the
			// three threads.
			Thread.sleep(20);
		});

		assertEquals(3, threads.length);
		assertTrue(threads[0] instanceof SBAProcessThread);
		assertEquals(10, items.size());
		assertEquals(10, new HashSet<String>(items).size());
		assertTrue(workers.size() >= 2, workers.toString());
	}

	@Test
	void terminateModeRethrowsTheListenersExceptionAfterAllWorkersEnd() throws Exception {
		JPoster poster = new JPoster();
		poster.setThreadCount(2);
		queue(poster, 6);
		Exception boom = new Exception("boom");
		// The exception thrown for i3 must come back from processTask as the very same instance.
		Exception thrown = assertThrows(Exception.class, () -> poster.processTask(e -> {
			if ("i3".equals(e.getDataInterface().toString())) throw boom;
		}));
		assertSame(boom, thrown);
	}

	@Test
	void keepGoingModeKeepsJustTheFailedItemsForTheFailureFile(@TempDir Path dir) throws Exception {
		SBAPost poster = new SBAPost();
		// Setting -stop false keeps failed items instead of stopping. The failure file path is the
		// folder plus "/" plus keep.err.
		poster.readArguments(new String[] {"-stop", "false", "-thread", "2", "-failpath", dir + "/", "-failfile", "keep.err"});
		queue(poster, 6);
		Set<String> posted = ConcurrentHashMap.newKeySet();

		PostThread[] threads = poster.processTask(e -> {
			String item = e.getDataInterface().toString();
			if (item.equals("i1") || item.equals("i4")) throw new IllegalStateException(item);
			posted.add(item);
		});

		// In this mode the workers are SBAOperateThread, not the SBAProcessThread seen in the
		// default mode.
		assertTrue(threads[0] instanceof SBAOperateThread);
		assertEquals(Set.of("i0", "i2", "i3", "i5"), posted);
		// Only i1 and i4, whose listener calls threw, are written to the file, one per line.
		poster.saveFailureTransactions(threads, false);
		assertEquals(Set.of("i1", "i4"), new HashSet<String>(Files.readAllLines(dir.resolve("keep.err"))));
	}

	@Test
	void createTaskPostsItsOneItemOnANamedSpreadThread() throws Exception {
		JPoster poster = new JPoster();
		List<String> got = new ArrayList<String>();
		// The index 4 and the name given to createTask show up on the thread, and the listener
		// reads the index back from the event source.
		SBASpreadThread task = (SBASpreadThread) poster.createTask(SBASpreadThread.class, 4, "spreader",
				e -> got.add(e.getDataInterface() + "@" + ((PostThread) e.getSource()).getIndex()));
		task.setPostDataInterface(new PostDataAdapter("one"));
		poster.processTask(task);
		assertEquals("spreader", task.getName());
		assertEquals(List.of("one@4"), got);

		// An exception from a task's listener leaves processTask unchanged, with its message
		// intact.
		PostThread failing = poster.createTask(e -> { throw new IllegalStateException("spread failed"); });
		assertEquals("spread failed", assertThrows(IllegalStateException.class, () -> poster.processTask(failing)).getMessage());
	}

	/**
	 * Runs one task from within a run, so that the poster holds its own connections.
	 */
	static class SplitPoster extends JPoster {
		Connection own, ownCenter;
		PostThread[] threads;

		/**
		 * mainpost supplies the connections here, and the test records the first two so that the
		 * workers' connections can be compared with them.
		 */
		public String post(Connection c, Connection cc, Connection gc, Map t) throws Exception {
			own = c;
			ownCenter = cc;
			addPostData(new PostDataAdapter("x"));
			threads = processTask(e -> { });
			return null;
		}
	}

	@Test
	void splitFlagsHandEachWorkerNewConnections() throws Exception {
		SplitPoster shared = new SplitPoster();
		// Without split flags, every worker shares the poster's own main and center connections.
		shared.mainpost(new String[] {"-thread", "2"});
		for (PostThread t : shared.threads) {
			assertSame(shared.own, t.getConnection());
			assertSame(shared.ownCenter, t.getCenterConnection());
		}

		SplitPoster split = new SplitPoster();
		// With -split true, each worker gets its own main connection, separate from the other
		// worker's and the poster's, and a new center connection as well.
		split.mainpost(new String[] {"-thread", "2", "-split", "true"});
		assertNotSame(split.threads[0].getConnection(), split.threads[1].getConnection());
		assertNotSame(split.own, split.threads[0].getConnection());
		assertNotSame(split.ownCenter, split.threads[0].getCenterConnection());

		SplitPoster privateOnly = new SplitPoster();
		// With -mssplit, only the main connection is new, and the center connection is still the
		// poster's.
		privateOnly.mainpost(new String[] {"-mssplit"});
		assertNotSame(privateOnly.own, privateOnly.threads[0].getConnection());
		assertSame(privateOnly.ownCenter, privateOnly.threads[0].getCenterConnection());
	}
}
