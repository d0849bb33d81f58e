/*
 * Turns a connect request into the body of an oereq element by naming the caller's request node
 * after the request code, to open, keep alive or close a session. Only create is implemented;
 * parse throws.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlConnectMessage extends XmlMessage {
    // <editor-fold defaultstate="collapsed" desc="Parameters">                          
    private ConnectRequest connectRequest;
    private Element requestNode;
    private Document document;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">                          
    public XmlConnectMessage(ConnectRequest connectRequest, Element requestNode, Document document) {
        this.connectRequest = connectRequest;
        this.requestNode = requestNode;
        this.document = document;
    }    
    // </editor-fold>    
    
    // <editor-fold defaultstate="collapsed" desc="Implement">                          
    @Override
    public Element create() {
        ConnectRequest.ConnectRequestCode code = connectRequest.getCode();
        switch(code) {
          case CONNECT:
            requestNode.setAttribute("name", "session_connect");
            // Only CONNECT carries a payload: a client element holding the client id and the
            // watchdog value as decimal text, e.g. id 7 and watchdog 30 give id="7" wdog="30".
            Element child = document.createElement("client");
            child.setAttribute("id", String.valueOf(connectRequest.getClientId()));
            child.setAttribute("wdog", String.valueOf(connectRequest.getWatchdog()));
            requestNode.appendChild(child);
            
            break;
          case KEEP_ALIVE:
            // Keep-alive and close requests carry no child; the name attribute alone identifies
            // them.
            requestNode.setAttribute("name", "session_keepalive");
            break;
          case DISCONNECT:
            requestNode.setAttribute("name", "session_close");
            break;
          default:
            // Unhandled codes return null instead of a half-built node.
            requestNode = null;
            break;
        }
        return requestNode;
    }

    @Override
    public Message parse() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    // </editor-fold>    
}
