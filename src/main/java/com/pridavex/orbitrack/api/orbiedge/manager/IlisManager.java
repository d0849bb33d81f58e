package com.pridavex.orbitrack.api.orbiedge.manager;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.api.orbiedge.business.Ilis;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassField;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.ClassSensor;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisData;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisDataInt;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisRecord;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisSensorList;
import com.pridavex.orbitrack.api.orbiedge.data.ClassTable;
import com.pridavex.orbitrack.api.orbiedge.data.IlisTable;
import com.pridavex.orbitrack.api.orbiedge.event.model.EdgeEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisDataEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisRecordsDataEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.IlisTypeNDataEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.RecordEvent;
import com.pridavex.orbitrack.api.orbiedge.event.model.SensorsEvent;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisAbstractNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisRecordsNotification;
import com.pridavex.orbitrack.api.thread.Message;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To ease ILIS message processing.
 */
public class IlisManager {
	/**
	 * Checked with != in processRecord, so a name skips date parsing only when it is this very
	 * constant.
	 */
	private static final String TSTAMP_NOT_FOUND = "";
	private static Logger logger = LoggerFactory.getLogger(IlisManager.class);
	private static boolean debugPerformance = true;
	
	/**
	 * No time zone in the pattern, so values parse in the JVM default zone, to whole seconds. This
	 * one instance is shared by every call.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	private static Logger getLogger(){
		return logger;
	}
	
	/**
	 * This data will come from OrbiEdge.
	 * 
	 * ILIS processing will consist on:
	 *  1. Create/update Ilis itself with related notification element (Fields)
	 *  2. Create/update IlisSensor
	 *  
	 *  If there are data records, process them:
	 *  
	 *  3. Create IlisRecord for each one of them.
	 * 
	 * Nothing is processed if the ILIS class is unknown.
	 * 
	 * @param manager
	 * @param ilisEvent
	 * @return notification built from the event, or null
	 */
	public static Message process(Manager manager, IlisEvent ilisEvent) {

		ClassTable classes = manager.getClassTable();
		IlisTable ilises = manager.getIlisTable();
		IlisAbstractNotification notification = null;
		StringBuilder performanceLogMessage = null;
		if(debugPerformance){
			performanceLogMessage = new StringBuilder();
			performanceLogMessage.append("-PROCESSING- data: ilis");
		}
				
		/*
		 * BUSINESS OBJECTS CREATION
		 */
		IlisDataEvent ilisDataEvent = ilisEvent.getIlisData();
		int classId = ilisDataEvent.getClassId();
		ClassOrbitrack cls = classes.get(classId);
		
		// An unknown class id creates nothing and returns null. The performance line is still
		// logged.
		if(cls!=null ){

			/**
			 * CREATE/UPDATE ILIS AND ITS RECORDS
			 */
			String ilisId = ilisDataEvent.getId(); 
			Ilis ilis = ilises.get(ilisId);
			
			if (ilis == null) {
				ilis = new Ilis(ilisId, classId);
				ilises.put(ilisId, ilis);
				
			} else {
				// An ILIS reported under a new class id keeps its stored data and just takes the
				// new class.
				if (ilis.getClassID() != classId) ilis.setClassID(classId);
			}
			
			if(ilisDataEvent instanceof IlisTypeNDataEvent) {
				notification = processNotification((IlisTypeNDataEvent) ilisDataEvent, 
						ilis, classes, ilisEvent.getEdgeEvent(), performanceLogMessage, ilisEvent.getRssi());
					
			} else if(ilisDataEvent instanceof IlisRecordsDataEvent)
				notification = processNotification((IlisRecordsDataEvent) ilisDataEvent, 
						ilis, classes, ilisEvent.getEdgeEvent(), performanceLogMessage, ilisEvent.getRssi());
			}
		
		if(debugPerformance)
			getLogger().info(performanceLogMessage.toString());
		
		return notification;
	}

	/**
	 * This notification is the most complex as it has fields, sensors and records.
	 * @param ilisTypeNEvent
	 * @param ilis
	 * @param classes
	 * @param edgeEvent
	 * @param performanceLogMessage
	 * @param rssi
	 * @return
	 */
	private static IlisNotification processNotification(
			IlisTypeNDataEvent ilisTypeNEvent, Ilis ilis, ClassTable classes,
			EdgeEvent edgeEvent, StringBuilder performanceLogMessage, byte rssi) {

		int classId = ilis.getClassID();
		// Class 0 is the user-defined class. Fields and sensors missing from the ILIS class get
		// their definition from it.
		ClassOrbitrack userDefinedClass = classes.get(0);
		ClassOrbitrack ilisClass = classes.get(classId);
		// fall back to the edge event timestamp when the ILIS data has none
		Date timestamp_n = ilisTypeNEvent.getTimestamp();
		if (timestamp_n == null) timestamp_n = edgeEvent.getTimestamp();
		
		// Must run after the fallback so that the rssi and notification timestamps are never null.
		ilis.update_rssi(rssi, timestamp_n);
		
		// notification to be sent
		IlisNotification notif = new IlisNotification(ilis.getId(),
				ilis.getClassID(), ilis.getNickname(), ilis.get_rssi(), timestamp_n.getTime(), 
				edgeEvent.getEquipmentId());
		
		// -99 marks a value that was not set in the event
		int miss = ilisTypeNEvent.getMiss();
		// -99 means the value was not sent. The stored value stays as it is and the notification
		// leaves it unset. The same rule holds for battery, alarm, firmware and status below.
		if(miss != -99){
			ilis.update_miss(miss, timestamp_n);  
			notif.setMiss( miss );
		}

		byte battery = ilisTypeNEvent.getBattery();
		if(battery != -99){
			ilis.update_battery(battery, timestamp_n);
			notif.setBattery( battery );
		}
		
		byte alarm = ilisTypeNEvent.getAlarm();
		if(alarm != -99){ 
			ilis.update_alarm(alarm, timestamp_n);
			notif.setAlarm( alarm );
		}
		
		int firmware = ilisTypeNEvent.getFirmware();
		if(firmware != -99){ 
			ilis.update_firmware(firmware, timestamp_n);
			notif.setFirmware( firmware );
		}
		
		int status = ilisTypeNEvent.getStatus();
		if(status != -99){ 
			ilis.update_status(status, timestamp_n);
			notif.setStatus( status );
		}
				
		processFields(ilis, ilisTypeNEvent, userDefinedClass, ilisClass, timestamp_n, notif);
		// Fields and sensors are applied before the record. processSensors stops at the first
		// sensor defined in neither class, so later sensors are neither stored nor notified.
		processSensors(ilis.getSensors(), ilisTypeNEvent.getSensors(), userDefinedClass, ilisClass, timestamp_n, notif);

		/**
		 * RECORD EVENT
		 */
		RecordEvent recordEvent = ilisTypeNEvent.getRecord();

		/*
		 * IF there is no record or record contains no sensors, just an 'I_' event has been
		 * received. Otherwise, create an IlisRecord with data received in record
		 */
		if (recordEvent == null || recordEvent.getSensors().getDescriptions().isEmpty()){
			// No record sensors makes this a TYPE_I message. A record's index is still reported as
			// the last event.
			notif.setType(IlisNotification.MessageType.TYPE_I);
			if (recordEvent != null ){
				notif.setLastEvent(recordEvent.getIndex());
			}
		} else {
			String descriptionName;
			if (recordEvent.getTimestamp() == null) {
				// If no sensor is of type "tstamp", this is TSTAMP_NOT_FOUND and the record keeps
				// timestamp_n.
				descriptionName = getDescriptionFirstSensorTstamp(recordEvent.getSensors().getDescriptions(), userDefinedClass, ilisClass);
			} else {
				// if there is a timestamp in the record event, use it as is
				timestamp_n = recordEvent.getTimestamp();
				descriptionName = TSTAMP_NOT_FOUND;
			}

			// build record with received record info
			IlisRecord ilisRecord = processRecord(recordEvent, descriptionName, timestamp_n, userDefinedClass, ilisClass);

			// update ilis
			ilis.updateRecord(ilisRecord);

			// update notification
			notif.setRecord(ilisRecord);
	
			notif.setType(IlisNotification.MessageType.TYPE_N);
		}

		return notif;
	}

	/**
	 * All data records are processed together and returned in a single notification.
	 * @param ilisRecordsDataEvent
	 * @param ilis
	 * @param classes
	 * @param edgeEvent
	 * @param performanceLogMessage
	 * @param rssi
	 * @return
	 */
	private static IlisRecordsNotification processNotification(
			IlisRecordsDataEvent ilisRecordsDataEvent, Ilis ilis, ClassTable classes,
			EdgeEvent edgeEvent, StringBuilder performanceLogMessage, byte rssi) {

		// notification to be sent
		IlisRecordsNotification notif = new IlisRecordsNotification(ilis.getId(),
				ilis.getClassID(), ilis.getNickname(), edgeEvent.getEquipmentId());

		//process ilis records
		int classId = ilis.getClassID();
		ClassOrbitrack userDefinedClass = classes.get(0);
		ClassOrbitrack ilisClass = classes.get(classId);
		
		long msecs = debugPerformance ? System.currentTimeMillis():0;
		List<RecordEvent> recordsEvent = ilisRecordsDataEvent.getDynamicRecords();
		String tstamp_field = "";
		// The list must not be empty. Only the first record decides whether a timestamp sensor is
		// looked up, and that name is then used for every record.
		if (recordsEvent.get(0).getTimestamp() == null)
			tstamp_field = getDescriptionFirstSensorTstamp(ilisRecordsDataEvent.getDynamicRecords().get(0).getSensors().getDescriptions(), ilisClass, userDefinedClass);

		// Process every received dynamic record
		for(RecordEvent recordData : recordsEvent){
			// build record with received record info
			IlisRecord ilisRecord = processRecord(recordData, tstamp_field,
					recordData.getTimestamp() != null ? recordData.getTimestamp() : edgeEvent.getTimestamp(),
					userDefinedClass, ilisClass);
			
			// update notification
			notif.addRecord(ilisRecord);
		}
		
		if(debugPerformance)
			performanceLogMessage.append("DYNAMIC RECORDS, size: " + recordsEvent.size() + ",time: " + (System.currentTimeMillis()-msecs)+"ms");
		
		return notif;
	}
	
	/**
	 * Builds an IlisRecord from a record event. If a timestamp sensor name is given,
	 * the record timestamp is parsed from that sensor value; otherwise (or if parsing
	 * fails) the given timestamp is used.
	 *   
	 * @param recordEvent
	 * @param tstamp_field
	 * @param timestamp
	 * @param userDefinedClass 
	 * @param ilisClass
	 * @return
	 */
	private static IlisRecord processRecord(RecordEvent recordEvent,
											 String tstamp_field, Date timestamp, ClassOrbitrack userDefinedClass, ClassOrbitrack ilisClass) {
		IlisRecord ilisRecord = new IlisRecord();

		
		if (tstamp_field != TSTAMP_NOT_FOUND) {
			try {
				// On a ParseException the timestamp passed in is kept.
				synchronized (dateFormat) {
					timestamp = dateFormat.parse(recordEvent.getSensors().get(new StringBuilder(tstamp_field)));
				}
			} catch (ParseException e) {
			
			}
		}
		ilisRecord.setIndex(recordEvent.getIndex());
		ilisRecord.setTimestamp(timestamp);
		// Sensor values are stamped with the parsed record time. A null notification means nothing
		// is collected here.
		processSensors(ilisRecord.getSensors(), recordEvent.getSensors(), userDefinedClass, ilisClass, timestamp, null);
		return ilisRecord;
	}
	
	/**
	 * Update Ilis fields and fill notification with the modified ones
	 * @param ilis
	 * @param ilisTypeNEvent
	 * @param userDefinedClass
	 * @param ilisClass
	 * @param timestamp
	 * @param notification
	 */
	public static void processFields(Ilis ilis, IlisTypeNDataEvent ilisTypeNEvent, ClassOrbitrack userDefinedClass,
			ClassOrbitrack ilisClass,  Date timestamp, IlisNotification notification) {
		
		/* if field is not found in ilis class, its definition is taken
		 * from user_defined class
		 */
		for(String fieldName : ilisTypeNEvent.getFieldsDescription()){
			
			String fieldValue = ilisTypeNEvent.getFieldValue(fieldName);
			
			IlisData fieldData = ilis.getField(fieldName);
			
			// non existing field in fields map	
			if(fieldData == null){ 	
				
			// get fields definitions from class
				ClassField fieldDefinition= ilisClass.getField(fieldName);
				// Every field must be defined in the ILIS class or the user-defined class, since
				// getDat() is called on the result.
				if (fieldDefinition == null){
					fieldDefinition = userDefinedClass.getField(fieldName);
				}
				
												
				fieldData = IlisData.createIlisData(fieldDefinition.getDat(), fieldName);
				
				ilis.addField(fieldData);
			}
			// The value is updated before cloning so that the notification carries the new value.
			// The stored object keeps changing with later events.
			fieldData.update_value(fieldValue, timestamp);
			
			// add field data update to notification (can't add directly, var must be reused)
			notification.addField(fieldData.clone());
			
			// special case field nickname
			if (fieldName.equals("FIE_NICKNAME")) {
				// FIE_NICKNAME is also kept on the Ilis, so later notifications are built with it.
				ilis.setNickname(fieldValue);
				notification.setNickname(fieldValue);
			}
		}
	}
	
	/**
	 * Update Ilis sensors and fill notification (if not null) with the modified ones.
	 * Stops at the first sensor that has no definition in either class.
	 * @param ilisSensorList
	 * @param sensors
	 * @param userDefinedClass
	 * @param ilisClass
	 * @param timestamp_n
	 * @param notification
	 */
	private static void processSensors(IlisSensorList ilisSensorList,
			SensorsEvent sensors,
			ClassOrbitrack userDefinedClass, ClassOrbitrack ilisClass,
			Date timestamp_n, IlisNotification notification) {
		
		for(StringBuilder sensorName : sensors.getDescriptions()){
			
			/**
			 * Calculate the data to set in field
			 */
			String sensorValue = sensors.get(sensorName);
			
			// non existing field in fields map
			IlisData sensorData = ilisSensorList.getSensor(sensorName.toString());
			
			if(sensorData == null) {
				
				ClassSensor fieldDefinition= ilisClass.getSensor(sensorName.toString());
				if (fieldDefinition == null){
					fieldDefinition = userDefinedClass.getSensor(sensorName.toString());
					// return, not continue: a sensor defined in neither class ends processing of
					// all remaining sensors.
					if (fieldDefinition == null) return;
				}

				sensorData = IlisData.createIlisData(
						fieldDefinition.getDat(), sensorName.toString());
				
				ilisSensorList.addSensor(sensorData);
			}

			// for class 69, SEN_NET_ADDR is held as an int value
			if (ilisClass.getId() == 69 && "SEN_NET_ADDR".equals(sensorName.toString())) {
				// For this class the definition must produce an IlisDataInt, and the value must be
				// an integer string, or parseInt throws NumberFormatException. update_value below
				// still receives the same string.
				IlisDataInt sensNetAddr = (IlisDataInt) sensorData;
				sensNetAddr.setValue(Integer.parseInt(sensorValue));
			}
			
			sensorData.update_value(sensorValue, timestamp_n);
			
			// Null when filling an IlisRecord, whose sensors are not notified one by one.
			if(notification != null)
				notification.addSensor(sensorData.clone());
		}
	}
	
	
	/*
	 * Returns the name of the first sensor whose definition is of type "tstamp",
	 * or TSTAMP_NOT_FOUND if none is found or a sensor has no definition.
	 */
	private static String getDescriptionFirstSensorTstamp(
			Set<StringBuilder> descriptions,  
			ClassOrbitrack userDefinedClass,
			ClassOrbitrack ilisClass) {
		
		for (StringBuilder description: descriptions) {
			// Here the user-defined class is tried first, the opposite order from processSensors.
			ClassSensor fieldDefinition = userDefinedClass.getSensor(description.toString());
			if (fieldDefinition == null) {
				fieldDefinition = ilisClass.getSensor(description.toString());
				// A sensor defined in neither class ends the search, even if a later one is a
				// timestamp.
				if (fieldDefinition == null) 
					return TSTAMP_NOT_FOUND;
			}
			// return first timestamp field found
			if (fieldDefinition.getDat().getTyp().equals("tstamp"))
				return description.toString();
		}
		return TSTAMP_NOT_FOUND ;
	}
}
