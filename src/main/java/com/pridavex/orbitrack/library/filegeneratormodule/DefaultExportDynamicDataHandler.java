/*
 * Builds an XML filter query from the export payload and sends it to the data logger as a read
 * request. The query selects a time range, one device epc, an optional OR group of fields and an
 * optional limit with offset. The query string is parsed into a DOM element before sending; a
 * parse error is logged and false is returned, so no message is sent. When paging by offset the
 * message carries no time bounds, though the query still holds them.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.dataloggermodule.ReadExportDataMessage;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.IOException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * @brief handler which is used, when process value data export should be created
 * @details this handler requests the {@link DataLogger} for process value data
 */
public class DefaultExportDynamicDataHandler extends AbstractExportDynamicDataHandler {
    private static Logger logger = LoggerFactory.getLogger(DefaultExportDynamicDataHandler.class);

    public DefaultExportDynamicDataHandler(FileGeneratorModule module) {
        super(module);
    }

    @Override
    protected boolean sendRequest(ExportDynamicDataMessage msg) {
        ExportDynamicDataPayload payload = (ExportDynamicDataPayload) msg.getPayload();
        String query = getXmlQuery(payload.getTsStart(), payload.getTsEnd(), payload.getEpc(), payload.getOffset(), payload.getLimit(), payload.getFieldFilter());
        try {
            // With offset paging the message's time bounds stay null, as position then comes from
            // the offset.
            Long tsStart = null;
            Long tsEnd = null;
            if (!payload.isPagingByOffset()) {
                tsStart = payload.getTsStart();
                tsEnd = payload.getTsEnd();
            }
            // Parsing the built string back checks that it is well formed and gives the element
            // the message carries.
            Element request = XMLUtil.documentFromString(query).getDocumentElement();
            module.sendMessage(new ReadExportDataMessage(module.getModuleId(), request, tsStart, tsEnd, payload.getEpc()));
        } catch (ParserConfigurationException e) {
            logger.error("error parsing query", e);
            return false;
        } catch (SAXException e) {
            logger.error("error parsing query", e);
            return false;
        } catch (IOException e) {
            logger.error("error parsing query", e);
            return false;
        }
        return true;
    }

    /**
     * Example: start 1000, end 2000, epc A, no fields, limit 50, offset 100 gives <flt type="mes"
     * ope="and"><sel type="tst" from="1000" to="2000" /><sel type="epc" from="A" to="A" /><sel
     * type="lmt" from="100" to="50" /></flt>.
     */
    private String getXmlQuery(Long tsStart, Long tsEnd, String epc, Integer offset, Integer limit, Set<String> fieldFilter) {
        StringBuilder ret = new StringBuilder("<flt type=\"mes\" ope=\"and\">").append("<sel type=\"tst\" from=\"").append(tsStart).append("\"");
        // Without an end the time selector is open-ended.
        if (tsEnd != null) {
            ret.append(" to=\"").append(tsEnd).append("\"");
        }
        String escapedEpc = escapeXml(epc);
        ret.append(" /><sel type=\"epc\" from=\"").append(escapedEpc).append("\" to=\"").append(escapedEpc).append("\" />");
        // Each field becomes an exact-match selector and the or group accepts any of them; an
        // empty set adds no field restriction.
        if (fieldFilter.size() > 0) {
            ret.append("<or>");
            for (String field : fieldFilter) {
                String escapedField = escapeXml(field);
                ret.append("<sel type=\"fld\" from=\"").append(escapedField).append("\" to=\"").append(escapedField).append("\"/>");
            }
            ret.append("</or>");
        }
        // The offset is written only together with a limit; an offset without a limit is left out.
        if (limit != null) {
            ret.append("<sel type=\"lmt\" ");
            if (offset != null) {
                ret.append("from=\"").append(offset).append("\" ");
            }
            ret.append("to=\"").append(limit).append("\" />");
        }
        ret.append("</flt>");
        logger.debug("export query: {}", ret.toString());
        return ret.toString();
    }

    // escapes a value so it can be placed inside an xml attribute without altering the query structure
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * This handler keeps no per-export state, so there is nothing to clear at the end.
     */
    @Override
    public void onExportEnd(ExportResult status) {
    }
}
