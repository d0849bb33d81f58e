/*
 * Exposes a fixed revision identifier and date string through static getters.
 */
package com.pridavex.orbitrack.api.orbiedge;

public class Revision {
	private static final String _date = "27April2011";
	private static final String _id = "2.06";

	public static String getDate() {
		return _date;
	}

	public static String getId() {
		return _id;
	}
}
