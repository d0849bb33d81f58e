package com.pridavex.orbitrack.library.dataloggermodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import org.w3c.dom.Element;

public class ReadDynamicDataMessage extends GenericMessage {

    public enum DataType {
        MEASUREMENT,
        MAINTENANCE,
        PROCESS,
        UNSPECIFIED;
    }

    private final DataType type;

    /**
     * Use the {@link #ReadDynamicDataMessage(String sender, Element element, DataType type)} instead.
     *
     * @param sender  the module that push the message
     * @param element the context used to fetch the datas
     */
    @Deprecated
    public ReadDynamicDataMessage(String sender, Element element) {
        super("read_dynamic_data", sender, "data_logger", element);
        this.type = DataType.UNSPECIFIED;
    }

    public ReadDynamicDataMessage(String sender, Element element, DataType type) {
        super("read_dynamic_data", sender, "data_logger", element);
        this.type = type;
    }

    public DataType getType() {
        return type;
    }

    public Element getFilter() {
        return (Element) getPayload();
    }
}
