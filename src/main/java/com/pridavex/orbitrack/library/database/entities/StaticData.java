package com.pridavex.orbitrack.library.database.entities;

/**
 * Representation of a Tag's Static Data
 */
public class StaticData {

    private static final int HASCODE_SEED = 133;
    private static final int HASHCODE_MULTIPLIER = 23;

    private String grp;
    private String key;
    private String value;

    public StaticData(String grp, String key, String value) {
        super();
        this.grp = grp;
        this.key = key;
        this.value = value;
    }

    /**
     * Copies the three String references. Since Strings are immutable, the copy and the source
     * cannot change each other's text.
     */
    public StaticData(StaticData data) {
        super();
        this.grp = data.getGroup();
        this.key = data.getKey();
        this.value = data.getValue();
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return grp;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group) {
        this.grp = group;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof StaticData)) {
            return false;
        }

        StaticData data = (StaticData) obj;

        // grp and key must be non-null for equality. value may be null, and two null values match.
        return ((grp != null) && (key != null) && ((value == null) ? data.value == null : value
                .equals(data.value))) && grp.equals(data.grp) && key.equals(data.key);
    }

    @Override
    public int hashCode() {
        int retVal = HASCODE_SEED;

        // Requires non-null grp and key. A null value adds 0.
        retVal = HASHCODE_MULTIPLIER * retVal + grp.hashCode();

        retVal = HASHCODE_MULTIPLIER * retVal + key.hashCode();

        retVal = HASHCODE_MULTIPLIER * retVal + ((value == null) ? 0 : value.hashCode());

        return retVal;
    }

    /**
     * @see java.lang.Object#toString()
     * @return the group, key and value as readable text
     */
    public String toString() {
        return "Groupe : " + grp + " - Key : " + key + " - Value : " + value;
    }

    /**
     * @return the staticData in XML format as string
     */
    public String toXMLString() {
        // Writes one sta element holding a single val. Null fields appear as the text "null".
        return "<sta grp=\"" + grp + "\"><val fld=\"" + key + "\">" + value + "</val></sta>";
    }

}
