/*
 * A response header carrying a request id, a return code, a client id, a version and two
 * capability hex strings. Setting either capability string also parses its last byte into boolean
 * flags. getServerInfo packs those flags into a new TCPConnectionHandler.ServerInfo.
 */
package com.pridavex.orbitrack.api.orbiedge.event.model;

import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.library.utils.ApplicationUtils;

public class ResponseHeader extends OrbiedgeEventHeader {

    private int _rqid;
    private int _rc;
    private String _clientId;
    private String version;
    private String capa1;
    private String capa2;
    private boolean isDebug;
    private boolean isBuildWithTrace;
    private boolean isRssiNewFormat;

    public ResponseHeader() {
    }

    public int getRqid() {
        return _rqid;
    }

    public void setRqid(int id) {
        this._rqid = id;
    }

    public int getRc() {
        return _rc;
    }

    public void setRc(int rc) {
        this._rc = rc;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        this._clientId = clientId;
    }

    public void setVersion(String version) {

        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Parsing runs only for a non-null string. The flags are only ever set to true and never
     * cleared, so a later value without a bit leaves an earlier true in place.
     */
    public void setCapa1(String capa) {
        this.capa1 = capa;
        if (capa != null) {
            parseCapabilities1(capa);
        }
    }

    /**
     * Reads the debug and trace flags from the last byte of a hex string.
     *
     * @param hex
     */
    private void parseCapabilities1(String hex) {
        byte[] capabilities = ApplicationUtils.parseHexBinary(hex);
        // Only the last byte is examined; bit value 1 sets the debug flag and bit value 4 sets the
        // trace flag. For example, "05" gives byte 0x05, which sets both flags, while "04" sets
        // only the trace flag.
        byte bCapabilities = capabilities[capabilities.length - 1];
        if ((bCapabilities & 1) != 0) {
            isDebug = true;
        }
        if ((bCapabilities & 4) != 0) {
            isBuildWithTrace = true;
        }
    }

    public String getCapa1() {
        return capa1;
    }

    public void setCapa2(String capa) {
        this.capa2 = capa;
        if (capa != null) {
            parseCapabilities2(capa);
        }
    }

    /**
     * Reads the RSSI format flag from the last byte of a hex string.
     *
     * @param hex
     */
    private void parseCapabilities2(String hex) {
        byte[] capabilities = ApplicationUtils.parseHexBinary(hex);
        // Only bit value 2 of the last byte counts; for example, "0A" gives 0x0A & 2 = 2, which
        // sets the flag, while "01" leaves it unchanged.
        byte bCapabilities = capabilities[capabilities.length - 1];
        if ((bCapabilities & 2) != 0) {
            isRssiNewFormat = true;
        }
    }

    public String getCapa2() {
        return capa2;
    }

    /**
     * Builds a new ServerInfo from the current flags on each call, so it reflects only capability
     * strings set before this call.
     */
    public TCPConnectionHandler.ServerInfo getServerInfo() {
        return new TCPConnectionHandler.ServerInfo(isDebug, isBuildWithTrace, isRssiNewFormat);
    }

    @Override
    public String toString() {
        // Client id, version and capability strings are not included in this text.
        return "[" + super.toString() + "; rqid: " + _rqid + "; rc: " + _rc + "]";
    }
}
