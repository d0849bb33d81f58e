/*
 * Base for each request type in this package. Every instance gets a random UUID at construction,
 * which subclasses copy into their notifications. Subclasses must supply log text, XML encoding
 * and the mapping from response to notification.
 */
package com.pridavex.orbitrack.api.orbiedge.request;

import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class MessageRequest extends Message  {

    private UUID _uuid;

    public MessageRequest() {
        super();
        _uuid= UUID.randomUUID();
    }

    public UUID getUUID() { return _uuid; }

    public abstract Message buildNotification(ResponseHeader responseHeader);

    public abstract XmlMessage createXmlMessage(Document doc, Element msg);

    @Override
    public abstract String log();

    public String getRequestDescription() { return null;}
}
