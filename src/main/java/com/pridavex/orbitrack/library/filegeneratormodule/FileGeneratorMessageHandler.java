/*
 * Message handler that is also told how each export ended.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.modulecommons.MessageHandler;

public interface FileGeneratorMessageHandler extends MessageHandler {

	void onExportEnd(ExportResult result);

}
