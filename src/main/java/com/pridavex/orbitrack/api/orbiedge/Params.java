/*
 * Holds shared constants for the orbiedge layer: a timestamp pattern, the default local endpoint,
 * a not-available marker, delays and a debug flag.
 */
package com.pridavex.orbitrack.api.orbiedge;

import com.pridavex.orbitrack.api.thread.ThreadCode;

public class Params {
	public static final String TIMESTAMP_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss";
	public static final int DEFAULT_PORT = 17015;
	public static final String DEFAULT_ADDRESS = "127.0.0.1";
	public static final int VAL_NOT_AVAILABLE = -99;
	public static final int DELAY_KEEP_ALIVE = 10000;
	public static final int DELAY_PENDING_REQUEST = 9000; // 9 sec
	public static final boolean TIMER_DEBUG = false;	
	
	/**
	 * Not final, so the recipient of Manager results can be reassigned at runtime.
	 */
	public static ThreadCode USER_THREAD_ID = ThreadCode.THREAD_ID_APPLI;
}
