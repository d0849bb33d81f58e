/*
 * Runs a polling loop on its own thread for as long as isKeepAlive holds. Each pass waits up to 20
 * ms for a MessageRequest on the thread queue and lets it process itself against this Manager. It
 * then reads one message from the TCP connection handler and processes that the same way. Any
 * non-null result is marked as sent from THREAD_ID_OC to Params.USER_THREAD_ID and handed to
 * ThreadManager. The connection handler and the tables are the shared state that processMe
 * implementations reach through the getters.
 */
package com.pridavex.orbitrack.api.orbiedge;

import com.pridavex.orbitrack.api.orbiedge.data.ClassTable;
import com.pridavex.orbitrack.api.orbiedge.data.EquipmentTable;
import com.pridavex.orbitrack.api.orbiedge.data.IlisTable;
import com.pridavex.orbitrack.api.orbiedge.data.ProcessTable;
import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.AbstractThread;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.thread.ThreadCode;
import com.pridavex.orbitrack.api.thread.ThreadManager;
import com.pridavex.orbitrack.api.utils.GenericException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Manager
extends AbstractThread {
	
	private static Logger getLogger() {
		return logger;
	}

	private static Logger logger = LoggerFactory.getLogger(Manager.class);
	
	/**
	 * The connection handler and the four tables are created once per Manager and live as long as
	 * it does.
	 */
	private TCPConnectionHandler _connectionHandler = new TCPConnectionHandler();
	
	private EquipmentTable _equipmentTable = new EquipmentTable();
	
	private ClassTable _classTable = new ClassTable();
	
	private ProcessTable _processTable =  new ProcessTable();
	
	private IlisTable _ilisTable = new IlisTable();

	public Manager(String threadName, ThreadCode threadId) {
		super(threadName, threadId);
	}

	public TCPConnectionHandler getConnectionHandler() {
		return _connectionHandler;
	}

	public EquipmentTable getEquipmentTable() {
		return _equipmentTable;
	}

	public ClassTable getClassTable() {
		return _classTable;
	}
	
	public ProcessTable getProcessTable() {
		return _processTable;
	}
	
	public IlisTable getIlisTable() {
		return _ilisTable;
	}

	@Override
	public void run() {
		while(this.isKeepAlive()) {
			Message result = null;
			MessageRequest request = null;
			Message oeMsg = null;
			long timeout = 20;
			try {
				
				// User Request
				request = (MessageRequest) poll(timeout, TimeUnit.MILLISECONDS);
				// poll returns null when the 20 ms wait ends with no request, and then nothing is
				// processed or sent for this half of the pass.
				if(request != null) {
					result = request.processMe(this);
				}
				if(result != null) {
					result.setSender(ThreadCode.THREAD_ID_OC);
					result.setRecipient(Params.USER_THREAD_ID);
					ThreadManager.getInstance().sendMessage(result);
				}
				
				// Orbiedge data
				oeMsg = _connectionHandler.readOrbiedgeMessage();
				// Without this reset, a result from the user request would be sent a second time
				// when no orbiedge message arrives.
				result = null;
				if(oeMsg != null) {
					result = oeMsg.processMe(this);
				}
				if(result != null) {
					result.setSender(ThreadCode.THREAD_ID_OC);
					result.setRecipient(Params.USER_THREAD_ID);
					ThreadManager.getInstance().sendMessage(result);
				}
				
			} catch (GenericException e) {
				// Once keep-alive is off, an exception is taken as part of shutdown and the loop
				// just ends, with no log and no exit.
				if (isKeepAlive()) {
					getLogger().error(e.toString());
					// Ends the whole process, using the exception's error code as the exit status.
					System.exit(e.getErrorNumber().getCode());
				}
				break;
			}
		}
	}
}
