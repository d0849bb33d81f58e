/*
 * Drives one client session with the Orbiedge server over a TCPConnection, moving through
 * TCPConnectionState: closed, open requested, open, close requested. connect opens the socket and
 * sends the connect request; the caller then polls readOrbiedgeMessage, which sends a pending
 * keepalive, reads and parses one message and routes responses back to their requests through
 * TCPRequestTable. When the oldest pending request times out, a watchdog delay starts; when it
 * ends, the next poll returns DISCONNECTED and destroys the session. The volatile flags are
 * written by setKeepAlive or by scheduler threads and consumed on the polling thread.
 */
package com.pridavex.orbitrack.api.orbiedge.socket;

import com.pridavex.orbitrack.api.orbiedge.Params;
import com.pridavex.orbitrack.api.orbiedge.event.model.IHeader;
import com.pridavex.orbitrack.api.orbiedge.event.model.NotificationHeader;
import com.pridavex.orbitrack.api.orbiedge.event.model.OrbiedgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification;
import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest;
import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.thread.ThreadCode;
import com.pridavex.orbitrack.api.thread.ThreadManager;
import com.pridavex.orbitrack.api.utils.GenericException;
import com.pridavex.orbitrack.library.configuration.Config;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPConnectionHandler {
	
	/**
	 * Logger.
	 */
	private Logger logger = LoggerFactory.getLogger(TCPConnectionHandler.class);
		
	/**
	 * Watchdog delay in milliseconds (120 s) used when Config.orbiedge_watchdog is 0.
	 */
	private static final int DEFAUL_WATCHDOG = 120 * 1000;
	
	/**
	 * Immutable flags taken from the server's connect response and passed to
	 * XmlMessage.convertEvent for every later message.
	 */
	public static class ServerInfo {
		
		private final boolean isDebug;
		private final boolean isBuildWithTrace;
		private final boolean isRssiNewFormat;

		public ServerInfo(boolean isDebug, boolean isBuildWithTrace, boolean isRssiNewFormat) {
			
			this.isDebug = isDebug;
			this.isBuildWithTrace = isBuildWithTrace;
			this.isRssiNewFormat = isRssiNewFormat;
		}
		
		public boolean isDebug() {
			
			return isDebug;
		}

		public boolean isBuildWithTrace() {
			
			return isBuildWithTrace;
		}

		public boolean isRssiNewFormat() {
			
			return isRssiNewFormat;
		}
	}

	/**
	 * Scheduler shared by the keepalive task and the watchdog; sessionDestroy shuts it down, and
	 * it is recreated on demand.
	 */
	private ScheduledExecutorService timer;
	
	private ScheduledFuture<?> timeoutCounter;
	
	/**
	 * Session id from the server, 0 when no session is open; processMessage accepts only messages
	 * carrying it.
	 */
	private int _ssid = 0;
	
	private ServerInfo serverInfo;
	
	private TCPConnection _connection;

	/**
	 * <p>
	 * État de la connection TCP.
	 */
	private TCPConnectionState _state;
	
	private TCPRequestTable _requestTable;
	
	/**
	 * Identifiant de client aléatoire utilisé lors d'une demande de connexion avec OE.
	 */
	private String _clientID;
	
	/**
	 * Set when a pending request timed out and cleared by the watchdog task; while true,
	 * sendInternal writes nothing yet reports success.
	 */
	private volatile boolean timeout;

	/**
	 * Raised by the watchdog task and consumed by the next readOrbiedgeMessage, which turns it
	 * into a DISCONNECTED notification.
	 */
	private volatile boolean sendDisconnect;
	
	private volatile boolean _keepAlive;
	
	/**
	 * Request id of the latest keepalive, 0 when none; cancelKeepAlive uses it.
	 */
	private int lastKeepAliveId = 0;
	
	public TCPConnectionHandler() {
		
		super();
		// Placeholder endpoint; connect replaces address, port and timeout with the request's
		// values before opening.
		_connection = new TCPConnection("127.0.0.1", 17015);
		_state = TCPConnectionState.SESSION_CLOSE;
		_requestTable = new TCPRequestTable();
		// Gives a non-negative int: random times MIN_VALUE lies in (-2147483648, 0], truncates to
		// [-2147483647, 0], and adding MAX_VALUE gives [0, 2147483647].
		_clientID = String.valueOf((int)(Math.random() * Integer.MIN_VALUE) 
					+ Integer.MAX_VALUE);
	}

	/** 
	 * @param keepAlive
	 */
	public void setKeepAlive(boolean keepAlive) {
		
		_keepAlive = keepAlive;
	}

	/**
	 * Demande d'une connexion au serveur Orbiedge.
	 * 
	 * @param connectRequest		Paramètres de la connexion
	 * @return Message
	 */
	public Message connect(ConnectRequest connectRequest) {
		
		// Carries the request UUID so the caller can match this immediate answer to its request.
		ConnectNotification connectNotification = new ConnectNotification();
		connectNotification.setRequestUUID(connectRequest.getUUID());
		
		// Si la session est fermée (session de l'OC non opérationnelle coté serveur)
		if (_state == TCPConnectionState.SESSION_CLOSE) 
		{
			// Ouverture d'un socket avec une IP&Port disponible (Pause de 5s en cas d'échec)
			_connection.setAddress(connectRequest.getAddress());
			_connection.setPort(connectRequest.getPort());
			// The socket does not exist yet, so this only stores the timeout for
			// TCPConnection.connect to apply.
			_connection.setTimeout(connectRequest.getTimeout());
			
			_connection.connect(this);
			// OPEN_FAILED goes to the user thread once, on the first failure, before the retry
			// loop below.
			if (!_connection.isConnected()) 
			{
				ConnectNotification notification = new ConnectNotification();
				notification.setCode(ConnectNotification.ConnectNotifCode.OPEN_FAILED);
				
				// Only between OC and thread
				notification.setSender(ThreadCode.THREAD_ID_OC);
				notification.setRecipient(Params.USER_THREAD_ID);

				try {
					ThreadManager.getInstance().sendMessage(notification);
				} catch (GenericException e) {
					
					logger.warn("open failed notification sent error", e);
				}
			}
			
			// Blocks until the socket opens, retrying every 5 s with no limit; an interrupt is
			// logged and the loop carries on.
			while(!_connection.isConnected())
			{
				try {
					TimeUnit.SECONDS.sleep(5);
				} catch (InterruptedException e) {
					logger.error("connection pause interrupted");
	            }
				_connection.connect(this);
			}
			
            // Demande de connexion avec le serveur OE via le socket
			_state = TCPConnectionState.SESSION_OPEN_REQUESTED;
			// The server echoes this id in its response, and processResponseEvent checks it before
			// starting the session.
			connectRequest.setClientId(_clientID);
			if (sendInternal(connectRequest, false)) 
			{
				// IN_PROGRESS only means the request was written; CONNECTED arrives later as a
				// response through readOrbiedgeMessage.
				connectNotification.setCode(ConnectNotification.ConnectNotifCode.IN_PROGRESS);
			}
			else 
			{
				// Rolls back to the closed state so a later connect starts over.
				_requestTable.clear();
				_connection.close();
				_state = TCPConnectionState.SESSION_CLOSE;
				connectNotification.setCode(ConnectNotification.ConnectNotifCode.DISCONNECTED);
			}
			
		}
		else if (_state == TCPConnectionState.SESSION_OPEN_REQUESTED || 
				 _state == TCPConnectionState.SESSION_CLOSE_REQUESTED)
		{
			connectNotification.setCode(ConnectNotification.ConnectNotifCode.IN_PROGRESS);
		}
		else
		{
			connectNotification.setCode(ConnectNotification.ConnectNotifCode.CONNECTED);
		}

		return connectNotification;
	}

	/**
	 * @param connectRequest	Paramètres de la connexion à OE.
	 */
	public void disconnect(ConnectRequest connectRequest) {
		
		// The state changes before sending so sendInternal accepts the request and the
		// DISCONNECTED reply is handled as a close; the socket stays open until that reply
		// arrives.
		if (_state == TCPConnectionState.SESSION_OPEN_REQUESTED 
			|| _state == TCPConnectionState.SESSION_OPEN) 
		{
			_state = TCPConnectionState.SESSION_CLOSE_REQUESTED;
			
			sendInternal(connectRequest, false);
		}
	}

	/**
	 * Envoi d'une requête au serveur Orbiedge.
	 * 
	 * @param connectRequest
	 * @return boolean
	 */
	public boolean send(MessageRequest connectRequest) {
		
		// Connect requests must go through connect and disconnect, which drive the state changes.
		if (connectRequest instanceof ConnectRequest)
		{
			throw new IllegalArgumentException("Request \"ConnectRequest\" not supported. " + "Please use \"connect\" or \"disconnect\" methods.");
		}
		
		// Returns false outside an open session or when the write fails; during the watchdog delay
		// it returns true without writing.
		if (_state == TCPConnectionState.SESSION_OPEN) 
		{
			if (sendInternal(connectRequest, false))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean sendInternal(MessageRequest connectRequest, boolean keepAlive) {
		
		// During the watchdog delay, requests are reported as sent without being queued or
		// written.
		if(timeout) {
			
			return true;
		}
		
		// Envoi de la méquete au serveur OE
		if (_state == TCPConnectionState.SESSION_CLOSE_REQUESTED 
			|| _state == TCPConnectionState.SESSION_OPEN_REQUESTED
			|| _state == TCPConnectionState.SESSION_OPEN) 
		{
			
			// Add request to table and schedule its timeout
			int rqid = _requestTable.add(connectRequest);
			// Ids start at 1 after each table clear, so 0 can mark no keepalive.
			if(keepAlive) {
				
				lastKeepAliveId = rqid;
				logger.debug("keepalive sent, id {}", rqid);
			}
			
			String command = XmlMessage.createRequest(connectRequest, _ssid, rqid);
			
			if (command != null) 
			{	
				try 
				{
					_connection.writeMessage(command);
					
				} catch (IOException e) 
				{
					logger.error("", e);
					return false;
				}
				
				return true;
			}
		}
		
		return false;
	}

	/** 
	 * @param ssid
	 */
	private void sessionStart(int ssid) {
		
		// Only a session that was requested can start; the ssid becomes the filter processMessage
		// applies.
		if (_state == TCPConnectionState.SESSION_OPEN_REQUESTED)
		{
			_ssid = ssid;
			
			// Each session gets its own scheduler, or keeps the one read() created while opening,
			// which sessionDestroy shuts down. The keepalive task first runs after 10 s, then 10 s
			// after each run.
			if (timer == null || timer.isShutdown()) {
				timer = Executors.newSingleThreadScheduledExecutor();
			}
			timer.scheduleWithFixedDelay(new TimerTaskKeepAlive(this), 10000, 10000, TimeUnit.MILLISECONDS);
			
			// Set after scheduling, so the session counts as open only once keepalives are
			// running.
			_state = TCPConnectionState.SESSION_OPEN;
		}
	}

	private void sessionDestroy() {
		
		if (_state == TCPConnectionState.SESSION_CLOSE_REQUESTED 
			|| _state == TCPConnectionState.SESSION_OPEN) 
		{
			// The timer may not exist when the session was closed before being opened
			if (timer != null) {
				timer.shutdownNow();
			}
			logger.debug("-SOCKET- operation: CANCEL_TIMER, type: KEEP_ALIVE");
			
			// With no session, processMessage accepts no message until a new connect is requested.
			_ssid = 0;
		}
		
		if (_state == TCPConnectionState.SESSION_CLOSE_REQUESTED 
			|| _state == TCPConnectionState.SESSION_OPEN_REQUESTED
			|| _state == TCPConnectionState.SESSION_OPEN) 
		{
			// clear cancels the pending request time-outs.
			_requestTable.clear();
			// The table is cleared first so no pending request outlives the socket; the state then
			// returns to closed.
			_connection.close();
			_state = TCPConnectionState.SESSION_CLOSE;
		}
	}

	/** 
	 * @return Message
	 */
	private Message read() {
		
		String 	message = null;
	    Message buffer 	= null;
		
	     // In the closed state nothing is read and null is returned.
	     if (_state == TCPConnectionState.SESSION_CLOSE_REQUESTED
	    		 || _state == TCPConnectionState.SESSION_OPEN_REQUESTED
	    		 || _state == TCPConnectionState.SESSION_OPEN) 
	     {
	    	 try {
				
	    		 message = _connection.readMessage();
				
	    	} catch (IOException e) {
				
	    		// A read failure is treated as no message, but the timeout check below still runs.
	    		logger.error("", e);
	    		message = null;
			} 
	    	 
	    	 // Test de la connexion
	    	 if(!timeout) {
	    		 
	    		 // Checks only the oldest pending request, whose flag is set after 9 s without a
	    		 // reply.
	    		 timeout = _requestTable.connectionIsTimeout();
	    		 if(timeout) {
	    			
	    			logger.warn("socket connection timeout, start timer");
	    			
	    			long delay = 0;
	    			if(Config.orbiedge_watchdog == 0) {
	    				
	    				delay = DEFAUL_WATCHDOG;
	    			}
	    			else {
	    				
	    				delay = Config.orbiedge_watchdog;
	    			}
	    			
	    			// With orbiedge_watchdog at 0 the delay is 120000 + 3000 = 123000 ms before
	    			// the disconnect is raised.
	    			delay += 3000;
	    			
					if (timer == null || timer.isShutdown()) {
						timer = Executors.newSingleThreadScheduledExecutor();
					}
					timeoutCounter = timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							
							// Runs on the scheduler thread, which is why both flags are volatile.
							timeout = false;
							sendDisconnect = true;
						}
					}, delay, TimeUnit.MILLISECONDS);
	    			
	    			ConnectNotification notification = new ConnectNotification();
					notification.setCode(ConnectNotification.ConnectNotifCode.TIMEOUT);
					// Any message read in this call is not parsed; the caller gets TIMEOUT
					// instead.
					return notification;
	    		 }
	    	 }
	    	 
	    	// Parsing du message XML et construction d'un objet du id du message
			 if (message != null) 
			 {
				 // serverInfo stays null until a CONNECTED response has been processed.
				 OrbiedgeEvent event = XmlMessage.convertEvent(message, serverInfo);
				 if (event != null) 
				 {
					 buffer = processMessage(event);
				 }
			 }
	     }
	     
	     return buffer;
	}	
	
	/** 
	 * @param res
	 * @return Message
	 */
	private Message processMessage(OrbiedgeEvent res) {
		
		boolean messageAccepted = false;
		Message message = null;
		
		// SOCKET- operation: CHECK_MESSAGE
		if(_state == TCPConnectionState.SESSION_OPEN_REQUESTED
				|| res.getHeader().getSsid() == _ssid) {
			
			messageAccepted = true;
		}
		
		if(!messageAccepted) {
			
			logger.error("-SOCKET WARNING: message ignored (connexion state={}; ssid={})", _state, _ssid);
			
		}
		else {
			
			IHeader header = res.getHeader();

			// Event types other than notifications and responses give no message.
			switch(header.getEventType()) {

			case NOTIFICATION :

				message = MessageFactory.build(res, (NotificationHeader)header);
				break;

			case RESPONSE:

				message = processResponseEvent(header);
				break;

			default:
				break;
			}
		}
		
		return message;
	}
	
	private Message processResponseEvent(IHeader header) {
		
		ResponseHeader 	responseHeader 	= (ResponseHeader)header;
		int rqid 						= responseHeader.getRqid();
		Message message					= null;
		
		// Check if request id is known
		MessageRequest request = _requestTable.remove(rqid);
		if (request == null) 
		{
			// Unknown ids include replies to requests dropped by a table clear.
			logger.error("-SOCKET- error: \"Incorrect request identifier {}\"", rqid);
			return null;
		}
		
		// Get notification for the request
		if (checkResponse(responseHeader)) 
		{
			message = request.buildNotification(responseHeader);
			
			switch (_state) 
			{
				// While opening, only connect notifications pass; any other response is dropped.
				case SESSION_OPEN_REQUESTED:
					if (message instanceof ConnectNotification) 
				    {
						if (((ConnectNotification) message).getCode() == ConnectNotification.ConnectNotifCode.CONNECTED) 
						{
							String clientID = responseHeader.getClientId();
							
							serverInfo = responseHeader.getServerInfo();
							
							// On a mismatch the session is not started, and a DISCONNECTED
							// notification is returned instead.
							if(!_clientID.equals(clientID)) {
								
								logger.error("-SOCKET WARNING: message ignored (connexion state={}; Client ID={})", _state, _clientID);
								((ConnectNotification) message).setCode(ConnectNotification.ConnectNotifCode.DISCONNECTED);
								sessionDestroy();
							}
							else {
								
								// Orbiedge session ID
								int ssid = responseHeader.getSsid();
								sessionStart(ssid);
							}
						}
				    }
					else
					{
						message = null;
					}
					break;
				case SESSION_CLOSE_REQUESTED:
					if (message instanceof ConnectNotification) 
					{
						if (((ConnectNotification) message).getCode() == ConnectNotification.ConnectNotifCode.DISCONNECTED) 
						{
							sessionDestroy();
						}
					}
					else
					{
						message = null;
					}
					break;
				// In an open session, responses are returned as built.
				default:
					break;
					
			}
		}
		
		return message;
	}
		
	/**
	 * Logs a warning when the response carries an error result code.
	 * 
	 * @param responseHeader
	 * @return boolean	always true
	 */
		private boolean checkResponse(final ResponseHeader responseHeader) {
		
		// Codes 10, 20, 21, 22 and 30 are only logged; every path returns true, so the response is
		// processed anyway.
		final int rc = responseHeader.getRc();
		switch (rc) 
		{
		case 10:
			logger.warn("-SOCKET- WARNING: message ignored (Result Code(10): Incorrect session identifier)");
			return true;
			
		case 20:
			logger.warn("-SOCKET- WARNING: message ignored (Result Code(20): Service is not available)");
			return true;
			
		case 21:
			logger.warn("-SOCKET- WARNING: message ignored (Result Code(21): Parameters of service request are incorrect)");
			return true;
			
		case 22:
			logger.warn("-SOCKET- WARNING: message ignored (Result Code(22): Some required parameters of service request are missing)");
			return true;
			
		case 30:
			logger.warn("-SOCKET- WARNING: message ignored (Result Code(30): Service cannot be executed)");
			return true;
		}
		
		return true;
	}

	public Message readOrbiedgeMessage() {
		
		// A pending disconnect comes first and returns without reading; otherwise a pending
		// keepalive is sent before the read.
		if(sendDisconnect) {
			
			ConnectNotification notification = new ConnectNotification();
			notification.setCode(ConnectNotification.ConnectNotifCode.DISCONNECTED);

			// Only between OC and thread
			notification.setSender(ThreadCode.THREAD_ID_OC);
			notification.setRecipient(Params.USER_THREAD_ID);
			
			sendDisconnect = false;
			sessionDestroy();
			return notification;
		}
		else if (_keepAlive) {
			
			// Send keep alive request to Orbiedge
			ConnectRequest connectRequest = new ConnectRequest();
			connectRequest.setCode(ConnectRequest.ConnectRequestCode.KEEP_ALIVE);
			// sendInternal writes it only in the non-closed states, and records its id in
			// lastKeepAliveId.
			sendInternal(connectRequest, true);

			// Reset keep alive flag
			_keepAlive = false;
		}

		return read();
	}
	
	void cancelKeepAlive() {
		
		// Only the keepalive's timeout task is cancelled; its table entry stays until its response
		// removes it or the table is cleared.
		if(lastKeepAliveId > 0)  {
		
			_requestTable.cancelTimeoutTask(lastKeepAliveId);
			lastKeepAliveId = 0;
		}
	}
}
