package com.pridavex.orbitrack.api.orbiedge.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Framing of the XML messages on the socket: UTF-8 text, one XML document per frame, each frame
 * ended by a NUL byte. Bytes of an unfinished frame are kept between reads.
 */
public class TCPTransport {

	private static final byte FRAME_END = 0;

	private Logger logger = LoggerFactory.getLogger(TCPTransport.class);

	private final TCPConnectionHandler _handler;

	private final InputStream _input;

	private final OutputStream _output;

	private final byte[] _chunk = new byte[4096];

	/**
	 * Received bytes not yet returned as a message: _buffer[0.._length[.
	 */
	private byte[] _buffer = new byte[4096];

	private int _length = 0;

	/**
	 * Bytes of _buffer already known to hold no frame end.
	 */
	private int _scanned = 0;

	private boolean _endOfStream = false;

	public TCPTransport(Socket socket, TCPConnectionHandler handler) throws IOException {
		super();
		_handler = handler;
		_input = socket.getInputStream();
		_output = socket.getOutputStream();
	}

	/**
	 * Sends one message as one frame.
	 */
	public void writeMessage(String msg) throws IOException {
		byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
		// The extra last byte is the NUL that ends the frame.
		_output.write(Arrays.copyOf(bytes, bytes.length + 1));
		_output.flush();
	}

	/**
	 * @return one whole message, or null when none is complete before the socket read time-out
	 */
	public String readMessage() throws IOException {
		String message = nextFrame();
		while (message == null) {
			int count;
			try {
				count = _input.read(_chunk);
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (count < 0) {
				if (!_endOfStream) {
					logger.warn("-SOCKET- connection closed by the server");
					_endOfStream = true;
				}
				return null;
			}
			append(count);
			message = nextFrame();
		}
		// A message from the server shows the connection is alive.
		_handler.cancelKeepAlive();
		return message;
	}

	public void close() {
		try {
			_input.close();
		} catch (IOException e) {
			logger.error("", e);
		}
		try {
			_output.close();
		} catch (IOException e) {
			logger.error("", e);
		}
	}

	private void append(int count) {
		if (_length + count > _buffer.length) {
			_buffer = Arrays.copyOf(_buffer, Math.max(_buffer.length * 2, _length + count));
		}
		System.arraycopy(_chunk, 0, _buffer, _length, count);
		_length += count;
	}

	/**
	 * Takes the first complete frame out of the buffer; empty frames are skipped.
	 */
	private String nextFrame() {
		while (_scanned < _length) {
			if (_buffer[_scanned] != FRAME_END) {
				_scanned++;
				continue;
			}
			String frame = new String(_buffer, 0, _scanned, StandardCharsets.UTF_8);
			int rest = _length - _scanned - 1;
			System.arraycopy(_buffer, _scanned + 1, _buffer, 0, rest);
			_length = rest;
			_scanned = 0;
			if (!frame.isEmpty()) {
				return frame;
			}
		}
		return null;
	}
}
