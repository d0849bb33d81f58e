/*
 * Runs the library's Android start-up under Robolectric, then uses StaticDataModule's group/key
 * store directly on the database it creates, checking insert, overwrite, single-key delete and
 * whole-group delete.
 */
package com.pridavex.orbitrack.library.database;

import android.content.Context;

import com.pridavex.library.control.BumbleBeeActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** On Android: the static configuration store on the app's SQLite database, as initialize sets it up. */
@RunWith(RobolectricTestRunner.class)
public class StaticDataModuleAndroidTest {

    @Test
    public void storesReadsAndDeletesStaticDataInTheAppDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initialize must return 0, and it must create its database file in the app's files
        // folder.
        assertEquals(0, BumbleBeeActions.initialize(context));
        assertTrue(new File(context.getFilesDir(), "static_db_bumblebee").exists());
        // initialize's own first-run flag
        assertEquals("false", StaticDataModule.getSingleStaticData("component_bumblebee_library", "firstRun").getValue());

        StaticDataModule.insertSingleInStaticDataDB("component_test", "period", "600");
        assertEquals("600", StaticDataModule.getSingleStaticData("component_test", "period").getValue());
        // A second insert with the same group and key replaces the value rather than adding a row,
        // since the read then gives 300.
        StaticDataModule.insertSingleInStaticDataDB("component_test", "period", "300");
        assertEquals("300", StaticDataModule.getSingleStaticData("component_test", "period").getValue());
        StaticDataModule.deleteStaticData("component_test", "period");
        // A deleted key reads back as null, not as an empty entry.
        assertNull(StaticDataModule.getSingleStaticData("component_test", "period"));

        // no key: the whole group goes
        StaticDataModule.insertSingleInStaticDataDB("component_test", "a", "1");
        StaticDataModule.insertSingleInStaticDataDB("component_test", "b", "2");
        StaticDataModule.deleteStaticData("component_test", null);
        assertNull(StaticDataModule.getSingleStaticData("component_test", "a"));
        assertNull(StaticDataModule.getSingleStaticData("component_test", "b"));
    }
}
