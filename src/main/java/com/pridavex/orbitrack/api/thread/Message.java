package com.pridavex.orbitrack.api.thread;

import com.pridavex.orbitrack.api.orbiedge.Manager;

/**
 * Base of everything that travels between the API threads: a sender, a recipient, a log line and
 * the processing the Manager thread applies to it.
 */
public abstract class Message {

	private ThreadCode _sender;

	private ThreadCode _recipient;

	public Message() {
		super();
	}

	public ThreadCode getSender() {
		return _sender;
	}

	public void setSender(ThreadCode sender) {
		_sender = sender;
	}

	public ThreadCode getRecipient() {
		return _recipient;
	}

	public void setRecipient(ThreadCode recipient) {
		_recipient = recipient;
	}

	/**
	 * @return the trace line of the message
	 */
	public abstract String log();

	/**
	 * Processing of the message by the Manager thread.
	 *
	 * @return the message to forward to the user thread, or null
	 */
	public abstract Message processMe(Manager manager);
}
