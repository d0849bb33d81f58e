/*
 * Collects StaticData entries and writes them as XML, shaped by an optional queried group and key
 * and by an onlyKeys flag. With no group set, each entry writes its own sta element. With a group
 * set, all entries are wrapped in one sta element carrying that group, written either as val
 * elements or as one ';'-joined keys element. An empty list still reports the query as an empty
 * sta element.
 */
package com.pridavex.orbitrack.library.database.entities;

import java.util.ArrayList;

public class StaticDataList extends ArrayList<StaticData> {

    private static final long serialVersionUID = 1L;

    private boolean onlyKeys;

    private String queriedGroup;

    private String queriedKey;

    public String toXMLString() {
        StringBuilder builder = new StringBuilder();

        if (this.isEmpty()) {
            // For example, with group g and key k the empty list gives <sta grp="g"><val
            // fld="k"/></sta>; group g alone gives <sta grp="g"/>, and no group gives <sta/>.
            if (this.queriedGroup == null) {
                builder.append("<sta/>");
            } else {
                builder.append("<sta grp=\"").append(this.queriedGroup);
                if (this.queriedKey == null) {
                    builder.append("\"/>");
                } else {
                    builder.append("\"><val fld=\"").append(this.queriedKey).append("\"/></sta>");
                }
            }
        } else {

            // Without a group, onlyKeys and queriedKey have no effect, and each entry's own group
            // is written.
            if (this.queriedGroup == null) {
                for (StaticData data : this) {
                    builder.append(data.toXMLString());
                }
            } else {
                // Entries are written under queriedGroup rather than their own group, and
                // queriedKey is not used once the list has entries.
                builder.append("<sta grp=\"" + this.queriedGroup + "\">");
                if (this.onlyKeys) {
                    builder.append("<keys>");
                    // A ';' goes before every key except the first, so keys a and b give a;b.
                    boolean firstElement = true;
                    for (StaticData data : this) {
                        if (firstElement) {
                            firstElement = false;
                        } else {
                            builder.append(';');
                        }
                        builder.append(data.getKey());
                    }
                    builder.append("</keys>");
                } else {
                    for (StaticData data : this) {
                        // Keys and values are appended as stored; a null value appears as the text
                        // null.
                        builder.append("<val").append(" fld=\"").append(data.getKey()).append("\">").append(
                                data.getValue()).append("</val>");
                    }
                }
                builder.append("</sta>");
            }
        }

        return builder.toString();
    }

    public String toString() {
        return toXMLString();
    }

    /**
     * @return the onlyKeys
     */
    public boolean isOnlyKeys() {
        return onlyKeys;
    }

    /**
     * @param onlyKeys
     *            the onlyKeys to set
     */
    public void setOnlyKeys(boolean onlyKeys) {
        this.onlyKeys = onlyKeys;
    }

    /**
     * @return the queriedGroup
     */
    public String getQueriedGroup() {
        return queriedGroup;
    }

    /**
     * @param queriedGroup
     *            the queriedGroup to set
     */
    public void setQueriedGroup(String queriedGroup) {
        this.queriedGroup = queriedGroup;
    }

    /**
     * @return the queriedKey
     */
    public String getQueriedKey() {
        return queriedKey;
    }

    /**
     * @param queriedKey
     *            the queriedKey to set
     */
    public void setQueriedKey(String queriedKey) {
        this.queriedKey = queriedKey;
    }

}
