/*
 * Extends DataOperation with two IDs, two addresses, a total size and a flag, all exposed as plain
 * get/set pairs with no checks or rules linking the fields. BumbleBee creates one in its
 * constructor.
 */
package com.pridavex.library.modules.bumblebee.model;

import com.pridavex.library.model.device.DataOperation;

public class BumbleBeeDataOperation extends DataOperation {
    private int startID;
    private int stopID;
    private int startAddress;
    private int stopAddress;
    private int totalSize;
    private boolean findAddress;

    public BumbleBeeDataOperation(){
        super();

        // Every number starts at -1 and the flag at false, so a getter returning -1 means its
        // setter has not run, unless a caller stored -1 itself.
        startID = -1;
        stopID = -1;
        startAddress = -1;
        stopAddress = -1;
        totalSize = -1;
        findAddress = false;
    }

    // ----------------------------------------------------------------------------------------------------------- //
    // -- Main methods

    public int getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

    public int getStopAddress() {
        return stopAddress;
    }

    public void setStopAddress(int stopAddress) {
        this.stopAddress = stopAddress;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getStartID() {
        return startID;
    }

    public void setStartID(int startID) {
        this.startID = startID;
    }

    public int getStopID() {
        return stopID;
    }

    public void setStopID(int stopID) {
        this.stopID = stopID;
    }

    public boolean isFindAddress() {
        return findAddress;
    }

    public void setFindAddress(boolean findAddress) {
        this.findAddress = findAddress;
    }

}
