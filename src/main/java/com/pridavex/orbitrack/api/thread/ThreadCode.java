package com.pridavex.orbitrack.api.thread;

/**
 * Identifiers of the threads of the OrbiEdge API. A Message is routed by ThreadManager to the queue
 * of the thread registered under its recipient code.
 */
public enum ThreadCode {
	/** The Orbiedge client thread (Manager). */
	THREAD_ID_OC,
	/** The user (application) thread that receives the replies and notifications. */
	THREAD_ID_APPLI
}
