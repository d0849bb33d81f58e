/*
 * Tests how MessageBus delivers messages among modules registered with the ManagementModule
 * singleton, using two kinds of fake module. The Queue subclasses A and B are registered but never
 * started, and their addMessageToQueue override records each delivery as topic@id instead of
 * queuing it, so the test can see exactly which messages reached which module. Failing is started,
 * so its own thread runs onMessageReceived, which throws every time and lets the test count
 * delivery attempts. Each test calls OffAndroid.sqlite() before it registers any module.
 */
package com.pridavex.orbitrack.library.modulecommons;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.managementmodule.ManagementModule;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How MessageBus routes among the modules registered with ManagementModule. */
public class MessageBusTest {

	/** Registered, never started: keeps what the bus queues for it. */
	abstract static class Queue extends Module {
		/**
		 * Holds entries such as "dynamic_data@7", which tie each delivery to the id sendMessage
		 * returned.
		 */
		final List<String> got = new ArrayList<>();

		Queue(String... topics) throws Exception {
			setModuleTopicsList(new ArrayList<>(Arrays.asList(topics)));
		}

		/**
		 * Records the message instead of queuing it, so nothing is handled and the list shows only
		 * what the bus routed here.
		 */
		@Override
		public void addMessageToQueue(GenericMessage message) {
			got.add(message.getMessageTopic() + "@" + message.getId());
		}

		@Override
		public void onMessageReceived(GenericMessage message) {
		}

		@Override
		public void readConfiguration(List<StaticData> config) {
		}

		@Override
		public List<StaticData> getDefaultConfiguration() {
			return null;
		}
	}

	static class A extends Queue {
		A() throws Exception {
			super("measurement_data");
		}

		@Override
		public String getModuleId() {
			return "a";
		}
	}

	static class B extends Queue {
		B() throws Exception {
			super("measurement_data", "dynamic_data");
		}

		@Override
		public String getModuleId() {
			return "b";
		}
	}

	/** Started: its handler fails on every message. */
	static class Failing extends Module {
		final AtomicInteger tries = new AtomicInteger();

		Failing() throws Exception {
		}

		@Override
		public String getModuleId() {
			return "failing";
		}

		@Override
		public void onMessageReceived(GenericMessage message) {
			tries.incrementAndGet();
			// The throw makes the bus retry the message once, so tries ends at 2, not 1.
			throw new IllegalStateException("malformed");
		}

		@Override
		public void readConfiguration(List<StaticData> config) {
		}

		@Override
		public List<StaticData> getDefaultConfiguration() {
			return null;
		}
	}

	@Test
	public void aMessageWhoseHandlerFailsIsRetriedOnceThenDropped() throws Exception {
		OffAndroid.sqlite();
		Failing failing = new Failing();
		ManagementModule.getInstance().addModule(failing);
		failing.startThread();
		MessageBus.sendMessage(new GenericMessage("any", "a", "failing", null));
		// Gives the started thread time for the first attempt and the single retry before the
		// count is read.
		Thread.sleep(500);
		assertEquals(2, failing.tries.get());
		failing.stopThread(true);
	}

	@Test
	public void broadcastsToOtherSubscribersAndDirectsToTheDestinationOnly() throws Exception {
		OffAndroid.sqlite();
		A a = new A();
		B b = new B();
		ManagementModule.getInstance().addModule(a);
		ManagementModule.getInstance().addModule(b);

		// Sender a is skipped, so only b, which also subscribes to measurement_data, gets this
		// broadcast.
		int all = MessageBus.sendMessage(new GenericMessage("measurement_data", "a", null, null));
		// No module subscribes to this topic, yet the message still gets an id.
		int none = MessageBus.sendMessage(new GenericMessage("measurement", "a", null, null));
		int toA = MessageBus.sendMessage(new GenericMessage("dynamic_data", "b", "a", null));
		int self = MessageBus.sendMessage(new GenericMessage("dynamic_data", "b", "b", null));
		// Ids grow with each send, whether or not any module received the message.
		assertTrue(all < none && none < toA && toA < self);

		assertEquals(Arrays.asList("dynamic_data@" + toA), a.got);
		// b gets the broadcast but not the message it addressed to itself.
		assertEquals(Arrays.asList("measurement_data@" + all), b.got);
	}
}
