/*
 * Formats each java.util.logging record as text, and the level decides the shape. A record at any
 * level other than FINEST gets a header line with the record time, JVM memory figures, level,
 * source class and method. Its message follows on the next line, indented by a tab. A FINEST
 * record is written as its bare message plus a newline.
 */
package com.pridavex.orbitrack.api.logger;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class MyFormatter extends Formatter {	
	
	public MyFormatter(){
		super();
	}

	// this method is called for every log records
	public String format(LogRecord rec) {
		StringBuilder buf = new StringBuilder();
		
		Runtime runtime = Runtime.getRuntime();
		// Runtime reports bytes, so each figure is divided by 1024 and labelled "ko"; for example
		// 2097152 free bytes prints as "free: 2048ko".
		long free = runtime.freeMemory()/1024;
		long max = runtime.maxMemory()/1024;
		long total = runtime.totalMemory()/1024;
		
		if(rec.getLevel() != Level.FINEST) {
			// Only the getDate call is timed, and the gap is appended only when it exceeds 5 ms.
			long begin = System.currentTimeMillis();
			
			buf.append(getDate(rec.getMillis()));
			
			long end =  System.currentTimeMillis();
			buf.append(" (free: "+free+"ko");
			buf.append(", max: "+max+"ko");
			buf.append(", total: "+total+"ko)");
			buf.append(" ["+rec.getLevel()+"]");
			buf.append(" class: "+rec.getSourceClassName());
			buf.append(" - method: "+rec.getSourceMethodName());
			if((end - begin) > 5) buf.append(" - ecart: " + (end - begin));

			buf.append("\n\t" + rec.getMessage()+"\n");
			
		} else {
			buf.append(rec.getMessage()+"\n");
		}
		
		return buf.toString();
	}

	/**
	 * Builds "yyyy-MM-dd HH:mm:ss:SSS" in the default time zone, with a colon before the
	 * milliseconds.
	 */
	public String getDate(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		StringBuilder date = new StringBuilder();

		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to print January as "01".
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);
		
		date.append(year + "-");
		if (month < 10)
			date.append("0");
		date.append(month + "-");
		if (day < 10)
			date.append("0");
		date.append(day + " ");
		if (hour < 10)
			date.append("0");
		date.append(hour + ":");
		if (minute < 10)
			date.append("0");
		date.append(minute + ":");
		if (second < 10)
			date.append("0");
		date.append(second + ":");
		// Pads milliseconds to three digits, so 7 gives "007" and 45 gives "045".
		if (millisecond < 10)
			date.append("00");
		else if (millisecond < 100)
			date.append("0");
		date.append(millisecond);
		
		return date.toString();
	}
	
}
