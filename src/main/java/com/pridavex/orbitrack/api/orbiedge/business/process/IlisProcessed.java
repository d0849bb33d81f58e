package com.pridavex.orbitrack.api.orbiedge.business.process;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class IlisProcessed.
 */
public class IlisProcessed {
	
	/** The timestamp format. */
	private final static String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss";

	/** the Ilis identifier */
	private String _ilisId;

	/** the time stamp */
	private Date timestamp;
	
	/**
	 * Default Constructor.
	 */
	public IlisProcessed(String ilisId, Date timestamp)
	{
		_ilisId = ilisId;
		this.timestamp = timestamp;
	}
	
	/**
	 * Gets Ilis identifier.
	 * 
	 * @return the ilis identifier
	 */
	public String getIlisID(){
		return _ilisId;
	}
	
	/**
	 * Sets Ilis identifier.
	 *
	 * @param id			the identifier to set
	 */
	public void setIlisID(String id){
		_ilisId = id;
	}
	
	/**
	 * Gets timestamp.
	 * 
	 * @return the timestamp
	 */
	public Date getTimestamp(){
		return timestamp;
	}
	
	/**
	 * Sets timestamp.
	 *
	 * @param timestamp the timestamp to set
	 * @throws ParseException 
	 */
	public void setTimestamp(String timestamp) throws ParseException{
		// A new formatter is created per call. The pattern has no zone, so the text is read in the
		// default time zone. A ParseException leaves the timestamp unchanged.
		SimpleDateFormat dateFormat = new SimpleDateFormat(timestampFormat);
		this.timestamp = dateFormat.parse(timestamp);
	}
	
	/**
	 * Sets timestamp.
	 *
	 * @param timestamp the timestamp to set
	 * @throws ParseException 
	 */
	public void setTimestamp(Date timestamp) throws ParseException{
		this.timestamp = timestamp;
	}

	public String toString(){
		StringBuilder result=new StringBuilder();
		
		// The timestamp prints through Date.toString, not in the parsing pattern, and shows "null"
		// when unset.
		result.append("Ilis ID: ").append(_ilisId).append("; ");
		result.append("Timestamp: ").append(timestamp);
		
		return result.toString();
	}
}
