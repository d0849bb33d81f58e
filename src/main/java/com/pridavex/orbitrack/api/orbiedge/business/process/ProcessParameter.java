package com.pridavex.orbitrack.api.orbiedge.business.process;

/**
 * The class ProcessParameter.
 */
public class ProcessParameter {
	
	/** parameter's type */
	private String _type;
	
	/** parameter's value */
	private Object _value;
	
	/** 
	 * Default Constructor.
	 */
	public ProcessParameter() {
		super();
	}
	
	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the type to set
	 */
	public void setType(String type) {
		_type = type;
	}
	
	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public Object getValue() {
		return _value;
	}
	
	/**
	 * Sets the value.
	 *
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		// Any object is accepted; nothing here checks it against the type set with setType.
		_value = value;
	}
}
