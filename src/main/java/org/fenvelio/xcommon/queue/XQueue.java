/*
 * A fixed-capacity blocking FIFO from ArrayBlockingQueue, plus isFull, which is true when no
 * capacity remains.
 */
package org.fenvelio.xcommon.queue;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded FIFO queue, safe across threads.
 */
public class XQueue<T> extends ArrayBlockingQueue<T> {
	private static final long serialVersionUID = 1L;

	public XQueue(int capacity) {
		super(capacity);
	}

	public boolean isFull() {
		return this.remainingCapacity() == 0;
	}
}
