/*
 * Applies a value to an object and returns whether it was applied.
 */
package com.pridavex.orbitrack.library.map.process;

public interface ValueSetter<T, S> {

	public boolean setValue(T object, S value);
}
