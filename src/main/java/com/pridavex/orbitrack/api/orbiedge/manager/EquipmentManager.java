/*
 * Keeps the shared EquipmentTable and ProcessTable in step with the edge's equipments. Requests
 * through the first process method either create or delete an entry, or send a start or stop to
 * the edge. A start or stop moves the equipment to an in-progress state and remembers the
 * request's UUID. Notifications through the second process method finish those transitions and
 * copy the remembered UUID onto the notification, so the eventual reply matches the original
 * request. Stopping, deleting or an error on an equipment also stops the active process executions
 * on it through stopAllScriptExecution.
 */
package com.pridavex.orbitrack.api.orbiedge.manager;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.Equipment;
import com.pridavex.orbitrack.api.orbiedge.business.Equipment.EquipmentState;
import com.pridavex.orbitrack.api.orbiedge.business.Process;
import com.pridavex.orbitrack.api.orbiedge.business.process.ProcessExecution;
import com.pridavex.orbitrack.api.orbiedge.business.process.ProcessExecution.ProcessState;
import com.pridavex.orbitrack.api.orbiedge.data.EquipmentTable;
import com.pridavex.orbitrack.api.orbiedge.data.ProcessTable;
import com.pridavex.orbitrack.api.orbiedge.notification.EquipmentNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.EquipmentNotification.EquipmentNotifCode;
import com.pridavex.orbitrack.api.orbiedge.request.EquipmentRequest;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

public class EquipmentManager {

  /**
   * Dispatches on the request code; unhandled codes return null.
   */
  public static Message process(Manager manager, EquipmentRequest eqtRequest) {
    EquipmentTable equipmentTable = manager.getEquipmentTable();
    ProcessTable processTable = manager.getProcessTable();
    TCPConnectionHandler connectionHandler = manager.getConnectionHandler();

    Message message = null;

    // A request without a code gets MISSING_CODE and changes nothing.
    if (eqtRequest.getCode() == null) {
      message = new EquipmentNotification(eqtRequest.getEquipmentId());
      ((EquipmentNotification) message).setRequestUUID(eqtRequest.getUUID());
      ((EquipmentNotification) message)
          .setCode(EquipmentNotifCode.MISSING_CODE);
      return message;
    }

    switch (eqtRequest.getCode()) {
      case CREATE_EQT:
        message = create(eqtRequest, equipmentTable);
        break;

      case DELETE_EQT:
        message = delete(eqtRequest, equipmentTable, processTable,
            connectionHandler);
        break;

      case START_EQT:
        message = start(eqtRequest, equipmentTable, connectionHandler);
        break;

      case STOP_EQT:
        message = stop(eqtRequest, equipmentTable, processTable,
            connectionHandler);
        break;

      default:
        break;
    }

    return message;
  }

  /**
   * Both error codes share one handler; unhandled codes return null.
   */
  public static Message process(Manager manager,
      EquipmentNotification eqtNotification) {
    EquipmentTable equipmentTable = manager.getEquipmentTable();
    ProcessTable processTable = manager.getProcessTable();
    Message message = null;

    switch (eqtNotification.getCode()) {
      case STARTED:
        message = started(eqtNotification, equipmentTable);
        break;

      case ERROR_COM_PORT:
      case ERROR_RADIO_TIMEOUT:
        message = error(eqtNotification, equipmentTable, processTable);
        break;

      case STOPPED:
        message = stopped(eqtNotification, equipmentTable);
        break;

      default:
        break;
    }

    return message;
  }

  /**
   * Validates the type code, the name and the first COM port through Equipment's checks, then
   * stores the equipment as STOPPED. The second port and the data rate are stored without any
   * check. A non-null result from put is reported as ALREADY_CREATED.
   */
  public static Message create(EquipmentRequest eqtRequest,
      EquipmentTable equipmentTable) {
    int equipmentId = eqtRequest.getEquipmentId();
    int ismDataRateBps = eqtRequest.getIsmDataRateBps();
    int sensorType = eqtRequest.getEquipmentType();
    String sensorName = eqtRequest.getEquipmentName();
    String sensorComPort = eqtRequest.getIsmComPort();
    String sensorComPort2 = eqtRequest.getIsmComPort2();

    EquipmentNotification eqtNotif = new EquipmentNotification(equipmentId);
    eqtNotif.setRequestUUID(eqtRequest.getUUID());

    if (!(Equipment.checkType(sensorType)
        && Equipment.checkType(sensorName)
        && Equipment.checkComPort(sensorComPort))) {
      eqtNotif.setCode(EquipmentNotifCode.NOT_CREATED);
      return eqtNotif;
    }

    Equipment equipment = new Equipment(equipmentId);
    equipment.setType(sensorType);
    equipment.setName(sensorName);
    equipment.setComPort(sensorComPort);
    equipment.setComPort2(sensorComPort2);
    equipment.setComPortDataRateBps(ismDataRateBps);
    equipment.setState(EquipmentState.STOPPED);

    Object ret = equipmentTable.put(equipmentId, equipment);

    if (ret == null)
      eqtNotif.setCode(EquipmentNotifCode.CREATED);
    else
      eqtNotif.setCode(EquipmentNotifCode.ALREADY_CREATED);

    return eqtNotif;
  }

  /**
   * A STARTED or START_IN_PROGRESS equipment gets a STOP_EQT sent to the edge first; a STOPPED or
   * STOP_IN_PROGRESS one gets nothing sent. Either way the equipment is removed and its executions
   * are stopped. DELETED is returned without checking whether the send got through.
   */
  private static Message delete(EquipmentRequest eqtRequest,
      EquipmentTable equipmentTable, ProcessTable processTable,
      TCPConnectionHandler connectionHandler) {
    int equipmentId = eqtRequest.getEquipmentId();
    Equipment equipment = equipmentTable.get(equipmentId);

    EquipmentNotification eqtNotification = new EquipmentNotification(
        equipmentId);
    eqtNotification.setRequestUUID(eqtRequest.getUUID());

    if (equipment != null) {
      switch (equipment.getState()) {
        case STARTED:
        case START_IN_PROGRESS:
          sendDeleteMessage(connectionHandler, equipmentId);
          break;
      }

      equipmentTable.remove(equipment.getId());
      stopAllScriptExecution(equipmentId, processTable);

      eqtNotification.setCode(EquipmentNotifCode.DELETED);
    } else {
      eqtNotification.setCode(EquipmentNotifCode.NOT_CREATED);
    }

    return eqtNotification;
  }

  /**
   * Only a STOPPED equipment causes a send. On success the reply is null, and the answer comes
   * later from started, which copies the UUID remembered here onto the STARTED notification. Other
   * states answer at once with a code saying where the equipment already stands. An unknown id
   * answers NOT_CREATED.
   */
  private static Message start(EquipmentRequest eqtRequest,
      EquipmentTable equipmentTable,
      TCPConnectionHandler connectionHandler) {
    int equipmentId = eqtRequest.getEquipmentId();
    Equipment equipment = equipmentTable.get(equipmentId);
    EquipmentNotification eqtNotification = new EquipmentNotification(
        equipmentId);
    eqtNotification.setRequestUUID(eqtRequest.getUUID());

    if (equipment != null) {
      switch (equipment.getState()) {
        case STOPPED:
          // The request is refilled from the stored equipment, so the edge gets the settings saved
          // at creation whatever the request carried.
          eqtRequest.setEquipmentType(equipment.getType());
          eqtRequest.setIsmComPort(equipment.getComPort());
          eqtRequest.setIsmComPort2(equipment.getComPort2());
          eqtRequest.setIsmDataRateBps(equipment.getComPortDataRateBps());

          // If the send fails, the equipment stays STOPPED and SESSION_NOT_STARTED is returned.
          if (connectionHandler.send(eqtRequest)) {
            equipment.setRequestUUID(eqtRequest.getUUID());
            equipment.startInProgress();
            eqtNotification = null;
          } else {
            eqtNotification.setCode(EquipmentNotifCode.SESSION_NOT_STARTED);
          }
          break;

        case START_IN_PROGRESS:
          eqtNotification.setCode(EquipmentNotifCode.STARTED_REQUESTED);
          break;

        case STARTED:
          eqtNotification.setCode(EquipmentNotifCode.ALREADY_STARTED);
          break;

        case STOP_IN_PROGRESS:
          eqtNotification.setCode(EquipmentNotifCode.STOPPED_REQUESTED);
          break;
      }
    } else {
      eqtNotification.setCode(EquipmentNotifCode.NOT_CREATED);
    }

    return eqtNotification;
  }

  /**
   * A STARTED or START_IN_PROGRESS equipment is marked stopping and its executions are stopped
   * before the request is sent. The send result is ignored, so the local state changes even if
   * nothing reaches the edge. The null reply waits for stopped, which returns the remembered UUID.
   */
  private static Message stop(EquipmentRequest eqtRequest,
      EquipmentTable equipmentTable, ProcessTable processTable,
      TCPConnectionHandler connectionHandler) {
    int equipmentId = eqtRequest.getEquipmentId();
    Equipment equipment = equipmentTable.get(equipmentId);
    EquipmentNotification eqtNotification = new EquipmentNotification(
        equipmentId);
    eqtNotification.setRequestUUID(eqtRequest.getUUID());

    if (equipment != null) {
      switch (equipment.getState()) {
        case START_IN_PROGRESS:
        case STARTED:
          equipment.setRequestUUID(eqtRequest.getUUID());
          equipment.stopInProgress();
          stopAllScriptExecution(equipmentId, processTable);
          connectionHandler.send(eqtRequest);
          eqtNotification = null;
          break;

        case STOP_IN_PROGRESS:
          eqtNotification.setCode(EquipmentNotifCode.STOPPED_REQUESTED);
          break;

        case STOPPED:
          eqtNotification.setCode(EquipmentNotifCode.STOPPED);
          break;
      }
    } else {
      eqtNotification.setCode(EquipmentNotifCode.NOT_CREATED);
    }

    return eqtNotification;
  }

  /**
   * Marks the equipment started, moves its remembered request UUID onto the notification, and
   * clears it so a later request starts fresh. An unknown id returns null, which drops the
   * notification.
   */
  public static Message started(EquipmentNotification eqtNotif,
      EquipmentTable equipmentTable) {
    int equipmentId = eqtNotif.getEqtId();
    Equipment equipment = equipmentTable.get(equipmentId);

    if (equipment != null) {
      equipment.start();
      eqtNotif.setRequestUUID(equipment.getRequestUUID());
      equipment.setRequestUUID(null);
    } else {
      eqtNotif = null;
    }

    return eqtNotif;
  }

  /**
   * Mirror of started for the stop transition.
   */
  public static Message stopped(EquipmentNotification eqtNotif,
      EquipmentTable equipmentTable) {
    int equipmentId = eqtNotif.getEqtId();
    Equipment equipment = equipmentTable.get(equipmentId);

    if (equipment != null) {
      equipment.stop();
      eqtNotif.setRequestUUID(equipment.getRequestUUID());
      equipment.setRequestUUID(null);
    } else {
      eqtNotif = null;
    }

    return eqtNotif;
  }

  /**
   * During START_IN_PROGRESS or STOP_IN_PROGRESS, the pending request's UUID is handed to the
   * notification, so that request gets the error as its reply. In any other state no request is
   * pending, and the equipment is removed from the table instead. In both cases the equipment
   * object is stopped, and so are its process executions.
   */
  public static Message error(EquipmentNotification eqtNotif,
      EquipmentTable equipmentTable, ProcessTable processTable) {
    int equipmentId = eqtNotif.getEqtId();
    Equipment equipment = equipmentTable.get(equipmentId);

    if (equipment != null) {
      switch (equipment.getState()) {
        case START_IN_PROGRESS:
        case STOP_IN_PROGRESS:
          eqtNotif.setRequestUUID(equipment.getRequestUUID());
          equipment.setRequestUUID(null);
          break;

        default:
          // Delete equipment.
          equipmentTable.remove(equipmentId);
          break;
      }
      equipment.stop();
      stopAllScriptExecution(equipmentId, processTable);
    } else {
      eqtNotif = null;
    }

    return eqtNotif;
  }

  /**
   * Walks every execution of every process and stops those that are STARTED, STARTING or STOPPING
   * on the given equipment. Example: with id 5, a STARTING execution on equipment 5 gets start and
   * stop timestamps of now and becomes STOPPED, while one on equipment 6 is untouched.
   */
  public static void stopAllScriptExecution(int equipmentId,
      ProcessTable processTable) {
    Process process;
    Enumeration<ProcessExecution> executions;
    ProcessExecution execution;

    for (Iterator<Process> it = processTable.iterator(); it.hasNext();) {
      process = it.next();

      executions = process.getExecutions();
      while (executions.hasMoreElements()) {
        execution = executions.nextElement();

        switch (execution.getState()) {
          case STARTED:
          case STARTING:
          case STOPPING:
            // An equipment id of 0 stops executions on all equipments.
            if (equipmentId != 0 && equipmentId != execution.getEquipmentId())
              break;

            // A STARTING execution is also given a start time here, so it ends with both
            // timestamps set.
            if (execution.getState() == ProcessState.STARTING)
              execution.setStartTimestamp(new Date());

            execution.setStopTimestamp(new Date());
            execution.setState(ProcessState.STOPPED);
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Builds a bare STOP_EQT request that carries only the equipment id, with no UUID, and ignores
   * whether the send succeeded.
   */
  private static void sendDeleteMessage(
      TCPConnectionHandler connectionHandler, int equipmentId) {
    EquipmentRequest eqtRequest = new EquipmentRequest();
    eqtRequest.setEquipmentId(equipmentId);
    eqtRequest.setCode(EquipmentRequest.EquipmentRequestCode.STOP_EQT);
    connectionHandler.send(eqtRequest);
  }
}
