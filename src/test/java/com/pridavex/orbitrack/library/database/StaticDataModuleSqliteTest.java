/*
 * Sets the library up on SQLite files through OffAndroid.sqlite and runs StaticDataModule against
 * them: batch and single inserts, reads after the connection is reopened, key listing, deletes,
 * and the drop of the dynamic database when no database version is stored.
 */
package com.pridavex.orbitrack.library.database;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.entities.StaticData;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Off Android on SQLite through JDBC: the static configuration store in a database file. */
public class StaticDataModuleSqliteTest {

	@Test
	public void storesReadsAndDeletesStaticDataInASqliteFile() throws Exception {
		File dir = OffAndroid.sqlite();
		// The file name is the path that sqlite configured, with .db appended.
		assertTrue(new File(dir, "static.db").isFile());
		assertEquals(Config.LIBRARY_VERSION, StaticDataModule.getSingleStaticData("orbitrackLibraryVersion", "libraryVersion").getValue());

		StaticDataModule.insertInStaticDataDB(Arrays.asList(new StaticData("g", "a", "1"), new StaticData("g", "b", "2")));
		// The int value is stored as text and overwrites a's 1 with 3, so the group still has two
		// rows.
		StaticDataModule.insertSingleInStaticDataDB("g", "a", 3);
		// kept in the file: a new connection reads the same rows
		DBManager.getInstance().close(EnvironmentConfig.staticDatabaseName);
		assertEquals(2, StaticDataModule.getStaticData("g", null).size());
		assertEquals("3", StaticDataModule.getSingleStaticData("g", "a").getValue());
		// Keys come back joined by semicolons, b before a, the order this assertion fixes after
		// a's overwrite.
		assertEquals("<sta grp=\"g\"><keys>b;a</keys></sta>", StaticDataModule.getStaticKeys("g", null).toString());

		StaticDataModule.deleteStaticData("g", "a");
		assertNull(StaticDataModule.getSingleStaticData("g", "a"));
		StaticDataModule.deleteStaticData("g", null);
		assertTrue(StaticDataModule.getStaticData("g", null).isEmpty());
		// The library version row is in another group, so deleting group g leaves it in place.
		assertEquals(Config.LIBRARY_VERSION, StaticDataModule.getSingleStaticData("orbitrackLibraryVersion", "libraryVersion").getValue());

		// with no database version stored, the dynamic database is dropped
		File dynamic = new File(dir, "dynamic.db");
		assertTrue(dynamic.createNewFile());
		StaticDataModule.createStaticDataTable();
		assertFalse(dynamic.exists());
	}
}
