/*
 * Builds the request element for a class request: it names the caller's request node after the
 * request code and gives it one child. It does no parsing. The node and document come from the
 * caller, so create edits the caller's element in place.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

import com.pridavex.orbitrack.api.orbiedge.request.ClassRequest;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Create a class request as a xml message.
 * 
 */
public class XmlClassMessage extends XmlMessage {
    // <editor-fold defaultstate="collapsed" desc="Parameters">                          
    private ClassRequest classRequest;
    private Element requestNode;
    private Document document;
// </editor-fold>

    /** Constructor. */
    public XmlClassMessage(ClassRequest classRequest, Element requestNode, Document document) {
        this.classRequest = classRequest;
        this.requestNode = requestNode;
        this.document = document;
    }    
    
    // <editor-fold defaultstate="collapsed" desc="Public">                          
    /** Init variables to null. */
    public void initVariables() {
        classRequest = null;
        requestNode = null;
        document = null;
    }
    // </editor-fold>    
    
    // <editor-fold defaultstate="collapsed" desc="Implement">                          
    @Override
    public Element create() {
        Element child = null;
        ClassRequest.ClassRequestCode code = classRequest.getCode();
        switch(code) {
          case LOAD:
            requestNode.setAttribute("name", "class_create");
            // The child is an empty element tagged XmlSyntax.ELEM_FOR_INSERTION_XML.
            // XmlMessage.createRequest later replaces the first text match of
            // XmlSyntax.STRING_FOR_INSERTION_XML in the serialized request with the request
            // description.
            child = document.createElement(XmlSyntax.ELEM_FOR_INSERTION_XML);
            break;
          default:
            // Any code other than LOAD yields null, and the null check below then skips the
            // append.
            requestNode = null;
            break;
        }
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
