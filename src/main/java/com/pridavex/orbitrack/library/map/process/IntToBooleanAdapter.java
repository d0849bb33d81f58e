/*
 * Reads 1 as true and any other number as false, writes true/false as 1/0, and passes null through
 * unchanged.
 */
package com.pridavex.orbitrack.library.map.process;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IntToBooleanAdapter extends XmlAdapter<Integer, Boolean> {

	@Override
	public Boolean unmarshal(Integer v) {
		return (v == null) ? null : v == 1;
	}

	@Override
	public Integer marshal(Boolean bool) {
		return (bool == null) ? null : bool ? 1 : 0;
	}

}
