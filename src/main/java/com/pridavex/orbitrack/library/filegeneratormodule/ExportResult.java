/*
 * Outcomes an export can end with, handed to handlers through onExportEnd.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

public enum ExportResult {

	FINISHED,
	CANCELLED,
	STOPPED,
	ERROR

}
