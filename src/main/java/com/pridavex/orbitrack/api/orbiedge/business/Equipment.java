package com.pridavex.orbitrack.api.orbiedge.business;

import java.util.UUID;

/**
 * The Class Equipment is the representation of the physical equipment (Timeslot).
 * The equipment has an id that is associated to the orbiedge, a name, a type,
 * a communication port, and a state.
 */
public class Equipment {

	public enum EquipmentState {
		STARTED, START_IN_PROGRESS, STOPPED, STOP_IN_PROGRESS
	};

	private int _id;
	private String _name;
	private int _type;
	private String _comPort;
	private String _comPort2;
	private int _comPortDataRateBps;
	/**
	 * Null until a state method or setState runs, because no constructor sets it.
	 */
	private EquipmentState _state;
	/**
	 * Null until setRequestUUID is called.
	 */
	private UUID _requestUUID;

	/**
	 * Instantiates a new equipment.
	 * @param id the id of the equipment in the Module of Orbiedge.
	 */
	public Equipment(int id) {
		// Name, ports and state stay null, and type and data rate stay 0.
		this._id = id;
	}

	/**
	 * Instantiates a new equipment.
	 * Call constructor with one com port.
	 * 
	 * @param id the id of the equipment in Module of Orbiedge.
	 * @param name the name of the equipment.
	 * @param type the type of the equipment.
	 * @param comPort the communication port attached to the equipment.
	 * @param baudRate the ISM speed baudRate.
	 */
	public Equipment(int id, String name, int type, String comPort, int baudRate) {
		this._id = id;
		this._name = name;
		this._type = type;
		this._comPort = comPort;
		// A null second port marks a single-port equipment, and toString then omits it.
		this._comPort2 = null; // One port
		this._comPortDataRateBps = baudRate;
	}
	
	/**
	 * Instantiates a new equipment.
	 * Call constructor with a second com port.
	 * 
	 * @param id the id of the equipment in Module of Orbiedge.
	 * @param name the name of the equipment.
	 * @param type the type of the equipment.
	 * @param comPort the communication port attached to the equipment.
	 * @param comPort2 the second communication port.
	 * @param baudRate the ISM speed baudRate.
	 */
	public Equipment(int id, String name, int type, String comPort, String comPort2, int baudRate) {
		// Passing a null comPort2 gives the same result as the single-port constructor.
		this(id, name, type, comPort, baudRate);
		this._comPort2 = comPort2;
	}

	/**
	 * Change the status of this equipment to START IN PROGRESS.
	 */
	public void startInProgress() {
		// The state methods overwrite the state without checking the current one, so any
		// transition is allowed, including a repeat.
		this._state = EquipmentState.START_IN_PROGRESS;
	}

	/**
	 * Change the status of this equipment to STARTED.
	 * 
	 * @remarks the equipment has been started
	 */
	public void start() {
		this._state = EquipmentState.STARTED;
	}

	/**
	 * Change the status of this equipment to STOP IN PROGRESS.
	 */
	public void stopInProgress() {
		this._state = EquipmentState.STOP_IN_PROGRESS;
	}

	/**
	 * Change the status of this equipment to STOPPED.
	 * 
	 * @remarks the equipment has been stopped
	 */
	public void stop() {
		this._state = EquipmentState.STOPPED;
	}

	/**
	 * Gets the id of this equipment.
	 * 
	 * @return the id
	 */
	public int getId() {
		return _id;
	}

	/**
	 * Sets the id of this equipment.
	 * 
	 * @param id the id to set
	 */
	protected void setId(int id) {
		this._id = id;
	}

	/**
	 * Gets the name of this equipment.
	 * 
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the name of this equipment.
	 * 
	 * @param name the name to set
	 */
	public void setName(String name) {
		this._name = name;
	}

	/**
	 * Checks the type of this equipment.
	 * 
	 * @param type the type to check
	 * 
	 * @return true, if successful
	 */
	public static boolean checkType(String type) {
		// Only null and "" fail; any other string, even blanks, passes.
		return (type != null && !type.equals(""));
	}

	/**
	 * Check the type of this equipment.
	 * 
	 * @param type the type to check
	 * 
	 * @return true, if successful
	 */
	public static boolean checkType(int type) {
		// Only an upper bound is checked: 7 passes, 8 fails.
		return type <= 7;
	}

	/**
	 * Gets the type of this equipment.
	 * 
	 * @return the type
	 */
	public int getType() {
		return _type;
	}

	/**
	 * Sets the type of this equipment.
	 * 
	 * @param type the type to set
	 */
	public void setType(int type) {
		this._type = type;
	}

	/**
	 * Gets the communication port of this equipment.
	 * 
	 * @return the comPort
	 */
	public String getComPort() {
		return _comPort;
	}

	/**
	 * Sets the communication port of this equipment.
	 * 
	 * @param comPort the comPort to set
	 */
	public void setComPort(String comPort) {
		this._comPort = comPort;
	}

	/**
	 * Checks the communication port of this equipment.
	 * 
	 * @param comPort the com port
	 * 
	 * @return always true
	 */
	public static boolean checkComPort(String comPort) {
		return true;
	}

	/**
	 * Gets the communication port2 of this equipment.
	 * 
	 * @return the comPort
	 */
	public String getComPort2() {
		return _comPort2;
	}

	/**
	 * Sets the communication port2 of this equipment.
	 * 
	 * @param comPort2 the comPort2 to set
	 */
	public void setComPort2(String comPort2) {
		this._comPort2 = comPort2;
	}

	/**
	 * Gets the communication port data rate bps.
	 * 
	 * @return the comPortDataRateBps
	 */
	public int getComPortDataRateBps() {
		return _comPortDataRateBps;
	}

	/**
	 * Sets the communication port data rate bps of this equipment.
	 * 
	 * @param baudRate the comPortDataRateBps to set
	 */
	public void setComPortDataRateBps(int baudRate) {
		this._comPortDataRateBps = baudRate;
	}

	/**
	 * Gets the state of this equipment.
	 * 
	 * @return the state
	 */
	public EquipmentState getState() {
		return _state;
	}

	/**
	 * Sets the state of this equipment.
	 * 
	 * @param state the state to set
	 */
	public void setState(EquipmentState state) {
		this._state = state;
	}

	/**
	 * Gets the UUID of the request that has modified this equipment.
	 * 
	 * @return the requestUUID
	 */
	public UUID getRequestUUID() {
		return _requestUUID;
	}
	
	/**
	 * Sets the UUID of the request that has modified this equipment.
	 * 
	 * @param requestUUID the requestUUID to set
	 */
	public void setRequestUUID(UUID requestUUID) {
		this._requestUUID = requestUUID;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder bld = new StringBuilder();
		bld.append("Equipment[").append("id: ").append(_id);
		bld.append("; name: ").append(_name);
		bld.append("; type: ").append(_type);
		// Can have 1 or two communication ports
		bld.append("; Port Com: ").append(_comPort);
		// Omitted entirely when there is only one port.
		if (_comPort2 != null)
			bld.append("; Port Com2: ").append(_comPort2);
		
		bld.append("; ISM Data Rate Bps: ").append(_comPortDataRateBps);
		bld.append("; state: ").append(_state);
		bld.append("]");
		return bld.toString();
	}
}
