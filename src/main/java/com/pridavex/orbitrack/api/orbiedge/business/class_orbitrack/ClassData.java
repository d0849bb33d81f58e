/*
 * Holds one immutable data description read from a dat element: its type name, length, unit,
 * minimum and maximum values and format. The parser fills it, and its byte size is worked out by
 * the DataType that matches the type name.
 */
package com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack;

import com.pridavex.orbitrack.api.utils.DataType;

/**
 * Données de classes
 */
public class ClassData {
	/**
	 * Type de données
	 */
	private final String typ;
	
	/**
	 * Nombre de données
	 */
	private final int len;
	
	/**
	 * Unité
	 */
	private final String uni;
	
	/**
	 * Valeur minimale
	 */
	private final float Vu0;
	
	/**
	 * Valeur Maximale
	 */
	private final float VuMax;
	
	/**
	 * Formatage
	 */
	private final String fmt;

	public ClassData(String typ, int len, String uni, float vU0, float vuMax, String fmt) {
		this.typ = typ;
		this.len = len;
		this.uni = uni;
		this.Vu0 = vU0;
		this.VuMax = vuMax;
		this.fmt = fmt;
	}

	public float getVu0() {
		return Vu0;
	}

	public float getVuMax() {
		return VuMax;
	}

	public String getFmt() {
		return fmt;
	}

	public int getLen() {
		return len;
	}

	public String getTyp() {
		return typ;
	}

	public String getUni() {
		return uni;
	}

	/**
	 * Looks up the DataType for typ and lets it compute the size, passing this whole object so the
	 * type can use any of its fields.
	 */
	public int size() {
		return DataType.getValue(typ).getSize(this);
	}
	
	@Override
	public String toString() {
		return "Sensor Data; Type: " + typ + "; Length: " + len + "; Unit: " + uni + "; Default Value: (not applied); Min Value: " + Vu0 + "; Max Value: " + VuMax
				+ "; Format: " + fmt;
	}

}
