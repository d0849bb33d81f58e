package com.pridavex.orbitrack.api.orbiedge.business.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class <b>ProcessExecution</b> handles information related to the last Process execution.
 */
public class ProcessExecution
{
	/** the execution identifier, 0 if empty */
	private int _id = 0;
	
	/** the ilis's equipement identifier, 0 if empty */
	private int _equipmentId = 0;
	
	/** the date and time when the execution has started, null if empty) */
	private Date _startTimestamp = null;

	/** the date and time when the execution has stopped, null if empty*/
	private Date _stopTimestamp = null;
	
	/** The processing state. 
	 * @see ProcessState
	 */
	private ProcessState _state;
	
	/** the list of unprocessed ilis (identifiers) */
	private List<Long> _ilisToProcess;
	
	/** the list of processed ilis data */
	private List<IlisProcessed> _ilisProcessedList;

	/**
	 * Instantiates a new process execution.
	 */
	public ProcessExecution() {
		// The list of ilis to process stays null until setIlisToProcess. The state stays null
		// until setState.
		_ilisProcessedList = new ArrayList<IlisProcessed>();
	}
	
	/**
	 * Gets the identifier.
	 * 
	 * @return the identifier
	 */
	public int getId()
	{
		return _id;
	}

	/**
	 * Sets the identifier.
	 * 
	 * @param id
	 *            the new identifier
	 */
	public void setId(int id)
	{
		this._id = id;
	}
	
	/**
	 * Gets the equipment's identifier.
	 * 
	 * @return the equipment's identifier
	 */
	public int getEquipmentId()
	{
		return _equipmentId;
	}

	/**
	 * Sets the equipment's identifier.
	 * 
	 * @param equipmentId	the new equipment's identifier
	 */
	public void setEquipmentId(int equipmentId)
	{
		this._equipmentId = equipmentId;
	}	

	/**
	 * Gets start timestamp.
	 * 
	 * @return the starting timestamp (null if empty)
	 */
	public Date getStartTimestamp(){
		return _startTimestamp;
	}
	
	/**
	 * Sets starting timestamp.
	 *
	 * @param timestamp the new starting timestamp
	 */
	public void setStartTimestamp(Date timestamp){
		_startTimestamp = timestamp;
	}
	
	/**
	 * Gets the state.
	 * @return the state
	 */
	public ProcessState getState() {
		return _state;
	}
	
	/**
	 * Sets the state.
	 *
	 * @param state the state to set
	 */
	public void setState(ProcessState state) {
		_state = state;
	}

	/**
	 * Returns the timestamp when the process execution has stopped
	 */
	public Date getStopTimestamp() {
		return _stopTimestamp;
	}
	
	/** 
	 * Sets the stopping time of the process execution.
	 */
	public void setStopTimestamp(Date date) {
		_stopTimestamp = date;
	}

	/**
	 * Adds a new ilis data.
	 * 
	 * @param data	the new IlisProcessed to add
	 */
	public void addIlisProcessed(IlisProcessed data){
		_ilisProcessedList.add(data);
	}
	
	/**
	 * Gets the ilis with the given identifier.
	 * 
	 * @param identifier	the ilis identifier
	 * @return the IlisProcessed data or null if not found
	 */
	public IlisProcessed getIlisProcessed(String identifier){
		IlisProcessed result = null;
		boolean stillToBeFound = true;
		int size = _ilisProcessedList.size();
		for (int i = 0; i<size && stillToBeFound; i++){
			IlisProcessed data = _ilisProcessedList.get(i);
			// Calling equals on the argument tolerates entries with a null id but throws if
			// identifier is null. The first match wins.
			if (identifier.equals(data.getIlisID())) {
				stillToBeFound = false;
				result = data;
			}
		}
		
		return result;
	}
	
	/**
	 * Check if there are some unprocessed ilis remaining.
	 * 
	 * @return true, if all the ilis has been processed
	 */
	public boolean ilisToProcessIsProcessed()
	{
		// Throws NullPointerException until setIlisToProcess has been called.
		return _ilisToProcess.isEmpty();
	}
	
	/**
	 * Removes the given id from the remaining ilis to be processed
	 * 
	 * @param id the id to be removed
	 */
	public void remove(long id)
	{
		int size = _ilisToProcess.size();
		boolean stillToBeFound = true;
		// Only the first matching id is removed. The loop stops right after, so the reduced size
		// is never read.
		for (int i = 0; i<size && stillToBeFound; i++)
		{
			Long l = _ilisToProcess.get(i);
			if (l.longValue() == id)
			{
				// Passing the Long object selects List.remove(Object). A primitive would be read
				// as an index and remove by position.
				_ilisToProcess.remove(l);
				stillToBeFound = false;
			}
		}
	}

	public void setIlisToProcess(List<Long> ilisToProcess) {
		// The caller's list is kept, not copied, so remove changes it too. Null becomes an empty
		// list, which counts as fully processed.
		_ilisToProcess = ilisToProcess;
		if (_ilisToProcess == null) {
			_ilisToProcess = new ArrayList<Long>();
		}
	}
	
	public String toString(){
		StringBuilder result=new StringBuilder();
		
		result.append("Execution[");
		result.append("Identifier: ").append(_id).append("; ");
		result.append("Equipment Id: ").append(_equipmentId).append("; ");
		result.append("State: ").append(_state).append("; ");
		result.append("StartTimestamp: ");
		if (_startTimestamp != null) {
			result.append(_startTimestamp.toString());			
		}
		else {
			result.append("<empty>");
		}
		
		result.append("; StopTimestamp: ");
		if (_stopTimestamp != null) {
			result.append(_stopTimestamp.toString());
		}
		else {
			result.append("<empty>");
		}
		
		int len = _ilisProcessedList.size();
		if (len != 0) {
			result.append("; IlisProcessed: ");
			for (int i=0; i<len; i++) {
				// Entries are numbered from 1.
				result.append((i+1) + " => (");
				result.append(_ilisProcessedList.get(i).toString()).append(") ");
			}
		}
		
		result.append("]");
		
		return result.toString();
	}
	
	/** The ProcessState Enumeration. */
	public static enum ProcessState
	{
		/** The process is running. */
		STARTED,
		/** The process is starting. */
		STARTING,
		/** The process is not running. */
		STOPPED,
		
		/** The process is stopping. */
		STOPPING
	}
}
