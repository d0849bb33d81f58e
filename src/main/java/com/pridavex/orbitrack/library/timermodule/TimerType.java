package com.pridavex.orbitrack.library.timermodule;

/**
 * The supported timer types.
 *
 */
public enum TimerType {
    PER("per"),
    /**
     * The XML value is "alrm", not "alarm".
     */
    ALARM("alrm");

    private String xmlString;

    /**
     * Gets the xml string associated with type.
     *
     * @return the xml string
     */
    public String getXmlString() {
        return xmlString;
    }

    TimerType(String xmlString) {
        this.xmlString = xmlString;
    }

    /**
     * Gets the type from xml string associated with type.
     *
     * @param typeString the xml type
     * @return the type
     */
    public static TimerType get(String typeString) {
        // Exact, case-sensitive match; no match returns null.
        for (TimerType type : TimerType.values()) {
            if (type.xmlString.equals(typeString)) {
                return type;
            }
        }
        return null;
    }
}
