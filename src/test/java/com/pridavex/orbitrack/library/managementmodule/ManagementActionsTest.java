/*
 * Checks ManagementModule's answers to add-action messages. A module name that is not registered
 * gives add_action_error with the name as payload. A module whose readConfiguration throws gives
 * module_run_error and leaves no modules_status entry. Once a row exists under
 * component_configured, a reboot starts it and its status becomes running. Configured is that
 * module: it starts only when it is given a non-empty configuration.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.Module;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What ManagementModule answers when an action cannot be done, and how a reboot starts a stopped module. */
public class ManagementActionsTest {

	/** Starts only once its configuration is in static data. */
	static class Configured extends Module {
		Configured() throws Exception {
		}

		@Override
		public void readConfiguration(List<StaticData> config) throws Exception {
			// An empty list makes the start fail; the row inserted under component_configured
			// later in the test lets it pass.
			if (config.isEmpty()) {
				throw new Exception("no configuration");
			}
		}

		@Override
		public String getModuleId() {
			return "configured";
		}

		@Override
		public void onMessageReceived(GenericMessage message) {
		}

		@Override
		public List<StaticData> getDefaultConfiguration() {
			return null;
		}
	}

	@Test
	public void answersErrorsForUnknownOrUnstartableModulesAndRebootsAStoppedOne() throws Exception {
		OffAndroid.sqlite();
		Probe probe = new Probe();
		ManagementModule.getInstance().addModule(probe);
		ManagementModule.getInstance().addModule(new Configured());
		// The probe must be running before it can send actions and get their answers.
		probe.startThread();
		probe.waitModuleIsStarted(5000);

		GenericMessage error = act(probe, "nobody", "run");
		assertEquals("add_action_error", error.getMessageTopic());
		assertEquals("nobody", error.getPayload());

		assertEquals("module_run_error", act(probe, "configured", "run").getMessageTopic());
		// A failed run leaves no status entry for the module.
		assertNull(StaticDataModule.getSingleStaticData("modules_status", "configured"));

		StaticDataModule.insertSingleInStaticDataDB("component_configured", "period", "60");
		// The configuration row inserted before this reboot is what lets the module start this
		// time.
		assertEquals("module_reboot", act(probe, "configured", "reboot").getMessageTopic());
		assertEquals("running", StaticDataModule.getSingleStaticData("modules_status", "configured").getValue());
	}

	private static GenericMessage act(Probe probe, String module, String action) throws InterruptedException {
		return probe.ask(new AddManagementActionMessage(Probe.ID, new ActionEnCours(module, action)));
	}
}
