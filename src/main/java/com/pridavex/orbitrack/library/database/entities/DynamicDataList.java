/*
 * Holds records of one DynamicData subtype along with a total and an optional applied limitation.
 * It writes the list as one dat element that wraps each record's own XML in list order.
 */
package com.pridavex.orbitrack.library.database.entities;

import java.util.ArrayList;

public class DynamicDataList<T extends DynamicData> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;
    /**
     * Set separately from the list contents; nothing here ties it to size().
     */
    private int total;

    /**
     * Stays null until the setter is called.
     */
    private Integer appliedLimitation = null;

    public String toXMLString() {
        StringBuilder builder = new StringBuilder();
        // An empty list still gives the opening and closing dat tags with nothing between them.
        builder.append("<dat>");

        for (T event : this) {
            builder.append(event.toXMLString());
        }

        builder.append("</dat>");
        return builder.toString();
    }

    public String toString() {
        return toXMLString();
    }

    /**
     * @return the appliedLimitation
     */
    public Integer getAppliedLimitation() {
        return appliedLimitation;
    }

    /**
     * @param appliedLimitation
     *            the appliedLimitation to set
     */
    public void setAppliedLimitation(Integer appliedLimitation) {
        this.appliedLimitation = appliedLimitation;
    }

    /**
     * @param total
     *            the total to set
     */
    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * @return the total
     */
    public int getTotal() {
        return total;
    }

}
