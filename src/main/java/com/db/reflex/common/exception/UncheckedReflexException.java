/*
 * Unchecked exception with a message; BlockingQueue.dequeue throws it when interrupted.
 */
package com.db.reflex.common.exception;

public class UncheckedReflexException extends RuntimeException {

	public UncheckedReflexException(String message) {
		super(message);
	}
}
