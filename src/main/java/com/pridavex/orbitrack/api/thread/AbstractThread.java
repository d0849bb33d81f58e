package com.pridavex.orbitrack.api.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A named thread of the API with its own message queue. ThreadManager puts the messages addressed
 * to its code in the queue; run() loops while isKeepAlive() is true.
 */
public abstract class AbstractThread extends Thread {

	private final ThreadCode _threadCode;

	private final BlockingQueue<Message> _queue = new LinkedBlockingQueue<Message>();

	private volatile boolean _keepAlive = true;

	public AbstractThread(String threadName, ThreadCode threadCode) {
		super(threadName);
		_threadCode = threadCode;
	}

	public ThreadCode getThreadCode() {
		return _threadCode;
	}

	public BlockingQueue<Message> getQueue() {
		return _queue;
	}

	public boolean isKeepAlive() {
		return _keepAlive;
	}

	/**
	 * Asks the thread loop to end: isKeepAlive() is false from now on.
	 */
	public void exit() {
		_keepAlive = false;
	}

	/**
	 * Waits at most the given time for a message of the queue.
	 *
	 * @return the message, or null when none came in time or the wait was interrupted
	 */
	public Message poll(long timeout, TimeUnit unit) {
		try {
			return _queue.poll(timeout, unit);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
