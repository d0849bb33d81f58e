/*
 * Parses a pro element with ProcessOrbitrack.fromXML, sets operation attributes through its
 * params, writes it back with and without params, and wraps it in an OeProcess. A param names a
 * 1-based operation (ope), an attribute (att) and an index; setValueByParam looks the param up by
 * index and writes the value into that attribute. Param index 1 sets ref on the second operation,
 * index 2 sets ena on the first, and an unknown index returns false.
 */
package com.pridavex.orbitrack.library.map.process;

import com.pridavex.orbitrack.library.configuration.Config;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The process model reads and writes its pro/oepro XML through JAXB, and its params set operation attributes. */
public class ProcessOrbitrackTest {

	@Test
	public void readsSetsByParamAndWritesAProcess() throws Exception {
		ProcessOrbitrack pro = ProcessOrbitrack.fromXML("<pro flt=\" bot \" cfg=\"0\" epc=\"E1\"><params>"
				+ "<param ope=\"2\" att=\"ref\" index=\"1\" value=\"X\"/><param ope=\"1\" att=\"ena\" index=\"2\"/></params>"
				+ "<lbl>All</lbl><des>Connection</des><ope typ=\"stt\" ena=\"1\"/><ope typ=\"rgn\" ena=\"0\" ref=\"FIE_NICKNAME\"/></pro>");
		// The flt attribute is trimmed on reading.
		assertEquals("bot", pro.getFlt());
		assertEquals(Integer.valueOf(0), pro.getCfg());
		List<Operation> ops = pro.getOperations();
		assertEquals(2, ops.size());
		assertTrue(ops.get(0).isEna());
		assertFalse(ops.get(1).isEna());

		assertTrue(pro.setValueByParam(1, "FIE_SERIAL"));
		assertTrue(pro.setValueByParam(2, "0"));
		assertFalse(pro.setValueByParam(9, "x"));
		assertEquals("FIE_SERIAL", ops.get(1).getRef());
		assertFalse(ops.get(0).isEna());

		String withoutParams = pro.toXML(false);
		assertFalse(withoutParams.contains("<params>"));
		// Operation attributes are written in alphabetical order, and the value "0" wrote ena as
		// 0.
		assertTrue(withoutParams, withoutParams.contains("<ope ena=\"0\" typ=\"stt\"/><ope ena=\"0\" ref=\"FIE_SERIAL\" typ=\"rgn\"/>"));
		ProcessOrbitrack back = ProcessOrbitrack.fromXML(pro.toXML(true));
		// The param's own value stays "X"; setValueByParam changes only the operation attribute.
		assertEquals("X", back.getParams().get(1).getValue());
		assertEquals("FIE_SERIAL", back.getOperations().get(1).getRef());

		assertTrue(new OeProcess(3, back).toXML().contains("<oepro id=\"3\"><pro cfg=\"0\" epc=\"E1\" flt=\"bot\">"));
		// The default process template parses, and its second operation is of type rgn.
		assertEquals("rgn", ProcessOrbitrack.fromXML(Config.defaultProcessTemplateIlis).getOperations().get(1).getTyp());
	}
}
