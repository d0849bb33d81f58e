package com.pridavex.orbitrack.api.orbiedge.socket;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic task of an open session: it only raises the keep-alive flag of the handler; the
 * reading thread sends the session_keepalive request on its next readOrbiedgeMessage.
 */
public class TimerTaskKeepAlive extends TimerTask {

	private static Logger logger = LoggerFactory.getLogger(TimerTaskKeepAlive.class);

	private final TCPConnectionHandler _handler;

	public TimerTaskKeepAlive(TCPConnectionHandler handler) {
		super();
		_handler = handler;
	}

	@Override
	public void run() {
		logger.debug("-SOCKET- operation: RUN_TIMER_TASK, type: KEEP_ALIVE");
		_handler.setKeepAlive(true);
	}
}
