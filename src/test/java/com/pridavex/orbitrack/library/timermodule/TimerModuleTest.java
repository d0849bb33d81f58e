/*
 * Checks that TimerModule reads its timers from component_timer static data and sends their
 * payloads on the bus, and that timers can be added and deleted by message. Setup stores three
 * periodic timers and three alarms before the module starts: one alarm two seconds ahead, one that
 * repeats every second, and one a minute in the past. Both tests share one probe that subscribes
 * to the timer topics, and from matches a message by topic, timer source and exact payload.
 */
package com.pridavex.orbitrack.library.timermodule;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Off Android (SQLite): TimerModule sends the messages of its timers on the bus. */
public class TimerModuleTest {

	private static Probe probe;
	private static long alarm;

	@BeforeClass
	public static void start() throws Exception {
		OffAndroid.sqlite();
		// Alarm times are in epoch seconds; this one is 2 s ahead, so it is still in the future
		// when the module starts.
		alarm = System.currentTimeMillis() / 1000 + 2;
		StaticDataModule.insertInStaticDataDB(Arrays.asList(
				new StaticData("component_timer", "beat", "<timer type=\"per\" time=\"1\" topic=\"tick\">beat</timer>"),
				new StaticData("component_timer", "empty", "<timer type=\"per\" time=\"1\" topic=\"tick\"/>"),
				new StaticData("component_timer", "pair", "<timer type=\"per\" time=\"1\" topic=\"tick\"><a>1</a><b>2</b></timer>"),
				new StaticData("component_timer", "wake", timer("wake", alarm, "")),
				new StaticData("component_timer", "again", timer("again", alarm, " rint=\"1\" runit=\"s\"")),
				new StaticData("component_timer", "missed", timer("missed", alarm - 60, ""))));
		// The timers are stored before the module starts, so it loads all six at startup.
		probe = OffAndroid.start(new String[] {"tick", "ring"}, new TimerModule());
	}

	private static String timer(String payload, long time, String repeat) {
		// Alarm XML with a 500 peremption_time; repeat adds attributes such as rint="1" runit="s".
		return "<timer type=\"alrm\" time=\"" + time + "\" peremption_time=\"500\"" + repeat + " topic=\"ring\">" + payload + "</timer>";
	}

	private static Predicate<GenericMessage> from(String topic, String payload) {
		return m -> topic.equals(m.getMessageTopic()) && "timer".equals(m.getMessageSource()) && payload.equals(m.getPayload());
	}

	@Test
	public void firesThePeriodicAndAlarmTimersOfItsConfiguration() throws Exception {
		List<GenericMessage> ticks = probe.await(from("tick", "beat"), 2);
		// Allows 100 ms of jitter on the 1 s period.
		assertTrue(ticks.get(1).getMessageTimestamp() - ticks.get(0).getMessageTimestamp() >= 900);
		probe.await(from("tick", "")); // a timer with no content sends an empty payload
		probe.await(from("tick", "<a>1</a><b>2</b>")); // and one with several elements sends them all
		GenericMessage wake = probe.await(from("ring", "wake"));
		// The message timestamp is in milliseconds, so the alarm is compared as alarm * 1000.
		assertTrue(wake.getMessageTimestamp() >= alarm * 1000);
		List<GenericMessage> again = probe.await(from("ring", "again"), 3);
		// The repeating alarm fires again about 1 s after its previous ring.
		assertTrue(again.get(2).getMessageTimestamp() - again.get(1).getMessageTimestamp() >= 900);
		// a one-shot alarm rings once, and one missed by more than its peremption time never
		assertEquals(1, probe.all(from("ring", "wake")).size());
		// The missed alarm is 60 s late, well past its peremption time, so it never rings.
		assertTrue(probe.all(from("ring", "missed")).isEmpty());
		assertNotNull(StaticDataModule.getSingleStaticData("timer_execution", "beat"));
		// Timers that fired leave a timer_execution entry under their key.
		assertNotNull(StaticDataModule.getSingleStaticData("timer_execution", "wake"));
	}

	@Test
	public void addsAndDeletesTimersByMessage() throws Exception {
		// The probe must subscribe to tock before the new timers fire.
		probe.getModuleTopicsList().add("tock");
		long now = System.currentTimeMillis() / 1000;
		Timer per = Timer.initFromXmlString("t2", "<timer type=\"per\" time=\"1\" topic=\"tock\">per</timer>");
		// Rings 1 s after now, once.
		Timer once = Timer.initFromXmlString("a2", "<timer type=\"alrm\" time=\"" + (now + 1) + "\" topic=\"tock\">alarm</timer>");
		probe.sendMessage(new GenericMessage("add_new_timer", Probe.ID, TimerModule.getModuleStaticId(), per));
		probe.sendMessage(new GenericMessage("add_new_timer", Probe.ID, TimerModule.getModuleStaticId(), once));
		probe.await(from("tock", "per"), 2);
		probe.await(from("tock", "alarm"));

		probe.sendMessage(new GenericMessage("delete_timer", Probe.ID, TimerModule.getModuleStaticId(), "t2"));
		// Gives the delete time to take effect before the baseline count is taken.
		Thread.sleep(500);
		int count = probe.all(from("tock", "per")).size();
		Thread.sleep(2000);
		// Over 2 s a 1 s timer would have fired about twice, so an unchanged count shows it was
		// deleted.
		assertEquals(count, probe.all(from("tock", "per")).size());
	}
}
