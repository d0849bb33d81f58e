/*
 * Issues sequential local process ids and checks incoming ids against stored per-range marks, with
 * both methods serialized on one lock. getNextLocalId reads "last_local_id" only on its first
 * call, then increments the in-memory counter; checkProcessId rejects an id not above the stored
 * mark and stores it.
 */
package com.pridavex.orbitrack.library.utils;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;

public class ProcessIdManager {

    /**
     * Stays null until the first getNextLocalId call; with no stored value the first id returned
     * is 1.
     */
    private static Integer lastProcessId = null;
    private static final Object lock = new Object();

    public static int getNextLocalId() throws Exception {
        synchronized (lock) {
            if (null == lastProcessId) {

                StaticData staticDataId = StaticDataModule.getSingleStaticData("global_config", "last_local_id");
                if (null == staticDataId) {
                    lastProcessId = 0;
                } else {
                    lastProcessId = Integer.parseInt(staticDataId.getValue());
                }
            }

            lastProcessId = lastProcessId + 1;
            return lastProcessId;
        }
    }

    public static void checkProcessId(Integer processId) throws Exception {
        synchronized (lock) {
            // Ids below 1000000 are local ids, the others are remote ids
            String configKey = (processId < 1000000 ? "last_local_id" : "last_remote_id");

            StaticData staticDataId = StaticDataModule.getSingleStaticData("global_config", configKey);

            if (null != staticDataId) {
                Integer lastSavedId = Integer.valueOf(staticDataId.getValue());

                // Equal ids are rejected too: stored 500 rejects 500 and accepts 501.
                if (lastSavedId >= processId)
                    throw new Exception("Identifiant déjà utilisé : " + processId);
            }

            StaticDataModule.insertSingleInStaticDataDB("global_config", configKey, processId);
        }
    }

}
