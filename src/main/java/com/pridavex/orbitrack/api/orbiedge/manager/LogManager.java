/*
 * Turns a log request into a reply: a request without a code gets a LogNotification with
 * MISSING_CODE, a START request is forwarded over the manager's connection handler, and any other
 * code returns null.
 */
package com.pridavex.orbitrack.api.orbiedge.manager;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.notification.LogNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.LogNotification.LogNotifCode;
import com.pridavex.orbitrack.api.orbiedge.request.LogRequest;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;

public class LogManager {

	public static Message process(Manager manager, LogRequest request) {
		Message response = null;

		if (request.getCode() == null) {
			response = new LogNotification();
			((LogNotification) response).setCode(LogNotifCode.MISSING_CODE);
		} else {
			switch (request.getCode()) {
			case START:
				response = start(request, manager.getConnectionHandler());
				break;
			default:
				break;
			}
		}
		
		return response;
	}

	private static Message start(LogRequest request, TCPConnectionHandler socket) {
		LogNotification notification = new LogNotification();
		notification.setRequestUUID(request.getUUID());
		
		String hostname 	= request.getHostname();
		String openNMSName	= request.getEdgeName();
		
		// Both hostname and edge name must be non-empty; if either is empty nothing is sent and
		// the reply is NOT_STARTED.
		if (hostname.equals("") || openNMSName.equals("")) {
			notification.setCode(LogNotifCode.NOT_STARTED);
		} else {
			boolean sent = socket.send(request);
			
			// STARTING only means the socket accepted the request; SESSION_NOT_STARTED reports
			// that send returned false.
			if (sent)	notification.setCode(LogNotifCode.STARTING);
			else		notification.setCode(LogNotifCode.SESSION_NOT_STARTED);
		}
		
		return notification;
	}

}
