/*
 * Groups a record's index, timestamp and sensor readings. clone copies the timestamp and builds a
 * new sensor list of cloned readings, so changing the copy does not touch the original.
 */
package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import java.util.Date;

/**
 * The Class IlisRecord.
 */
public class IlisRecord implements Cloneable 
{
	/** Default value when the index is not available */
	private final static int VAL_NOT_AVAILABLE = -99;
	
	/** the index. */
	private int _index;

	/** the timestamp. */
	private Date _timestamp;

	/** the list of IlisData */
	private IlisSensorList _sensorList;

	/**
	 * Default Constructor.
	 */
	public IlisRecord() 
	{
		// -99 marks an index that has not been set yet, and setIndex replaces it.
		_index = VAL_NOT_AVAILABLE;
		_timestamp = new Date(0);
		_sensorList = new IlisSensorList();
	}

	public int getIndex() 
	{
		return _index;
	}

	public void setIndex(int index) 
	{
		_index = index;
	}

	public Date getTimestamp() 
	{
		return _timestamp;
	}

	public void setTimestamp(Date timestamp) 
	{
		_timestamp = timestamp;
	}

	public IlisSensorList getSensors() 
	{
		// Returns the live list, not a copy, so sensors added through it belong to this record.
		return _sensorList;
	}

	public IlisRecord clone() 
	{
		IlisRecord result = null;

		try 
		{
			result = (IlisRecord) super.clone();
			if (_timestamp != null) 
			{
				result._timestamp = (Date) _timestamp.clone();
			}
			// Replaces the list reference that the shallow copy shares with a list whose IlisData
			// entries are clones.
			result._sensorList = _sensorList.clone();
		}
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}

		return result;
	}

	public String toString() 
	{
		StringBuilder result = new StringBuilder();
		result.append("; Record: (Index: ").append(_index).append(" ; Timestamp: ").append(_timestamp.toString());
		result.append(_sensorList.toString()).append(")");

		return result.toString();
	}
}
