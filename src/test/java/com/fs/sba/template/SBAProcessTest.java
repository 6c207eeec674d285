package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostException;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class SBAProcessTest {

	@Test
	void workersPostEachItemOnceAndOneKeyAlwaysToOneWorker() throws Exception {
		SBAProcess process = new SBAProcess(new JPoster(), 3);
		process.setWorkerName("W");
		Map<String, String> seen = new ConcurrentHashMap<String, String>();
		process.setPostListener(e -> seen.merge(e.getDataInterface().toString(), ((Thread) e.getSource()).getName(), (a, b) -> a + "," + b));
		process.startProcess();
		for (int i = 0; i < 20; i++) {
			process.post(new PostDataAdapter("p" + i));
		}
		process.post(new PostDataAdapter("p7"));
		process.stopProcess();

		assertEquals(20, seen.size());
		String p7 = seen.remove("p7");
		assertTrue(p7.matches("(W-\\d),\\1"), p7);
		assertTrue(seen.values().stream().allMatch(w -> w.matches("W-[0-2]")), seen.toString());
		assertTrue(new HashSet<String>(seen.values()).size() >= 2, seen.toString());
	}

	@Test
	void postBeforeStartAndZeroThreadsFailWithTheirCodes() {
		PostException notStarted = assertThrows(PostException.class, () -> new SBAProcess(new JPoster()).post(new PostDataAdapter("x")));
		assertEquals(60001, notStarted.getErrorCode());
		PostException zero = assertThrows(PostException.class, () -> new SBAProcess(new JPoster(), 0).startProcess(e -> { }));
		assertEquals(60000, zero.getErrorCode());
	}
}
