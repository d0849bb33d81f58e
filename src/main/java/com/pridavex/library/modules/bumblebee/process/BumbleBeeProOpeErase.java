/*
 * Encodes an ERASE operation over a memory range given by an address and a size.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.utils.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BumbleBeeProOpeErase extends BumbleBeeProOpe {
	private int address;
	private int size;

	public BumbleBeeProOpeErase(final String processName, final int address, final int size) {
		super(BumbleBeeOperation.ERASE, processName);
		this.address = address;
		this.size = size;
	}

	/**
	 * Uses 9 little-endian bytes: the operation id, then address and size as 4-byte ints. Address
	 * 0x1000 is written as 00 10 00 00, and no payload follows.
	 */
	@Override
	public String getParams() {
		final ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(BumbleBeeOperation.ERASE.getId());
		bb.putInt(address);
		bb.putInt(size);
		return CommonUtil.byteArrayToHexString(bb.array());
	}
}
