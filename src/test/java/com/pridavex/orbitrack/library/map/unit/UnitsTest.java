/*
 * Checks that a unit set read from XML gives each quantity its chosen and default unit, converts
 * values with them, and comes back unchanged after being written to a temporary file and read
 * again.
 */
package com.pridavex.orbitrack.library.map.unit;

import com.pridavex.orbitrack.library.OffAndroid;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The unit model reads and writes its XML through JAXB and converts values to the chosen unit. */
public class UnitsTest {

	@Test
	public void readsWritesAndConvertsUnits() throws Exception {
		Units units = Units.fromXML(OffAndroid.UNITS_XML);
		Unit chosen = units.getChosenUnit("Pressure");
		assertEquals("psi", chosen.getSymbol());
		// The chosen pressure unit turns 2 into 29.0, while the default unit asked next returns 2
		// as it is.
		assertEquals(29.0, chosen.getConvertedValue(2), 1e-9);
		assertEquals(2.0, units.getDefaultUnit("Pressure").getConvertedValue(2), 1e-9);
		// A quantity with no chosen unit gives null rather than a fallback.
		assertNull(units.getChosenUnit("Temperature"));

		File file = Files.createTempFile("units", ".xml").toFile();
		Files.write(file.toPath(), units.toXML().getBytes("UTF-8"));
		assertEquals(units.getUnits(), Units.fromXML(file).getUnits());
	}
}
