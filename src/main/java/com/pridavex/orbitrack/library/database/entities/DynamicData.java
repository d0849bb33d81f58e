package com.pridavex.orbitrack.library.database.entities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for representation of Databasedata of the following types
 * <ul>
 * <li><code>ProcessData</code></li>
 * <li><code>MaintenanceData</code></li>
 * <li><code>MeasurementData</code></li>
 * </ul>
 * 
 * @see ProcessData
 * @see MeasurementData
 * @see MaintenanceData
 */
public abstract class DynamicData {

    /**
     * One logger shared by every subclass through getLogger(), so all their parse errors are
     * logged under the name DynamicData.
     */
    private static Logger logger = LoggerFactory.getLogger("DynamicData");

    private String epc;
    private Integer idDevice;
    private Integer cls;
    private Integer id;
    private Long tstamp;
    /**
     * Starts as an empty list. The parsers add to it through getValues().
     */
    private List<DDValue> values = new ArrayList<DDValue>();
    private Integer rssi;
    private final int eqtId;

    /**
     * Leaves epc, cls, id and tstamp null. The equipment id is fixed at 0 because it is final and
     * has no setter.
     */
    public DynamicData() {
        eqtId = 0;
    }

    /**
     * idDevice and rssi are not set here and stay null until their setters are called.
     */
    public DynamicData(String epc, Integer cls, Integer id, Long tstamp, int eqtId) {
        super();
        this.epc = epc;
        this.cls = cls;
        this.id = id;
        this.tstamp = tstamp;
        this.eqtId = eqtId;
    }

    /**
     * @return the epc
     */
    public String getEpc() {
        return epc;
    }

    /**
     * @param epc
     *            the epc to set
     */
    public void setEpc(String epc) {
        this.epc = epc;
    }

    /**
     * @return the idDevice
     */
    public Integer getIdDevice() {
        return idDevice;
    }

    /**
     * @param idDevice
     *            the idDevice to set
     */
    public void setIdDevice(Integer idDevice) {
        this.idDevice = idDevice;
    }

    /**
     * @return the cls
     */
    public Integer getCls() {
        return cls;
    }

    /**
     * @param cls
     *            the cls to set
     */
    public void setCls(Integer cls) {
        this.cls = cls;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the tstamp
     */
    public Long getTstamp() {
        return tstamp;
    }

    /**
     * @param tstamp
     *            the tstamp to set
     */
    public void setTstamp(Long tstamp) {
        this.tstamp = tstamp;
    }

    /**
     * @return the values
     */
    public List<DDValue> getValues() {
        // Returns the live list, so changes made by the caller change this object.
        return values;
    }

    /**
     * @param values
     *            the values to set
     */
    public void setValues(List<DDValue> values) {
        this.values = values;
    }

    /**
     * @return the xmlString which represent this object
     */
    public abstract String toXMLString();

    /**
     * @return the logger
     */
    protected static Logger getLogger() {
        return logger;
    }

    /**
     * @param rssi
     *            the rssi to set
     */
    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    /**
     * @return the rssi value
     */
    public Integer getRssi() {
        return rssi;
    }

    public int getEquipmentId() {
        return eqtId;
    }
}
