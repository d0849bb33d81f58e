/*
 * Signals a radio scan error from the monitor module, with no destination and no payload.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

public class RadioScanErrorMessage extends GenericMessage {
    public RadioScanErrorMessage() {
        super("error_radio_scan", OrbiEdgeMonitor.getModuleStaticId(), null, null);
    }
}
