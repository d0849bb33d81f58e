/*
 * Bridges the thread API and the module message bus in both directions. run blocks on this
 * thread's queue and republishes each Message as an api_notification from orbitrack_external to
 * this module, while sendMsgToAPI pushes messages the other way through the ThreadManager.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.api.thread.AbstractThread;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.thread.ThreadCode;
import com.pridavex.orbitrack.api.thread.ThreadManager;
import com.pridavex.orbitrack.api.utils.GenericException;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;

import org.slf4j.LoggerFactory;

class Gateway extends AbstractThread {

	public Gateway(String threadName, ThreadCode threadId) {
		super(threadName, ThreadCode.THREAD_ID_APPLI);
	}

	@Override
	public void run() {

		while (isKeepAlive()) {
			try {
				Message msg = (Message) getQueue().take();
				MessageBus.sendMessage(new APIMessage("api_notification", "orbitrack_external", OrbiEdgeMonitor.getModuleStaticId(), msg));
			} catch (InterruptedException e) {
				// The loop condition is checked again after the catch, so an interrupt during
				// shutdown ends the thread silently, while any other interrupt is only logged and
				// the loop goes on.
				if (isKeepAlive()) { // check if not interrupted from program stop
					LoggerFactory.getLogger("Gateway").warn("Orbiedge API Gateway has been interrupted", e);
				}
			}
		}
	}

	public void sendMsgToAPI(Message msg){
		try {
			ThreadManager.getInstance().sendMessage(msg);
		} catch (GenericException e) {
			LoggerFactory.getLogger("Gateway").error("", e);
		}
	}

}
