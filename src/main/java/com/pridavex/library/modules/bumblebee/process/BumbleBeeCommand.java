/*
 * Lists the device commands, each with a one-byte id; the commands that return data also carry a
 * field key and an output size. BumbleBeeProOpeCommand writes the id into the bytes it sends.
 */
package com.pridavex.library.modules.bumblebee.process;

public enum BumbleBeeCommand {
	BLE_PWD((byte)0x01, false),
	GET_FW_VERSION((byte)0x02, true, "key_fw_version", 2),
	GET_HW_VERSION((byte)0x03, true, "key_hw_version", 2),
	GET_BL_VERSION((byte)0x04, true, "key_bl_version", 2),
	GET_LORA_RSSI((byte)0x05, true, "key_lora_rssi", 2),
	GET_BATTERY_CONSO((byte)0x06, true, "key_battery_conso", 2),
	ACTIVATE_DEVICE((byte)0x07, false),
	DEACTIVATE_DEVICE((byte)0x08, false),
	UPDATE_PARAMS((byte)0x09, false),
	GET_REBOOT_COUNTER((byte)0x0a, true, "key_reboot_counter", 1),
	START_BOOTLOAD((byte)0x0b, false)
	;
	
	private byte id;
	private boolean hasOutput;
	private String fieldName;
	private int outputSize;
	
	/**
	 * Used by the commands with no output, so fieldName stays null and outputSize stays 0.
	 */
	private BumbleBeeCommand(final byte id, final boolean hasOutput) {
		this.id = id;
		this.hasOutput = hasOutput;
	}
	
	/**
	 * outputSize is 2 for most of the commands that use this constructor and 1 for
	 * GET_REBOOT_COUNTER.
	 */
	private BumbleBeeCommand(final byte id, final boolean hasOutput, final String fieldName, final int outputSize) {
		this.id = id;
		this.hasOutput = hasOutput;
		this.fieldName = fieldName;
		this.outputSize = outputSize;
	}

	public byte getId() {
		return id;
	}
	
	public boolean hasOutput() {
		return hasOutput;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getOutputSize() {
		return outputSize;
	}
}
