/*
 * Write handler that applies a chosen unit per field key: for keys with a chosen Unit it swaps in
 * that unit's symbol, converted value and format, and for other keys keeps the values given. The
 * units come from an XML file or a supplied object.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.map.unit.Unit;
import com.pridavex.orbitrack.library.map.unit.Units;

import java.io.File;

import javax.xml.bind.JAXBException;

/**
 * @brief handler which extends from {@link DefaultWriteDynamicDataHandler} and for further data conversions needs a {@link Units} object
 */
public class ConfigWriteDynamicDataHandler extends DefaultWriteDynamicDataHandler {
    private Units units;

    public ConfigWriteDynamicDataHandler(FileGeneratorModule module, File unitsFile) throws JAXBException {
        super(module);
        units = Units.fromXML(unitsFile);
    }

    public ConfigWriteDynamicDataHandler(FileGeneratorModule module, Units units) throws Exception {
        super(module);
        // Every conversion calls into units, so a null object is refused at construction.
        if (units == null) {
            throw new Exception();
        }
        this.units = units;
    }

    @Override
    protected String convertUnit(String key, String unit) {
        Unit mapped = units.getChosenUnit(key);
        return mapped != null ? mapped.getSymbol() : unit;
    }

    @Override
    protected double convertFloatValue(String key, double value) {
        Unit mapped = units.getChosenUnit(key);
        return mapped != null ? mapped.getConvertedValue(value) : value;
    }

    @Override
    protected String convertFormat(String key, String format) {
        Unit mapped = units.getChosenUnit(key);
        return mapped != null ? mapped.getFormat() : format;
    }
}
