/*
 * Sends one BumbleBeeCommand with a raw payload as a COMMAND operation, encoding a fixed header
 * and then the payload as hex.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.utils.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeProOpeCommand extends BumbleBeeProOpe {
	private final static Logger logger = LoggerFactory.getLogger(BumbleBeeProOpeCommand.class);
	
	private BumbleBeeCommand command;
	private byte[] payload;
	
	public BumbleBeeProOpeCommand(final String processName, final BumbleBeeCommand command, final byte[] payload) {
		super(BumbleBeeOperation.COMMAND, processName);
		this.command = command;
		this.payload = payload;
	}

	/**
	 * @return the command
	 */
	public BumbleBeeCommand getCommand() {
		return command;
	}
	
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * The header is 6 little-endian bytes: the operation id, the command id, then the payload
	 * length as a 4-byte int, so a 3-byte payload writes length bytes 03 00 00 00. The payload's
	 * hex follows the header, and a null payload throws NullPointerException.
	 */
	@Override
	public String getParams() {
		final ByteBuffer bb = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(BumbleBeeOperation.COMMAND.getId());
		bb.put(command.getId());
		bb.putInt(payload.length);
		return CommonUtil.byteArrayToHexString(bb.array()) + CommonUtil.byteArrayToHexString(payload);
	}
}
