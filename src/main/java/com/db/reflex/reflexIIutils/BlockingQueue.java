package com.db.reflex.reflexIIutils;

import com.db.reflex.common.exception.UncheckedReflexException;

import java.util.LinkedList;

/**
 * First in first out queue whose dequeue waits until an item is there.
 */
public class BlockingQueue {

	private final LinkedList items = new LinkedList();

	public synchronized void enqueue(Object item) {
		items.addLast(item);
		notifyAll();
	}

	public synchronized Object dequeue() {
		while (items.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new UncheckedReflexException("Interrupted while waiting on the queue");
			}
		}
		return items.removeFirst();
	}
}
