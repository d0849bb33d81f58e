/*
 * Encodes a WRITE operation: a 9-byte header of the id, the target address and the payload length,
 * followed by the payload itself.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.utils.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeProOpeWrite extends BumbleBeeProOpe {
	private final static Logger logger = LoggerFactory.getLogger(BumbleBeeProOpeWrite.class);
	
	private int address;
	private byte[] payload;

	/**
	 * Keeps the caller's array as given, so any change to it made before getParams is called is
	 * sent.
	 */
	public BumbleBeeProOpeWrite(final String processName, final int address, final byte[] payload) {
		super(BumbleBeeOperation.WRITE, processName);
		this.address = address;
		this.payload = payload;
	}
	
	/**
	 * Copies payloadSize bytes of tmp, starting at start_index, as the payload.
	 */
	public BumbleBeeProOpeWrite(final String processName, final int address, final int payloadSize, final int start_index,
			final byte[] tmp) {
		super(BumbleBeeOperation.WRITE, processName);
		this.address = address;
		// The copy is independent of tmp. If start_index + payloadSize runs past tmp's length,
		// this throws IndexOutOfBoundsException; a negative payloadSize throws
		// NegativeArraySizeException.
		this.payload = new byte[payloadSize];
		System.arraycopy(tmp, start_index, payload, 0, payloadSize);
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}
	
	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}
	
	/**
	 * The length comes from the payload array, so a 256-byte chunk writes 00 01 00 00 after the
	 * address.
	 */
	@Override
	public String getParams() {
		final ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(BumbleBeeOperation.WRITE.getId());
		bb.putInt(address);
		bb.putInt(payload.length);
		return CommonUtil.byteArrayToHexString(bb.array()) + CommonUtil.byteArrayToHexString(payload);
	}
}
