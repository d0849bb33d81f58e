/*
 * Turns a parsed Orbiedge notification into the Message handed to the Java thread side, choosing
 * by the header's notification name. Process-done events that carry an edge event, and
 * equipment-state events, are rebuilt as dedicated notification objects. Every other case passes
 * the event's data through cast to Message, so that data must already implement Message.
 */
package com.pridavex.orbitrack.api.orbiedge.socket;

import com.pridavex.orbitrack.api.orbiedge.event.model.EdgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.EquipmentEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.NotificationHeader;
import com.pridavex.orbitrack.api.orbiedge.event.model.OrbiedgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.ProcessEvent;
import com.pridavex.orbitrack.api.orbiedge.notification.EquipmentNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification;
import com.pridavex.orbitrack.api.thread.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageFactory {

	private static Logger logger 	= LoggerFactory.getLogger(MessageFactory.class);
	
	public static Logger getLogger() {
		
		return logger;
	}
	
	/**
	 * Can return null for an equipment state outside the four mapped values; TCPConnectionHandler
	 * passes that null on as no message.
	 */
	public static Message build(OrbiedgeEvent orbiedgeEvent, NotificationHeader notificationHeader) {

		Message message = null;

		switch(notificationHeader.getName()) {

			case PROCESS_DONE : {

				ProcessEvent 	 	processEvent 	= (ProcessEvent)orbiedgeEvent.getData();

				// Without an edge event, the ProcessEvent itself becomes the message, so the cast
				// below needs it to implement Message.
				if(processEvent.getEdgeEvent() != null) {

					// Object to send to java thread
					EdgeEvent 		  	  edgeEvent 	= processEvent.getEdgeEvent();
					// Equipment id, execution id and timestamp come from the edge event, while the
					// ilis id comes from the enclosing ProcessEvent.
					ProcessNotification processNotif 	= new ProcessNotification(edgeEvent.getEquipmentId());
					processNotif.setProcessExecutionId(edgeEvent.getProcessExecutionId());
					processNotif.setTimestamp(edgeEvent.getTimestamp());
					processNotif.setIlisId(processEvent.getIlisId());
					processNotif.setCode(ProcessNotification.ProcessNotifCode.PROCESS_DONE);

					message = processNotif;
				}
				else {

					message = (Message)orbiedgeEvent.getData();
				}

			}
			break;
			
			case EQUIPMENT_STATE : {

				// Object to send to java thread
				EquipmentEvent 		  	   equipmentEvent 	= (EquipmentEvent)orbiedgeEvent.getData();
				EquipmentNotification equipmentNotification	= new EquipmentNotification(equipmentEvent.getId());

				// Maps the raw state: 1 started, 0 stopped, -1 and -2 the two error codes; a state
				// of 2, for example, reaches default and yields a null message.
				switch(equipmentEvent.getState()) {

					case 1:
						equipmentNotification.setCode(EquipmentNotification.EquipmentNotifCode.STARTED);
						break;

					case 0 :
						equipmentNotification.setCode(EquipmentNotification.EquipmentNotifCode.STOPPED);
						break;

					case -1 :
						equipmentNotification.setCode(EquipmentNotification.EquipmentNotifCode.ERROR_COM_PORT);
						break;

					case -2:
						equipmentNotification.setCode(EquipmentNotification.EquipmentNotifCode.ERROR_RADIO_TIMEOUT);
						break;

					default : {
						equipmentNotification = null;
					}
					break;

				}

				message = equipmentNotification;
			}
			break;

			default :
				message = (Message)orbiedgeEvent.getData();
			break;
		}
		
		return message;
	}
	
}
