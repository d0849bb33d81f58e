package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;

/**
 * Class used to store data sent to the OrbiEdge Monitor in the START_EQUIPMENT message, and to recretae them from the database
 */
@SuppressWarnings("SameParameterValue")
public class EquipmentParams {

    private final int id;
    private final int type;
    private final int rate;
    private final String port;
    private final String process;

    /**
     *
     *
     * @param id the emitter id that the monitor will assign to this equipment
     * @param type the equipment type (used by the monitor to load the correct DLL)
     * @param rate the equipment scan rate
     * @param port the port, in which the equipment is emitting
     */
    public EquipmentParams(int id, int type, int rate, String port, String proc) {
        // This form requires a process; use the four-argument constructor when there is none,
        // which leaves the process null.
        if (port == null || proc == null) {
            throw new IllegalArgumentException("port and process can not be null");
        }
        checkEquipmentId(id);
        this.id = id;
        this.type = type;
        this.rate = rate;
        this.port = port;
        this.process = proc;
    }

    public EquipmentParams(int id, int type, int rate, String port) {
        if (port == null) {
            throw new IllegalArgumentException("port can not be null");
        }
        checkEquipmentId(id);
        this.id = id;
        this.type = type;
        this.rate = rate;
        this.port = port;
        process = null;
    }

    private void checkEquipmentId(int id)
    {
        // Ids 1 and 2 are refused by both constructors, so parse also throws
        // IllegalArgumentException when stored data holds either.
        if(id == 2 || id == 1)
        {
            throw new IllegalArgumentException("Equipment id already in use.");
        }
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getRate() {
        return rate;
    }

    public String getPort() {
        return port;
    }

    public String getProcess() {
        return process;
    }

    @Override
    public String toString() {
        return "id: " + id + ", port: " + port + ", rate: " + rate + ", type: " + type;
    }

    @Override
    public int hashCode()
    {
        // Only id feeds the hash, matching equals: params with the same id but a different type,
        // rate, port or process are equal.
        int returnedVal = 17;
        returnedVal = 31*returnedVal + id;
        return returnedVal;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EquipmentParams other = (EquipmentParams) obj;
        return id == other.id;
    }

    // Below, this is used to maintain a serialized string in the database, but also in the START EQUIPMENT message

    public static final String EQTS = "eqts";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String RATE = "rate";
    public static final String PORT = "port";

    public static final String PROC = "proc";

    /**
     * Writes {"eqts":[{"id":3,"type":5,"rate":10,"port":"p","proc":"x"}]}, leaving out "proc" when
     * the process is null. No arguments give "", which parse turns into null rather than an empty
     * array.
     */
    public static String toDBString(EquipmentParams ... eqts) {
        if (eqts.length == 0) {
            return "";
        }

        JSONWriter writer = new JSONStringer().object().key(EQTS).array();

        for(EquipmentParams eqt : eqts) {
            writer.object().key(ID).value(eqt.getId()).key(TYPE).value(eqt.getType()).key(RATE).value(eqt.getRate()).key(PORT).value(eqt.getPort());
            if (eqt.getProcess() != null) {
                writer.key(PROC).value(eqt.getProcess());
            }
            writer.endObject();
        }
        writer.endArray().endObject();
        return writer.toString();
    }

    private static EquipmentParams fromJson(JSONObject json) {
        int id = json.getInt(ID);
        int type = json.getInt(TYPE);
        int rate = json.getInt(RATE);
        String port = json.getString(PORT);
        // optString gives "" for a missing key, so an absent proc and an empty one both rebuild
        // with a null process.
        String process = json.optString(PROC);

        if (process == null || process.isEmpty()) {
            return new EquipmentParams(id, type, rate, port);
        }

        return new EquipmentParams(id, type, rate, port, process);
    }

    public static EquipmentParams[] parse(String str) {
        // Null or empty input returns null, not an empty array, so callers must check before
        // iterating.
        if (str == null || str.isEmpty()) {
            return null;
        }

        // Malformed JSON or a missing "eqts", id, type, rate or port key makes org.json throw
        // JSONException.
        JSONObject obj = new JSONObject(str);
        JSONArray arr = obj.getJSONArray(EQTS);

        EquipmentParams[] eqts = new EquipmentParams[arr.length()];

        for(int i = 0; i < eqts.length; i++) {
            eqts[i] = EquipmentParams.fromJson(arr.getJSONObject(i));
        }

        return eqts;
    }

}
