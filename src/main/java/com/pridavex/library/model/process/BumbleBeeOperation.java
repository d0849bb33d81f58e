/*
 * Lists the device operation kinds, each carrying a one-byte id from 0x01 to 0x07 that getId
 * returns.
 */
package com.pridavex.library.model.process;

public enum BumbleBeeOperation {
    WRITE((byte)0x01),
    READ((byte)0x02),
    ERASE((byte)0x03),
    REBOOT((byte)0x04),
    SYNC_TIME((byte)0x05),
    COMMAND((byte)0x06),
    DISCONNECT((byte)0x07)
    ;

    private byte id;
    BumbleBeeOperation(byte id){
        this.id = id;
    }

    public byte getId(){
        return id;
    }
}
