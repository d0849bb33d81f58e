/*
 * Builds and reads the XML for process messages exchanged with the edge. create fills a request
 * element supplied by the caller with a process child taken from a ProcessRequest, using the
 * Document to create nodes. parse reads an incoming notification element into a ProcessEvent. The
 * three-argument constructor supplies everything create reads. The one-argument constructor sets
 * only the element, which is all parse reads.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.event.model.EdgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.ProcessEvent;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlProcessMessage extends XmlMessage {
  private ProcessRequest processRequest;
  private Element element;
  private Document document;

  public XmlProcessMessage(ProcessRequest processRequest, Element element,
      Document document) {
    initVariables();
    this.processRequest = processRequest;
    this.element = element;
    this.document = document;
  }

  public XmlProcessMessage(Element element) {
    initVariables();
    this.element = element;
  }

  /**
   * Sets all three fields to null; each constructor calls it first, so any field that constructor
   * does not assign stays null.
   */
  public void initVariables() {
    processRequest = null;
    element = null;
    document = null;
  }

  /**
   * Adds one process child to element and returns that same element, with its name attribute set
   * to the request kind. Example: START_PROC with process 7, type 0, equipment 3 and no ILIS id
   * yields an sx element with id "7" and typ "0", holding eqt ref "3", ilis id "" and an empty
   * Forinsertxml element.
   */
  @Override
  public Element create() {
    ProcessRequest.ProcessRequestCode code = processRequest.getCode();
    Element process = null;

    switch (code) {
      case START_PROC:
        element.setAttribute("name", XmlSyntax.VAL_PROCESS_CREATE_REQUEST);
        String processId = String.valueOf(processRequest.getProcessId());
        String eqtRef = String.valueOf(processRequest.getEquipmentId());
        String type = String.valueOf(processRequest.getType());
        process = document.createElement(XmlSyntax.ELT_PROCESS);
        process.setAttribute(XmlSyntax.ATT_ID, processId);
        process.setAttribute(XmlSyntax.ATT_TYPE, type);

        // Process' equipment (eqt)
        Element eqt = document.createElement(XmlSyntax.ELT_EQT);
        eqt.setAttribute(XmlSyntax.ATT_REF, eqtRef);
        process.appendChild(eqt);

        // ILIS reference, only for processes of type 0
        if (processRequest.getType() == 0) {
          String ilisId = processRequest.getIlisId();
          Element ilis = document.createElement(XmlSyntax.ELT_ILIS);
          // A null ILIS id is written as an empty attribute, so the ilis element is still present.
          ilis.setAttribute(XmlSyntax.ATT_ID, ilisId == null ? "" : ilisId);
          process.appendChild(ilis);
        }

        // Empty placeholder element; XmlSyntax also exposes its serialized self-closing text.
        Element forInsertion = document.createElement(XmlSyntax.ELEM_FOR_INSERTION_XML);
        process.appendChild(forInsertion);
        break;

      case STOP_PROC:
        element.setAttribute("name", XmlSyntax.VAL_PROCESS_DELETE_REQUEST);
        processId = String.valueOf(processRequest.getProcessId());
        process = document.createElement(XmlSyntax.ELT_PROCESS);
        // A delete names the process through ref, not id, and carries no children.
        process.setAttribute(XmlSyntax.ATT_REF, processId);
        break;

      default:
        break;
    }
    if (element != null)
      element.appendChild(process);

    return element;
  }

  /**
   * Reads the first edgeevt and the first ilis found anywhere under element, in document order,
   * and copies the ILIS id onto a new ProcessEvent; the edge event itself is read by the inherited
   * parseEdgeEvent.
   */
  @Override
  public Message parse() throws XmlMessageException {
    Element edgeEvtElem = (Element) element.getElementsByTagName(
        XmlSyntax.ELT_EDGEEVT).item(0);
    EdgeEvent edgeEvent = parseEdgeEvent(edgeEvtElem);

    Element ilisElem = (Element) element.getElementsByTagName(XmlSyntax.ELT_ILIS).item(0);

    if (ilisElem == null)
      throw new XmlMessageException(
          "ilis == null for \"<oenotif>\" with \"name\"="
              + "\"process_done\".");

    // DOM returns an empty string when the attribute is absent, so a bare ilis element still
    // parses.
    String ilisId = ilisElem.getAttribute(XmlSyntax.ATT_ID);

    ProcessEvent processEvent = new ProcessEvent();
    processEvent.setEdgeEvent(edgeEvent);
    processEvent.setIlisId(ilisId);
    return processEvent;
  }

}
