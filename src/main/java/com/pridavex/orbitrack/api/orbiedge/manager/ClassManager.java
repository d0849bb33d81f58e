/*
 * Applies class requests and class notifications to the shared ClassTable and answers each with a
 * ClassNotification. Requests go through the first process method: CREATE parses and stores a
 * class as NOT_LOADED, LOAD sends it to the edge and marks it LOADING, and DELETE removes it. The
 * edge's reply comes back through the second process method. Its LOADED and NOT_LOADED
 * notifications set the stored state, which a later LOAD checks before sending again.
 */
package com.pridavex.orbitrack.api.orbiedge.manager;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack.ClassState;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.XMLParserClass;
import com.pridavex.orbitrack.api.orbiedge.data.ClassTable;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification.ClassNotifCode;
import com.pridavex.orbitrack.api.orbiedge.request.ClassRequest;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;

public class ClassManager {

  /**
   * Returns null for any code without a case here, so callers must accept a missing reply.
   */
  public static Message process(Manager manager, ClassRequest request) {
    ClassTable classTable = manager.getClassTable();
    TCPConnectionHandler connectionHandler = manager.getConnectionHandler();

    Message message = null;

    // A request without a code gets MISSING_CODE and never reaches the table.
    if (request.getCode() == null) {
      message = new ClassNotification();
      ((ClassNotification) message).setRequestUUID(request.getUUID());
      ((ClassNotification) message).setCode(ClassNotifCode.MISSING_CODE);
      return message;
    }

    switch (request.getCode()) {
      case CREATE:
        message = create(request, classTable);
        break;

      case LOAD:
        message = load(request, classTable, connectionHandler);
        break;

      case DELETE:
        message = delete(request, classTable);
        break;

      default:
        break;
    }

    return message;
  }

  /**
   * Only LOADED and NOT_LOADED are handled; any other code returns null.
   */
  public static Message process(Manager manager,
      ClassNotification classNotification) {
    ClassTable classTable = manager.getClassTable();
    Message message = null;

    switch (classNotification.getCode()) {
      case LOADED:
        message = loaded(classNotification, classTable);
        break;

      case NOT_LOADED:
        message = notLoaded(classNotification, classTable);
        break;

      default:
        break;
    }

    return message;
  }

  /**
   * The reply starts as NOT_CREATED and becomes CREATED only when parsing succeeds and put returns
   * null. The class is stored under the id parsed from the XML, while the reply carries the
   * request's class id, so the two can differ.
   */
  public static Message create(ClassRequest request, ClassTable classTable) {
    int classId = request.getClassId();
    String xml = request.getDescription();
    ClassOrbitrack orbitrackClass;
    ClassNotification classNotif = new ClassNotification();
    classNotif.setRequestUUID(request.getUUID());
    classNotif.setClassId(classId);
    classNotif.setCode(ClassNotifCode.NOT_CREATED);

    // An empty description skips parsing and leaves the reply NOT_CREATED.
    if (!xml.equals("")) {
      orbitrackClass = XMLParserClass.parseClass(xml);

      if (orbitrackClass != null) {
        orbitrackClass.setDescriptionXML(xml);
        orbitrackClass.setState(ClassState.NOT_LOADED);
        Object ret = classTable.put(orbitrackClass.getId(), orbitrackClass);

        // A non-null result from put leaves the reply at NOT_CREATED.
        if (ret == null)
          classNotif.setCode(ClassNotifCode.CREATED);
      }
    }

    return classNotif;
  }

  /**
   * An unknown class id answers NOT_CREATED. The stored XML is copied onto the request so the edge
   * receives the full description. A LOADED class answers LOADED with nothing sent. Any other
   * state, LOADING included, sends again, and a successful send marks the class LOADING until a
   * LOADED or NOT_LOADED notification arrives. A failed send leaves the state unchanged.
   */
  public static Message load(ClassRequest request, ClassTable classTable,
      TCPConnectionHandler connectionHandler) {
    int classId = request.getClassId();
    ClassOrbitrack classOrbitrack = classTable.get(classId);
    ClassNotification classNotif = new ClassNotification();

    classNotif.setRequestUUID(request.getUUID());
    classNotif.setClassId(classId);
    classNotif.setCode(ClassNotifCode.NOT_CREATED);

    if (classOrbitrack != null) {
      request.setDescription(classOrbitrack.getDescriptionXML());

      if (classOrbitrack.getState() == ClassState.LOADED) {
        classNotif.setCode(ClassNotifCode.LOADED);
      } else {
        if (connectionHandler.send(request)) {
          classOrbitrack.setState(ClassState.LOADING);
          classNotif.setCode(ClassNotifCode.LOADING);
        } else
          classNotif.setCode(ClassNotifCode.SESSION_NOT_STARTED);
      }
    }

    return classNotif;
  }

  /**
   * Removes the class locally only; nothing is sent to the edge, whatever the class state.
   */
  public static Message delete(ClassRequest request, ClassTable classTable) {
    int classId = request.getClassId();
    ClassNotification classNotif = new ClassNotification();
    classNotif.setClassId(classId);
    classNotif.setRequestUUID(request.getUUID());

    ClassOrbitrack orbitrack = classTable.get(classId);

    if (orbitrack != null) {
      classTable.remove(classId);
      classNotif.setCode(ClassNotifCode.DELETED);
    } else
      classNotif.setCode(ClassNotifCode.NOT_CREATED);

    return classNotif;
  }

  /**
   * Returns the incoming notification after updating the class. It returns null when the class is
   * no longer in the table, for example after a DELETE, so the reply is dropped.
   */
  public static Message loaded(ClassNotification classNotif,
      ClassTable classTable) {
    int classId = classNotif.getClassId();
    ClassOrbitrack orbitrack = classTable.get(classId);

    if (orbitrack != null)
      orbitrack.setState(ClassState.LOADED);
    else
      classNotif = null;

    return classNotif;
  }

  /**
   * Same pattern as loaded, but resets the class to NOT_LOADED so that the next LOAD sends it
   * again.
   */
  public static Message notLoaded(ClassNotification classNotif,
      ClassTable classTable) {
    int classId = classNotif.getClassId();
    ClassOrbitrack orbitrack = classTable.get(classId);

    if (orbitrack != null)
      orbitrack.setState(ClassState.NOT_LOADED);
    else
      classNotif = null;

    return classNotif;
  }

}
