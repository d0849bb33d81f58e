/*
 * Holds one immutable class field read from a fie element under mst: its id, label, description,
 * optional data description, address, and optional resource reference and role. The parser stores
 * fields keyed by this id.
 */
package com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack;

/**
 * Champ de classe
 */
public class ClassField {
	/**
	 * ID
	 */
	private final String id;
	
	/**
	 * Description
	 */
	private final String description;
	
	/**
	 * Libellé
	 */
	private final String label;
	
	/**
	 * Données
	 */
	private final ClassData dat;
	
	/**
	 * Adresse
	 */
	private final int addr;
	
	/**
	 * Identifiant de la ressource
	 */
	private final String ref;

	/**
	 * Rôle de la ressource
	 */
	private final String role;

	public ClassField(String id, String description, String label, ClassData dat, int addr, String ref, String role) {
		this.id = id;
		this.description = description;
		this.label = label;
		this.dat = dat;
		this.addr = addr;
		this.ref = ref;
		this.role = role;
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

	public ClassData getDat() {
		return dat;
	}
	
	/**
	 * The parser reads this from hexadecimal, and it is 0 when the adr attribute is absent.
	 */
	public int getAddr() {
		return addr;
	}
	
	public String getRef() {
		return ref;
	}
	
	public String getRole() {
		return role;
	}
	
	@Override
	public String toString() {
		// The data description is appended only when present, so without it nothing follows the
		// description.
		return "Field Class; ID: " + id + "; Ref: " + ref + "; Addr: " + addr + "; Role: " + role + "; Label: " + label + "; Description: " + description
				+ ((dat != null) ? dat.toString() : "");
	}
}
