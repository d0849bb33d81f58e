package com.pridavex.orbitrack.api.thread;

import com.pridavex.orbitrack.api.utils.GenericException;
import com.pridavex.orbitrack.api.utils.GenericException.ErrorNumber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the running API threads: systemInit registers and starts them, sendMessage puts a
 * Message in the queue of the thread registered under its recipient code, systemTerminate ends
 * them.
 */
public class ThreadManager {

	private static Logger logger = LoggerFactory.getLogger(ThreadManager.class);

	private static final ThreadManager instance = new ThreadManager();

	private final Map<ThreadCode, AbstractThread> _threads = new ConcurrentHashMap<ThreadCode, AbstractThread>();

	private ThreadManager() {
		super();
	}

	public static ThreadManager getInstance() {
		return instance;
	}

	/**
	 * Registers each thread under its code and starts it.
	 */
	public synchronized void systemInit(List<AbstractThread> threads) {
		for (AbstractThread thread : threads) {
			_threads.put(thread.getThreadCode(), thread);
		}
		for (AbstractThread thread : threads) {
			logger.debug("-THREAD- operation: START, name: {}, id: {}", thread.getName(), thread.getThreadCode());
			thread.start();
		}
	}

	/**
	 * Ends every registered thread (their loops see isKeepAlive() false, blocked waits are
	 * interrupted), then forgets them.
	 */
	public synchronized void systemTerminate() {
		for (AbstractThread thread : _threads.values()) {
			thread.exit();
		}
		for (AbstractThread thread : _threads.values()) {
			logger.debug("-THREAD- operation: STOP, name: {}, id: {}", thread.getName(), thread.getThreadCode());
			thread.interrupt();
		}
		_threads.clear();
	}

	/**
	 * Puts the message in the queue of its recipient.
	 *
	 * @throws GenericException when no thread is registered under the recipient code
	 */
	public void sendMessage(Message message) throws GenericException {
		ThreadCode recipient = message.getRecipient();
		AbstractThread thread = recipient == null ? null : _threads.get(recipient);
		if (thread == null) {
			throw new GenericException(ErrorNumber.UNKNOWN_RECIPIENT, "No thread for recipient " + recipient);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(message.log());
		}
		thread.getQueue().offer(message);
	}
}
