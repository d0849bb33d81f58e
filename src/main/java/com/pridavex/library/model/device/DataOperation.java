/*
 * Serializable record of one device data operation: the chosen range option, a separate status and
 * date for the download and the sync phase, and optional from and to date bounds. It only holds
 * values and checks none of them.
 */
package com.pridavex.library.model.device;

import java.io.Serializable;
import java.util.Date;

public class DataOperation implements Serializable {

    /**
     * setOption accepts any int; nothing restricts it to these values.
     */
    public static final int OPTION_DEFAULT = 0;
    public static final int OPTION_ALL_DATA = 1;
    public static final int OPTION_FROM_LAST_WEEK = 2;
    public static final int OPTION_FROM_LAST_MONTH = 3;
    public static final int OPTION_CUSTOM_DATE = 4;

    public enum OperationStatus {
        OK,
        NOK,
        ERROR,
        NOTSTARTED,
        NOTCOMPLETE,
        STARTED,
    }

    /**
     * -1 lies outside the OPTION_ constants 0 to 4, so a never-set option differs from
     * OPTION_DEFAULT.
     */
    private int option = -1;

    /**
     * Both phases start as NOTSTARTED and change only through the setters.
     */
    private OperationStatus downloadStatus = OperationStatus.NOTSTARTED;
    private OperationStatus syncStatus = OperationStatus.NOTSTARTED;

    /**
     * Dates stay null until a setter stores one, so readers must handle null.
     */
    private Date downloadDate = null;
    private Date syncDate = null;
    private Date fromDate = null;
    private Date toDate = null;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public OperationStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(OperationStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public OperationStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(OperationStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

}
