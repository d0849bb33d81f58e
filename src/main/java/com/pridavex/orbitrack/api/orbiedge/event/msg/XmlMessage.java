/*
 * Base class and entry points for the XML exchanged with the EDGE server: subclasses build one
 * request element through create or turn one notification element into a Message through parse.
 * createRequest wraps a request in an oereq root carrying ssid and rqid, lets the MessageRequest
 * pick the subclass, serializes the document and splices in the request description as raw text.
 * convertEvent parses incoming text and dispatches on the root name: oeresp becomes a header-only
 * event, and oenotif becomes a header plus data from the subclass chosen by its name attribute. A
 * parse or validation failure yields null, and a parser configuration failure ends the process.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.event.model.EdgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IHeader;
import com.pridavex.orbitrack.api.orbiedge.event.model.NotificationHeader;
import com.pridavex.orbitrack.api.orbiedge.event.model.OrbiedgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.utils.Xml;

import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Class has to do a message wrapping and unwrapping.
 *
 */
public abstract class XmlMessage {
  protected static final int VAL_NOT_AVAILABLE=-99;

  // <editor-fold defaultstate="collapsed" desc="Parameters">
  private static Logger logger = LoggerFactory.getLogger(XmlMessage.class);
  // </editor-fold>

  /** Constructor. */
  public XmlMessage() {}

  // <editor-fold defaultstate="collapsed" desc="Public">
  /**
   * Create XML request.
   */
  public static String createRequest(MessageRequest messageRequest, int socketSessionId, int requestId) {
    Document document = null;
    try {
      document = Xml.newDocument();
    } catch (ParserConfigurationException e) {
      logger.error("", e);
      // A parser configuration failure is treated as unrecoverable and terminates the JVM instead
      // of returning.
      System.exit(1);
    }
    // The root node is created detached and handed to the subclass, which sets its name and
    // children. It enters the document only as the element that create returns.
    Element requestNode = createRequestNode(document, socketSessionId, requestId);
    XmlMessage xmlMessage = messageRequest.createXmlMessage(document, requestNode);
    String requestDescription = messageRequest.getRequestDescription();
    // Whatever create returns becomes the document's single root.
    document.appendChild(xmlMessage.create());
    String xmlRequest = Xml.convertXmlToString(document);
    // The substitution works on the serialized text, not in the DOM, so the description is
    // inserted unescaped. Only the first match of XmlSyntax.STRING_FOR_INSERTION_XML is replaced.
    if(requestDescription != null) {
      // replaceFirst treats its first argument as a regex and its second as a replacement pattern,
      // so the description is quoted to have any $ or \ copied literally.
      xmlRequest = xmlRequest.replaceFirst(XmlSyntax.STRING_FOR_INSERTION_XML, Matcher.quoteReplacement(requestDescription));
    }
    if(xmlRequest != null) {
      logger.debug(xmlRequest);
    }
    return xmlRequest;
  }

  /**
   * Convert XML to object.
   *
   * @param xmlMessage
   * @return Reply object
   */
  public static OrbiedgeEvent convertEvent(String xmlMessage, TCPConnectionHandler.ServerInfo server) {
    OrbiedgeEvent orbiedgeEvent = null;
    Document document = null;
    try {
      final long tstart = System.nanoTime();
      document = Xml.parseDocument(xmlMessage);
      // This logs the parse duration in milliseconds: the nanoTime difference divided by
      // 1,000,000.0, e.g. 2,500,000 ns logs 2.5. The builder's text is formatted only when debug
      // is on.
      if (logger.isDebugEnabled())
        logger.debug("-XML- operation: PARSING, builder: {}, duration: {}ms",Xml.getDocumentBuilder().toString(),(System.nanoTime()-tstart)/1000000.);

    } catch (SAXException e) {
      // Malformed XML or a read failure is logged and reported as null, so callers must handle a
      // null event.
      logger.error("", e);
      return null;
    } catch (IOException e) {
      logger.error("", e);
      return null;
    } catch (ParserConfigurationException e) {
      logger.error("", e);
      System.exit(1);
    }

    try {
      Element element = document.getDocumentElement();
      String nodeName = element.getNodeName();
      // The root name decides the event kind. Any other root raises XmlMessageException, which is
      // logged below and leaves the result null.
      if(nodeName.equals("oeresp")) {
        orbiedgeEvent = parseResponse(element);
      } else if (nodeName.equals("oenotif")) {
        orbiedgeEvent = parseNotification(element,server);
      } else {
        throw new XmlMessageException("\"" + nodeName + "\" Not supported for root element.");
      }
      logger.debug("end xml_parsing");
    } catch (XmlMessageException e) {
      // Only XmlMessageException is caught; a NumberFormatException from a malformed numeric
      // attribute or value propagates to the caller.
      logger.error("", e);
    }
    return orbiedgeEvent;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Abstract">
  public abstract Element create();
  public abstract Message parse() throws XmlMessageException;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Private Static">
  private static OrbiedgeEvent parseResponse(Element element) throws XmlMessageException {
    // 1. Socket session id
    Attr attr_ssid = element.getAttributeNode("ssid");
    // ssid, rqid and rc are mandatory decimal attributes of oeresp, and a missing one raises
    // XmlMessageException naming it.
    if(attr_ssid == null){
      throw new XmlMessageException("\"ssid\" == null for \"oeresp\"");
    }
    int socketSessionId = Integer.parseInt(attr_ssid.getValue());
    // 2. Request Id
    Attr attr_rqid = element.getAttributeNode("rqid");
    if(attr_rqid == null){
      throw new XmlMessageException("\"rqid\" == null for \"oeresp\"");
    }
    int requestId = Integer.parseInt(attr_rqid.getValue());
    // 3. Return code
    Attr attr_rc = element.getAttributeNode("rc");
    if(attr_rc == null){
      throw new XmlMessageException("\"rc\" == null for \"oeresp\"");
    }
    int ResponseCode = Integer.parseInt(attr_rc.getValue());
    // 4. Client id
    Element child = (Element)element.getElementsByTagName("client").item(0);
    // The client and server children are optional; when they are absent, their values stay null in
    // the header.
    String clientId = null;
    if(child != null) {
      clientId = child.getAttribute("ref");
    }
    // 5. Server info
    String watchdog = null;
    String capabilities1 = null;
    String capabilities2 = null;
    child = (Element)element.getElementsByTagName("server").item(0);
    if(child != null) {
      watchdog = child.getAttribute("wdog");
      capabilities1 = child.getAttribute("capabilities1");
      capabilities2 = child.getAttribute("capabilities2");
    }
    // 6. Parse specific message
    ResponseHeader responseHeader = new ResponseHeader();
    responseHeader.setSsid(socketSessionId);
    responseHeader.setRqid(requestId);
    responseHeader.setRc(ResponseCode);
    responseHeader.setClientId(clientId);
    // The server's wdog attribute is what the header stores through setVersion.
    responseHeader.setVersion(watchdog);
    responseHeader.setCapa1(capabilities1);
    responseHeader.setCapa2(capabilities2);
    // A response carries only this header; no data is attached to the event.
    responseHeader.setEventType(IHeader.EventType.RESPONSE);
    
    OrbiedgeEvent orbiedgeEvent = new OrbiedgeEvent();
    orbiedgeEvent.setHeader(responseHeader);
    return orbiedgeEvent;
  }

  private static OrbiedgeEvent parseNotification(Element element, TCPConnectionHandler.ServerInfo server) throws XmlMessageException {
    // 1. Socket session id
    Attr attr_ssid = element.getAttributeNode("ssid");
    if(attr_ssid == null){
      throw new XmlMessageException("\"ssid\" == null for \"oenotif\"");
    }
    int socketSessionId = Integer.parseInt(attr_ssid.getValue());
    // 2.Name
    String nameVal = element.getAttribute("name");
    if(nameVal == null) {
      throw new XmlMessageException("\"name\" == null for \"oenotif\"");
    }
    // 3.Message
    XmlMessage xmlMessage;
    NotificationHeader.NotificationName name;
    // Three notification names are recognised, each paired with the subclass that parses its body.
    // XmlIlisMessage also gets the server for its RSSI format.
    if(nameVal.equals("eqt_state")) {
      name = NotificationHeader.NotificationName.EQUIPMENT_STATE;
      xmlMessage = new XmlEquipmentMessage(element);
    } else if(nameVal.equals("process_done")) {
      name = NotificationHeader.NotificationName.PROCESS_DONE;
      xmlMessage = new XmlProcessMessage(element);
    } else if(nameVal.equals("ilis_info")) {
      name = NotificationHeader.NotificationName.ILIS_INFO;
      xmlMessage = new XmlIlisMessage(element, server);
    } else {
      throw new XmlMessageException("\"" + nameVal + "\" Not supported for \"name\" of \"oenotif\"");
    }
    NotificationHeader notificationHeader = new NotificationHeader();
    notificationHeader.setSsid(socketSessionId);
    notificationHeader.setEventType(IHeader.EventType.NOTIFICATION);
    notificationHeader.setName(name);
    
    OrbiedgeEvent orbiedgeEvent = new OrbiedgeEvent();
    orbiedgeEvent.setHeader(notificationHeader);
    // The subclass's parse runs last, after the header is set, and any XmlMessageException it
    // throws discards the whole event.
    orbiedgeEvent.setData(xmlMessage.parse());
    return orbiedgeEvent;
  }

  /**
   * ssid and rqid are written as decimal text, e.g. session 3 and request 41 give ssid="3"
   * rqid="41".
   */
  private static Element createRequestNode(Document document, int socketSessionId, int requestId) {
    String ssid = String.valueOf(socketSessionId);
    String rqid = String.valueOf(requestId);

    Element requestNode = document.createElement("oereq");
    requestNode.setAttribute("ssid", ssid);
    requestNode.setAttribute("rqid", rqid);
    return requestNode;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Protected">
  protected EdgeEvent parseEdgeEvent(Element element) throws XmlMessageException {
    // 1. Edge event
    if(element == null) {
      // A null edgeevt element from the caller's lookup is reported as a missing element rather
      // than left to fail later.
      throw new XmlMessageException("edgeevt == null for ilis_info");
    }
    // 2.1 subprocess execution id
    Element subprocessElement = (Element) element.getElementsByTagName("sx").item(0);
    // sx and eqt are taken as the first match among all descendants of edgeevt, and each must
    // carry a decimal ref.
    if(subprocessElement == null) {
      throw new XmlMessageException("sx == null for ilis_info");
    }
    Attr attr_subprocess = subprocessElement.getAttributeNode("ref");
    if(attr_subprocess == null){
      throw new XmlMessageException("ref == null for \"<sx>\"");
    }

    int subprocess = Integer.parseInt(attr_subprocess.getValue());
    // 2.2 Equipment
    Element equipementElement = (Element) element.getElementsByTagName("eqt").item(0);
    if(equipementElement == null) {
      throw new XmlMessageException("eqt == null for ilis_info");
    }
    Attr attr_equipment = equipementElement.getAttributeNode("ref");
    if(attr_equipment == null){
      throw new XmlMessageException("ref == null for \"<eqt>\"");
    }

    int equipement = Integer.parseInt(attr_equipment.getValue());
    // 2.3 Timestamp
    Element timestampElement = (Element) Xml.getFirstChildByTagName(element, "ts");
    if(timestampElement == null) {
      throw new XmlMessageException("ts == null for ilis_info");
    }
    String time = Xml.getText(timestampElement);
    try {
      EdgeEvent edgeEvent = new EdgeEvent();
      edgeEvent.setEquipmentId(equipement);
      edgeEvent.setProcessExecutionId(subprocess);
      // setTimestamp may throw ParseException, which is rethrown as XmlMessageException with the
      // same message so callers see one exception type.
      edgeEvent.setTimestamp(time);
      return edgeEvent;
    } catch (ParseException e) {
      throw new XmlMessageException(e.getMessage());
    }
  }
  // </editor-fold>
}
