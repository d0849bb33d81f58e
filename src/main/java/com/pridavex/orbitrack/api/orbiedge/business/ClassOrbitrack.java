/*
 * Wraps an OtClass and forwards id, version, labels, memory length, sensors and fields to it. It
 * keeps two values of its own: a load state and an XML description. The state starts as NOT_LOADED
 * and changes only through setState. The XML stays null until setDescriptionXML is called.
 */
package com.pridavex.orbitrack.api.orbiedge.business;

import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassField;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassSensor;
import com.pridavex.orbitrack.library.map.classxml.OtClass;

import java.util.List;

public class ClassOrbitrack {

	public enum ClassState {NOT_LOADED, LOADING, LOADED}

	private ClassState _state;
	
	/**
	 * Final, and every getter except the state and XML ones reads through it, so changes made to
	 * the OtClass show through this wrapper.
	 */
	private final OtClass otClass;
	/**
	 * Null until a caller sets it; the constructor leaves it unset.
	 */
	private String _descriptionXML;

	public ClassOrbitrack(OtClass otClass) {
		this.otClass = otClass;
		_state = ClassState.NOT_LOADED;
	}

	public int getId() { return otClass.get_id();}

	public int getVersion() { return otClass.getVersion();}

	public int getIndexMax() { return otClass.getIndexMax(); }

	public String getDescription() { return otClass.get_description(); }

	public String getDescriptionXML() { return _descriptionXML; }

	public void setDescriptionXML(String descriptionXML) { this._descriptionXML = descriptionXML; }

	public String getLabel() { return otClass.get_label(); }

	public int getMemoryLen() { return otClass.getMemoryLen(); }

	public ClassState getState() { return _state; }
	
	public void setState(ClassState state) { _state = state; }
	
	public List<ClassSensor> getSensor() { return otClass.getSensors(); }

	public ClassSensor getSensor(String sensorName) { return otClass.getSensor(sensorName);}

	public List<ClassField> getField () { return otClass.getFields(); }

	public ClassField getField(String fieldName) { return otClass.getField(fieldName); }

	public List<String> getDynamicRecordSensorNames() { return otClass.getDynamicRecordSensorNames(); }

	public List<String> getStaticMessageSensorNames() { return otClass.getStaticMessageSensorNames(); }

	/**
	 * Adds the load state to the OtClass text so that log lines show the progress of loading.
	 */
	public String toString() {
		return otClass.toString() + ", State: " + _state;
	}
}
