/*
 * Owns one client socket and the TCPTransport that reads and writes text messages over it, with a
 * flag tracking whether both exist. connect builds the socket, applies the read timeout, then
 * creates the transport; close tears them down in reverse order. Reads and writes delegate to the
 * transport, so they need a successful connect first.
 */
package com.pridavex.orbitrack.api.orbiedge.socket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class TCPConnection
 */
public class TCPConnection {

	private Logger logger = LoggerFactory.getLogger(TCPConnection.class);

	private String _address;

	private int _port;

	private int _timeout;

	private Socket _socket;

	private TCPTransport _transport;
	
	/**
	 * True only between a connect that built the transport and the next close; connect does
	 * nothing while it is true, and close does nothing while it is false.
	 */
	private boolean _connected;

	private Logger getLogger() {

		return logger;
	}

	/**
	 * @param address
	 * @param port
	 */
	public TCPConnection(String address, int port) {
		super();
		_address = address;
		_port = port;
	}

	/** 
	 * @param handler
	 */
	public void connect(TCPConnectionHandler handler) {

		if (!_connected) {
			try {
				_socket = new Socket(_address, _port);
				// A zero timeout means none was set, so 100 ms is applied and, through setTimeout,
				// stored in _timeout as well.
				if (_timeout != 0)
					setTimeout(_timeout);
				else
					setTimeout(100);
				_transport = new TCPTransport(_socket, handler);
				// Set last, so a failure in either constructor leaves the object disconnected and
				// triggers the socket cleanup below.
				_connected = true;
			} 
			catch (SocketException e) 
			{
				getLogger().error("", e);
			}
			catch (IOException e) 
			{
				getLogger().error("", e);
			}

			// Closes a socket that was built when the transport then failed, so a later connect
			// starts from a null socket.
			if (!_connected && _socket != null) 
			{
				try 
				{
					_socket.close();

				} catch (IOException e) 
				{
					logger.error("", e);
				}
				_socket = null;
			}
		}	
	}

	public void close() {

		if (_connected) 
		{
			// The transport is closed before its socket, and both references are nulled so a later
			// connect builds fresh ones.
			_transport.close();
			_transport = null;
			try 
			{
				_socket.close();
			} 
			catch (IOException e) 
			{
				logger.error("", e);
			} 
			finally
			{
				_socket = null;
			}
			_connected = false;
		}
	}

	/** 
	 * @param msg
	 */
	public void writeMessage(String msg) throws IOException {

		// _transport is null before connect and after close, so this needs an open connection.
		_transport.writeMessage(msg);
	}

	/** 
	 * @return java.lang.String
	 */
	public String readMessage() throws IOException {
		
		return _transport.readMessage();
	}

	/** 
	 * @return java.lang.String
	 */
	public String getAddress() {
		
		return _address;
	}

	/** 
	 * @param address
	 */
	public void setAddress(String address) {
		
		_address = address;
	}

	/** 
	 * @return int
	 */
	public int getPort() {
		
		return _port;
	}

	/** 
	 * @param port
	 */
	public void setPort(int port) {
		
		_port = port;
	}

	/** 
	 * @return int
	 */
	public int getTimeout() {
		
		return _timeout;
	}

	/** 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		
		// Stored even with no socket yet, so connect applies it when it creates the socket.
		_timeout = timeout;
		try {
			if (_socket != null)
				_socket.setSoTimeout(timeout);
		} catch (IOException e) {
			logger.error("", e);
		}
	}

	/** 
	 * @return boolean
	 */
	public boolean isConnected(){
		
		return _connected;
	}
}
