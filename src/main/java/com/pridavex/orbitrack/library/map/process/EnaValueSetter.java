/*
 * Sets ena true only when the value equals "1"; any other string sets false.
 */
package com.pridavex.orbitrack.library.map.process;

public class EnaValueSetter implements ValueSetter<Operation, String> {

	@Override
	public boolean setValue(Operation op, String value) {
		op.setEna(value.equals("1"));
		return true;
	}

}
