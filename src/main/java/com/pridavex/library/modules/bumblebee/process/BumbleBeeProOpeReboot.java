/*
 * Encodes a REBOOT operation, which carries no arguments.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.utils.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BumbleBeeProOpeReboot extends BumbleBeeProOpe {

	public BumbleBeeProOpeReboot(final String processName) {
		super(BumbleBeeOperation.REBOOT, processName);
	}

	/**
	 * Only the operation id is sent, so the buffer is 1 byte and the byte order has no effect. The
	 * hex string is that single byte.
	 */
	@Override
	public String getParams() {
		final ByteBuffer bb = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(BumbleBeeOperation.REBOOT.getId());
		return CommonUtil.byteArrayToHexString(bb.array());
	}
}
