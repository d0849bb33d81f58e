/*
 * Holds the element names, attribute names and name-attribute values of the XML exchanged with the
 * edge, as static strings shared by the message builders and parsers.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

public class XmlSyntax {
  /**
   * Not final, unlike most constants here. STRING_FOR_INSERTION_XML is computed from it once, when
   * the class initializes, so reassigning this field later leaves that string unchanged.
   */
  public static String ELEM_FOR_INSERTION_XML = "Forinsertxml";
  /**
   * Wraps the current tag into a self-closing element, giving "<Forinsertxml/>".
   */
  public static String STRING_FOR_INSERTION_XML = "<" + ELEM_FOR_INSERTION_XML
      + "/>";
  /* Possible values for the attribute "name" of the XML element <oereq> */
  public static final String VAL_SESSION_CONNECT_REQUEST = "session_connect";
  public static final String VAL_SESSION_KEEPALIVE_REQUEST = "session_keepalive";
  public static final String VAL_SESSION_CLOSE_REQUEST = "session_close";
  public static final String VAL_EQT_CREATE_REQUEST = "eqt_create";
  public static final String VAL_EQT_DELETE_REQUEST = "eqt_delete";
  public static final String VAL_CLASS_CREATE_REQUEST = "class_create";
  /**
   * Written by XmlProcessMessage.create for START_PROC; the delete value below is written for
   * STOP_PROC.
   */
  public static final String VAL_PROCESS_CREATE_REQUEST = "process_create";
  public static final String VAL_PROCESS_DELETE_REQUEST = "process_delete";
  public static final String VAL_DATABASE_CONNECT_REQUEST = "database_connect";

  /* Possible values for the attribute "name" of the XML element <oenotif> */
  public static final String VAL_EQT_STATE_NOTIF = "eqt_state";
  /**
   * The error text in XmlProcessMessage.parse names this notification.
   */
  public static final String VAL_PROCESS_DONE_NOTIF = "process_done";
  public static final String VAL_ILIS_INFO_NOTIF = "ilis_info";

  /* XML elements */
  public static final String ELT_OE_RESPONSE = "oeresp";
  public static final String ELT_OE_REQUEST = "oereq";
  public static final String ELT_OE_NOTIF = "oenotif";
  public static final String ELT_EQT = "eqt";
  public static final String ELT_ILIS = "ilis";
  /**
   * The process element uses the short tag "sx"; creates carry id and typ on it, deletes carry
   * ref.
   */
  public static final String ELT_PROCESS = "sx";
  public static final String ELT_EDGEEVT = "edgeevt";
  public static final String ELT_TIMESTAMP = "ts";
  public static final String ELT_DYNAMIC_RECORDS = "rec";
  public static final String ELT_SENSOR = "sen";
  public static final String ELT_FIELD = "fie";
  public static final String ELT_CLIENT = "client";
  public static final String ELT_SERVER = "server";
  public static final String ELT_DATABASE = "db";
  public static final String ELT_FIRMWARE = "fw";
  public static final String ELT_BATTERY = "batt";
  public static final String ELT_RSSI = "rssi";
  public static final String ELT_STATUS = "status";
  public static final String ELT_ALARM = "alarm";
  public static final String ELT_MISS = "miss";

  /* XML response code */
  public static final String ATT_OE_RC = "rc";

  /* XML response identifier */
  public static final String ATT_OE_RQID = "rqid";
  /**
   * XmlProcessMessage.create writes the literal "name" rather than this constant, so changing the
   * value here would not change what create writes.
   */
  public static final String ATT_OE_NAME = "name";

  /* XML database's attribute */
  public static final String ATT_VERSION = "wdog";
  /**
   * Shares the value "wdog" with ATT_WDOG, so both constants address the same attribute.
   */
  public static final String ATT_DB_HOSTNAME = "hostname";
  public static final String ATT_DB_EDGENAME = "edgename";

  /* XML server's attributes */
  public static final String ATT_WDOG = "wdog";
  public static final String ATT_OE_SSID = "ssid";
  public static final String ATT_CAPA1 = "capabilities1";
  public static final String ATT_CAPA2 = "capabilities2";

  /* XML equipments' attributes */
  public static final String ATT_ID = "id";
  /**
   * Used both for the equipment reference under a process and for the process reference in a
   * delete.
   */
  public static final String ATT_REF = "ref";
  public static final String ATT_EQT_STATE = "state";
  public static final String ATT_EQT_ISM_COM_PORT = "ismport";
  public static final String ATT_EQT_ISM_COM_PORT2 = "ismport2";
  public static final String ATT_EQT_ISM_DATA_RATE_BPS = "ismrate";
  public static final String ATT_TYPE = "typ";
  public static final String ATT_CLASS = "class";
}
