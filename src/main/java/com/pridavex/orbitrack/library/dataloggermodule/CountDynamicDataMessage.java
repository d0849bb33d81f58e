/*
 * Request of type count_dynamic_data sent to data_logger, with an XML filter element as payload.
 * payloadToString serialises the filter through XMLUtil; it shows a fixed placeholder when the
 * filter is null and an error text when the transform fails.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class CountDynamicDataMessage extends GenericMessage {

    Element filter;

    public CountDynamicDataMessage(String sender, Element filter) {
        super("count_dynamic_data", sender, "data_logger", filter);
        this.filter = filter;
    }

    @Override
    public String payloadToString() {
        String tmp = "vide";

        if (filter != null) {
            try {
                tmp = XMLUtil.elementToString(filter);
            } catch (TransformerException e) {
                tmp = "error in the element parsing";
            }
        }

        return tmp;
    }
}
