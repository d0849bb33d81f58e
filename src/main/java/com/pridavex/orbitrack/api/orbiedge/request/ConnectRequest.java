/*
 * Describes a connection-level operation (connect, disconnect, keep-alive, stop) toward a socket
 * peer, with address, port, timeout and client id plus session fields. ConnectionManager processes
 * it and XmlConnectMessage encodes it. After the reply, buildNotification maps the code and return
 * code to a ConnectNotification that carries the session id from the response header. Defaults are
 * set directly in the constructor rather than through an initVariables method.
 */
package com.pridavex.orbitrack.api.orbiedge.request;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.event.model.ResponseHeader;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlConnectMessage;
import com.pridavex.orbitrack.api.orbiedge.event.msg.XmlMessage;
import com.pridavex.orbitrack.api.orbiedge.manager.ConnectionManager;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification;
import com.pridavex.orbitrack.api.orbiedge.socket.MessageFactory;
import com.pridavex.orbitrack.api.thread.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectRequest extends MessageRequest{

    private int _port;

    private String _address;

    private int _timeout;

    private String  _clientId;

    private boolean deleteModelState;

    private ConnectRequestCode _code;

    private int ssid;

    private long watchdog;
    public String getClientId() {
        return _clientId;
    }
    public void setClientId(String _clientId) { this._clientId = _clientId; }

    public String getAddress() { return _address; }

    public void setAddress(String _address) { this._address = _address; }

    public int getPort() { return _port; }

    public void setPort(int _port) { this._port = _port; }

    public int getTimeout() { return _timeout; }

    public void setTimeout(int _timeout) { this._timeout = _timeout; }

    public boolean isDeleteModelState() { return deleteModelState; }
    public void setDeleteModelState(boolean deleteModelState) { this.deleteModelState = deleteModelState; }

    public ConnectRequestCode getCode() {  return _code; }
    public void setCode(ConnectRequestCode _code) { this._code = _code; }

    public void setSsid(int ssid) { this.ssid = ssid; }
    public int getSsid() { return ssid; }

    public void setWatchdog(long watchdog) { this.watchdog = watchdog; }
    public long getWatchdog() { return watchdog; }

    public ConnectRequest() {
        this._port = 17015;
        this._address = "127.0.0.1";
        this._timeout = 0;
        this.deleteModelState = false;
    }

    @Override
    public String log() {
        // toString begins with ", requestId" and carries no type label, so the CONNECT_REQUEST
        // label is inserted here instead.
        return "-REQUEST- " + super.getSender() + "->" + super.getRecipient() + " type: CONNECT_REQUEST" + this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(", requestId: ");
        sb.append(this.getUUID().toString());
        sb.append(", Request: ");
        if(_code!= null)
            sb.append(_code);
        else
            sb.append("<empty>");
        sb.append("\n\t\t Parameters: [");
        sb.append("Address: ");
        if(_address!= null)
            sb.append(_address);
        else
            sb.append("<empty>");
        sb.append("; Port: ");
        // Port 0 and timeout 0 are shown as <empty>. With the constructor defaults, the timeout
        // therefore logs as <empty> while the port logs as 17015.
        if(_port!= 0)
            sb.append(_port);
        else
            sb.append("<empty>");
        sb.append("; Timeout: ");
        if(_timeout!= 0)
            sb.append(_timeout);
        else sb.append("<empty>");
        return sb.toString();
    }

    @Override
    public Message processMe(Manager manager) {
        return ConnectionManager.process(manager, this);
    }

    @Override
    public XmlMessage createXmlMessage(Document doc, Element msg) {
        return new XmlConnectMessage(this, msg,  doc);
    }


    @Override
    public Message buildNotification(ResponseHeader responseHeader)
    {
        ConnectNotification connectNotification= new ConnectNotification();
        connectNotification.setRequestUUID(this.getUUID());
        // The ssid comes from the response header, not from this request's own ssid field.
        connectNotification.setSsid(responseHeader.getSsid());
        // Requires a non-null code, since a switch on a null enum throws NullPointerException.
        // CONNECT with rc 0 yields CONNECTED, and CONNECT with any non-zero rc, for example 5,
        // yields DISCONNECTED.
        switch(this.getCode()) {
            case CONNECT:
                if (responseHeader.getRc() == 0) {
                    connectNotification.setCode(ConnectNotification.ConnectNotifCode.CONNECTED);
                    return connectNotification;
                }
                connectNotification.setCode(ConnectNotification.ConnectNotifCode.DISCONNECTED);
                return connectNotification;

            // DISCONNECT reports DISCONNECTED whatever the rc.
            case DISCONNECT:
                connectNotification.setCode(ConnectNotification.ConnectNotifCode.DISCONNECTED);
                return connectNotification;

            // KEEP_ALIVE only writes the response request id at debug level. It then falls through
            // to return null, as STOP does.
            case KEEP_ALIVE:
                MessageFactory.getLogger().debug("-SOCKET- operation: KEEPALIVE, rqid: "+ responseHeader.getRqid()+", state: ok");
            case STOP:
            default:
                return null;
        }
    }


    public enum ConnectRequestCode { CONNECT, DISCONNECT, KEEP_ALIVE, STOP }

}
