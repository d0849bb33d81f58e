/*
 * Turns connection requests into calls on the TCPConnectionHandler and resets the shared model
 * tables when the link goes down. CONNECT returns the handler's reply, while DISCONNECT and STOP
 * return null. A DISCONNECTED notification stops all equipments, unloads all classes and stops
 * every active process execution.
 */
package com.pridavex.orbitrack.api.orbiedge.manager;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification.ConnectNotifCode;
import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;

public class ConnectionManager {

  public static Message process(Manager manager, ConnectRequest request) {
    TCPConnectionHandler connectionHandler = manager.getConnectionHandler();

    Message message = null;

    // A request without a code gets MISSING_CODE without touching the handler.
    if (request.getCode() == null) {
      message = new ConnectNotification();
      ((ConnectNotification) message).setRequestUUID(request.getUUID());
      ((ConnectNotification) message).setCode(ConnectNotifCode.MISSING_CODE);
      return message;
    }

    switch (request.getCode()) {
      case CONNECT:
        message = connectionHandler.connect(request);
        break;

      case DISCONNECT:
        connectionHandler.disconnect(request);
        // Clearing happens only after disconnect, and empties the equipment, class, process and
        // ILIS tables together.
        if (request.isDeleteModelState()) {
          manager.getEquipmentTable().clear();
          manager.getClassTable().clear();
          manager.getProcessTable().clear();
          manager.getIlisTable().clear();
        }
        break;
        
      case STOP:
        // The request is rewritten to DISCONNECT so the handler receives an ordinary disconnect
        // before the manager exits.
        request.setCode(ConnectRequest.ConnectRequestCode.DISCONNECT);
        connectionHandler.disconnect(request);
        manager.exit();
        break;

      default:
        break;
    }

    return message;
  }

  /**
   * Returns the notification unchanged for every code, after updating the tables for DISCONNECTED.
   */
  public static Message process(Manager manager,
      ConnectNotification connectionNotification) {
    Message message = connectionNotification;

    switch (connectionNotification.getCode()) {
      // Passing equipment id 0 to stopAllScriptExecution stops executions on every equipment.
      case DISCONNECTED:
        // Set all equipments to stop and all classes as not loaded.
        manager.getEquipmentTable().setStop();
        manager.getClassTable().setNotLoad();

        // Stop all processes on all equipments.
        EquipmentManager.stopAllScriptExecution(0, manager.getProcessTable());
        break;

      default:
        break;
    }

    return message;
  }
}
