/*
 * Builds a READ operation for an address and a size. It also keeps a field name, which getParams
 * does not encode; getFieldName returns it to callers.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.utils.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeProOpeRead extends BumbleBeeProOpe {
	private final static Logger logger = LoggerFactory.getLogger(BumbleBeeProOpeRead.class);
	
	private int address;
	private int size;
	private String field_name;

	public BumbleBeeProOpeRead(final String processName, final int address, final int size, final String field_name) {
		super(BumbleBeeOperation.READ, processName);
		this.address = address;
		this.size = size;
		this.field_name = field_name;
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return the field_name
	 */
	public String getFieldName() {
		return field_name;
	}

	/**
	 * Uses the same 9-byte layout as an erase: the id, then address and size as little-endian
	 * ints, so size 2 ends in 02 00 00 00. Only the operation id differs from an erase.
	 */
	@Override
	public String getParams() {
		final ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(BumbleBeeOperation.READ.getId());
		bb.putInt(address);
		bb.putInt(size);
		return CommonUtil.byteArrayToHexString(bb.array());
	}
}
