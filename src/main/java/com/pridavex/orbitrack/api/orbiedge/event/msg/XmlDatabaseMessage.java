/*
 * Builds a database_connect request element from a log request: the START code names the caller's
 * request node and adds a db child with the host and edge names. Other codes yield null, and parse
 * is not implemented.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.request.LogRequest;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDatabaseMessage extends XmlMessage {
    // <editor-fold defaultstate="collapsed" desc="Parameters">
    private LogRequest logRequest;
    private Element requestNode;
    private Document document;
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public XmlDatabaseMessage(LogRequest logRequest, Element requestNode, Document document) {
        this.logRequest = logRequest;
        this.requestNode = requestNode;
        this.document = document;
    }
    // </editor-fold> 
    
    // <editor-fold defaultstate="collapsed" desc="Public">    
      /** Init variables to null. */
    public void initVariables() {
        // Drops the references to the request, node and document so this object no longer holds
        // them.
        logRequest = null;
        requestNode = null;
        document = null;
    }
    // </editor-fold> 

    // <editor-fold defaultstate="collapsed" desc="Implement">
    @Override
    public Element create() {
      LogRequest.LogRequestCode code = logRequest.getCode();
      Element child = null;
      switch(code) {
        case START: 
          requestNode.setAttribute("name", "database_connect");
          // Hostname and edge name are set as given; the DOM serializer escapes attribute text
          // when the document is converted to a string.
          child = document.createElement("db");
          child.setAttribute("hostname", logRequest.getHostname());
          child.setAttribute("edgename", logRequest.getEdgeName());
          break;
        default:
          requestNode = null;
          break;
      }
      // The child is appended only when the code was START, since every other code sets the node
      // to null first.
      if(requestNode != null) {
        requestNode.appendChild(child);
      }
      return requestNode;
    }

    @Override
    public Message parse() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    // </editor-fold>
}
