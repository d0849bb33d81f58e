/*
 * String constants naming two module roles.
 */
package com.pridavex.orbitrack.library.modulecommons;

public class ModuleRoles {
	public static final String FILE_GENERATOR = "file_generator";
	public static final String DATA_LOGGER = "data_logger";
}
