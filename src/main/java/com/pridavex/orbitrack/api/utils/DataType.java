package com.pridavex.orbitrack.api.utils;

import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassData;

/**
 * Data types of the Orbitrack class descriptions (the typ attribute of a dat element) and their
 * size in memory.
 */
public enum DataType {
	UINT8("uint8", 1),
	UINT16("uint16", 2),
	UINT32("uint32", 4),
	INT8("int8", 1),
	INT16("int16", 2),
	INT32("int32", 4),
	FLO("flo", 4),
	TSTAMP("tstamp", 4),
	STR("str", -1),
	HEX("hex", -1),
	FIL("fil", -1);

	private final String typ;

	/**
	 * Size in bytes, -1 when the size is given by the len attribute of the data.
	 */
	private final int size;

	DataType(String typ, int size) {
		this.typ = typ;
		this.size = size;
	}

	/**
	 * @param typ the typ attribute of a dat element
	 * @return the matching data type, null when unknown
	 */
	public static DataType getValue(String typ) {
		for (DataType dataType : values()) {
			if (dataType.typ.equalsIgnoreCase(typ)) {
				return dataType;
			}
		}
		return null;
	}

	/**
	 * @return the size in bytes of the data, -1 when it is unknown (a text, hex or file type
	 *         without len)
	 */
	public int getSize(ClassData data) {
		if (size >= 0) {
			return size;
		}
		return data.getLen() > 0 ? data.getLen() : -1;
	}
}
