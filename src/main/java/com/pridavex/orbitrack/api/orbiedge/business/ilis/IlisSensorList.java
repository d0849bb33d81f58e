package com.pridavex.orbitrack.api.orbiedge.business.ilis;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class IlisSensorList.
 */
public class IlisSensorList implements Cloneable 
{
	/** the sensor list */
	private List<IlisData<?>> _sensorList;

	/**
	 * Default Constructor.
	 */
	public IlisSensorList() 
	{
		_sensorList = new ArrayList<IlisData<?>>();
	}

	/**
	 * Gets the sensor at "index" position.
	 *
	 * @return the sensor
	 */
	public IlisData<?> getSensor(int index) 
	{
		// Throws IndexOutOfBoundsException outside 0 to size()-1.
		return _sensorList.get(index);
	}

	/**
	 * Adds the sensor.
	 *
	 * @param sensor
	 *            the sensor
	 */
	public void addSensor(IlisData<?> sensor) 
	{
		if (sensor != null) 
		{
			// Nulls are dropped, so lookups can call getDescription on every entry.
			_sensorList.add(sensor);
		}
	}

	/**
	 * Gets the sensor based on its description.
	 *
	 * @param description
	 *            the sensor description
	 * @return the sensor or null if not found.
	 */
	public IlisData<?> getSensor(String description) 
	{
		IlisData<?> result = null;
		int len = _sensorList.size();
		boolean stillToBeFound = true;

		for (int i = 0; i < len && stillToBeFound; i++) 
		{
			IlisData<?> s = _sensorList.get(i);
			// With duplicate descriptions the first one added wins. A sensor whose description is
			// null throws here.
			if (s.getDescription().equals(description)) 
			{
				stillToBeFound = false;
				result = s;
			}
		}

		return result;
	}

	/**
	 * Returns the number of sensors.
	 * 
	 * @return the size
	 */
	public int size() 
	{
		return _sensorList.size();
	}

	@SuppressWarnings("unchecked")
	public IlisSensorList clone() 
	{
		IlisSensorList result = null;

		try 
		{
			result = (IlisSensorList) super.clone();
			// A fresh list with cloned entries, so neither copy sees changes to the other's
			// sensors.
			result._sensorList = new ArrayList<IlisData<?>>();

			for (IlisData<?> s : this._sensorList) 
			{
				result._sensorList.add((IlisData<?>) s.clone());
			}
		}
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
			System.exit(1);
		}

		return result;
	}

	public String toString() 
	{
		StringBuilder result = new StringBuilder();
		int len = _sensorList.size();
		if (len != 0) 
		{
			// An empty list yields an empty string. Otherwise entries follow a leading "; Sensors:
			// " and are separated by commas.
			result.append("; Sensors: ");
			result.append(_sensorList.get(0).toString());
			for (int i = 1; i < len; i++) 
			{
				result.append(",");
				result.append(_sensorList.get(i).toString());
			}
		}

		return result.toString();
	}
}
