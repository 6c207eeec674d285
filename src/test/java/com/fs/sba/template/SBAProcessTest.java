/*
 * Tests SBAProcess, which hands posted items to a fixed number of named worker threads. The tests
 * check that each item goes to one worker and that a repeated item goes back to the same worker.
 * They also check that cancelling returns at once and that misuse fails with numbered
 * PostException codes.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostException;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SBAProcessTest {

	@Test
	void workersPostEachItemOnceAndOneKeyAlwaysToOneWorker() throws Exception {
		SBAProcess process = new SBAProcess(new JPoster(), 3);
		process.setWorkerName("W");
		Map<String, String> seen = new ConcurrentHashMap<String, String>();
		// The key is the item's text and the value is the name of the thread that posted it, taken
		// from the event source. merge joins names with a comma, so an item posted twice yields
		// "W-n,W-m".
		process.setPostListener(e -> seen.merge(e.getDataInterface().toString(), ((Thread) e.getSource()).getName(), (a, b) -> a + "," + b));
		process.startProcess();
		for (int i = 0; i < 20; i++) {
			process.post(new PostDataAdapter("p" + i));
		}
		// p7 is posted a second time so that its routing can be compared with its first post.
		process.post(new PostDataAdapter("p7"));
		// The assertions below rely on stopProcess having let the workers finish every queued
		// item.
		process.stopProcess();

		assertEquals(20, seen.size());
		String p7 = seen.remove("p7");
		// The backreference \1 matches only when both posts of p7 named the same worker.
		assertTrue(p7.matches("(W-\\d),\\1"), p7);
		assertTrue(seen.values().stream().allMatch(w -> w.matches("W-[0-2]")), seen.toString());
		// At least two distinct workers must appear, so the 20 items were spread rather than all
		// sent to one thread.
		assertTrue(new HashSet<String>(seen.values()).size() >= 2, seen.toString());
	}

	@Test
	void cancelReturnsAtOnceLeavingQueuedItemsUnpostedAndNoWorkerToBlame() throws Exception {
		List<PostThread> workers = new ArrayList<PostThread>();
		// The override records the workers that createProcess builds, so their error flags can be
		// read after cancelling.
		SBAProcess process = new SBAProcess(new JPoster(), 2) {
			protected PostThread[] createProcess(String naming, int numOfThreads, PostListener listener) throws Exception {
				PostThread[] result = super.createProcess(naming, numOfThreads, listener);
				workers.addAll(List.of(result));
				return result;
			}
		};
		AtomicInteger posted = new AtomicInteger();
		process.startProcess(e -> {
			posted.incrementAndGet();
			// Each call blocks for ten seconds, so each of the two workers is stuck on its first
			// item when cancelProcess runs.
			Thread.sleep(10000);
		});
		for (int i = 0; i < 20; i++) {
			process.post(new PostDataAdapter("c" + i));
		}
		Thread.sleep(200);
		assertTimeoutPreemptively(Duration.ofSeconds(1), process::cancelProcess);

		// At most one item per worker may start, which gives 2 here; the other queued items must
		// stay unposted.
		assertTrue(posted.get() <= 2, "posted " + posted);
		for (PostThread worker : workers) {
			assertTrue(worker.isError() && !worker.isCaused(), worker.getName());
		}
	}

	@Test
	void postBeforeStartAndZeroThreadsFailWithTheirCodes() {
		PostException notStarted = assertThrows(PostException.class, () -> new SBAProcess(new JPoster()).post(new PostDataAdapter("x")));
		assertEquals(60001, notStarted.getErrorCode());
		PostException zero = assertThrows(PostException.class, () -> new SBAProcess(new JPoster(), 0).startProcess(e -> { }));
		assertEquals(60000, zero.getErrorCode());
	}
}
