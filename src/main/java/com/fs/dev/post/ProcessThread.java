package com.fs.dev.post;

import java.util.Collection;

/**
 * SBAProcess's default worker: it waits for items on its own list and fires each to its listeners
 * until the PostDataAdapter("@STOP") item comes.
 */
public class ProcessThread extends PostThread {

	private static final PostDataInterface STOP = new PostDataAdapter("@STOP");

	public ProcessThread(JMultiPost poster, PostTemplate processor, int index, Collection<PostDataInterface> postdatas) {
		super(poster, processor, index, postdatas);
		setName("ProcessThread-" + index);
	}

	@Override
	public void run() {
		setFinished(false);
		try {
			for (PostDataInterface data = datalist.take(); !STOP.equals(data); data = datalist.take()) {
				firedPost(data);
			}
		} catch (Exception ex) {
			fail(ex);
		} finally {
			setFinished(true);
		}
	}
}
