/*
 * Holds one unit of a measurement as bound by JAXB to a "unit" XML element, with each field mapped
 * to a required attribute and string attributes whitespace-collapsed on reading. getConvertedValue
 * maps a value into this unit with a linear formula unless the unit is the default one. equals and
 * hashCode compare all seven fields, so two units that differ only in their chosen flag are not
 * equal.
 */
package com.pridavex.orbitrack.library.map.unit;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "unit")
public class Unit implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling, before it
	 * calls the setters.
	 */
	public Unit() {
	};

	private String				symbol;
	private String				measurement;
	/**
	 * Bound to the XML attribute "default" through isDef; Units.getDefaultUnit searches on it for
	 * each measurement.
	 */
	private boolean				def;
	private double				zeroOrder;
	private double				firstOrder;
	/**
	 * Units.getChosenUnit returns the first unit of a measurement that has this flag set.
	 */
	private boolean				chosen;
	private String				format;

	@XmlAttribute(name = "symbol", required = true)
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	public String getSymbol() {
		return this.symbol;
	}

	public void setSymbol(final String symbol) {
		this.symbol = symbol;
	}

	@XmlAttribute(name = "measurement", required = true)
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	public String getMeasurement() {
		return this.measurement;
	}

	public void setMeasurement(final String measurement) {
		this.measurement = measurement;
	}

	@XmlAttribute(name = "default", required = true)
	public boolean isDef() {
		return this.def;
	}

	public void setDef(final boolean def) {
		this.def = def;
	}

	@XmlAttribute(name = "zeroOrder", required = true)
	public double getZeroOrder() {
		return this.zeroOrder;
	}

	public void setZeroOrder(final double zeroOrder) {
		this.zeroOrder = zeroOrder;
	}

	@XmlAttribute(name = "firstOrder", required = true)
	public double getFirstOrder() {
		return this.firstOrder;
	}

	public void setFirstOrder(final double firstOrder) {
		this.firstOrder = firstOrder;
	}

	@XmlAttribute(name = "chosen", required = true)
	public boolean isChosen() {
		return this.chosen;
	}

	public void setChosen(final boolean chosen) {
		this.chosen = chosen;
	}

	@XmlAttribute(name = "format", required = true)
	@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class)
	public String getFormat() {
		return this.format;
	}

	public void setFormat(final String format) {
		this.format = format;
	}

	public double getConvertedValue(final double initialValue) {
		// A default unit returns its input unchanged and ignores both coefficients; otherwise the
		// result is value × firstOrder + zeroOrder, e.g. 20 with firstOrder 1.8 and zeroOrder 32
		// gives 68.
		return (isDef()) ? initialValue : (initialValue * getFirstOrder()) + getZeroOrder();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = (prime * result) + (this.chosen ? 1231 : 1237);
		result = (prime * result) + (this.def ? 1231 : 1237);
		long temp;
		// Doubles are hashed from their bit pattern, high half XOR low half, which matches equals
		// comparing doubleToLongBits: NaN equals NaN, but 0.0 and -0.0 differ.
		temp = Double.doubleToLongBits(this.firstOrder);
		result = (prime * result) + (int) (temp ^ (temp >>> 32));
		result = (prime * result) + (this.format == null ? 0 : this.format.hashCode());
		result = (prime * result) + (this.measurement == null ? 0 : this.measurement.hashCode());
		result = (prime * result) + (this.symbol == null ? 0 : this.symbol.hashCode());
		temp = Double.doubleToLongBits(this.zeroOrder);
		result = (prime * result) + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Unit other = (Unit) obj;
		if (this.chosen != other.chosen) {
			return false;
		}
		if (this.def != other.def) {
			return false;
		}
		if (Double.doubleToLongBits(this.firstOrder) != Double.doubleToLongBits(other.firstOrder)) {
			return false;
		}
		if (this.format == null) {
			if (other.format != null) {
				return false;
			}
		}
		else if (!this.format.equals(other.format)) {
			return false;
		}
		if (this.measurement == null) {
			if (other.measurement != null) {
				return false;
			}
		}
		else if (!this.measurement.equals(other.measurement)) {
			return false;
		}
		if (this.symbol == null) {
			if (other.symbol != null) {
				return false;
			}
		}
		else if (!this.symbol.equals(other.symbol)) {
			return false;
		}
		if (Double.doubleToLongBits(this.zeroOrder) != Double.doubleToLongBits(other.zeroOrder)) {
			return false;
		}
		return true;
	}
}
