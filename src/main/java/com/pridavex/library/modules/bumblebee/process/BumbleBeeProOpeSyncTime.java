/*
 * Sends the host clock to the device as a SYNC_TIME operation.
 */
package com.pridavex.library.modules.bumblebee.process;

import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.utils.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class BumbleBeeProOpeSyncTime extends BumbleBeeProOpe {

	public BumbleBeeProOpeSyncTime(final String processName) {
		super(BumbleBeeOperation.SYNC_TIME, processName);
	}

	/**
	 * Reads the clock on each call, not at construction. Epoch milliseconds divided by 1000 become
	 * a 4-byte little-endian int after the id, so 5,500 ms gives 5.
	 */
	@Override
	public String getParams() {
		Date now = new Date();
		final ByteBuffer bb = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(BumbleBeeOperation.SYNC_TIME.getId());
		bb.putInt((int)(now.getTime() / 1000));
		return CommonUtil.byteArrayToHexString(bb.array());
	}
}
