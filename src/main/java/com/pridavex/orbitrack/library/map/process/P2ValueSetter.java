/*
 * Writes the given string unchanged into an Operation's p2 and always reports success.
 */
package com.pridavex.orbitrack.library.map.process;

public class P2ValueSetter implements ValueSetter<Operation, String> {

	@Override
	public boolean setValue(Operation op, String value) {
		op.setP2(value);
		return true;
	}

}
