/*
 * Holds one immutable sensor definition read from a sen element under sens: its id, label, short
 * label, description and an optional data description, which gives the sensor's data size.
 */
package com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack;

/**
 * OT Sensor
 */
public class ClassSensor {

	private final String id;

	private final String description;

	private final String label;

	private final String shortlabel;

	private final ClassData dat;

	public ClassSensor(String id, String description, String label, String shortlabel, ClassData dat) {
		this.id = id;
		this.description = description;
		this.label = label;
		this.shortlabel = shortlabel;
		this.dat = dat;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getShortlabel() {
		return shortlabel;
	}

	public ClassData getDat() {
		return dat;
	}
	
	/**
	 * Taille des données du senseur
	 * @return taille des données, 0 si aucune donnée
	 */
	public int getDataSize() {
		// A sensor without a dat element has a null data description and counts as carrying no
		// data, so callers get 0 rather than an exception.
		if(this.dat == null)
			return 0;
		return this.dat.size(); 
	}

	@Override
	public String toString() {
		return "Sensor Class ; ID: " + id + "; Label: " + label + "; ShortLabel: " + shortlabel + "; Description: " + description
				+ ((dat != null) ? dat.toString() : "");
	}

}
