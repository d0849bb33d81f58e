/*
 * Checks how DataFilterReader turns <flt> XML into a FilterResult: a SQL WHERE clause, an order,
 * begin and end limits, and for the new selector the range of records not yet sent. read parses a
 * string to XML through OffAndroid.xml and passes it on. Only the unsent-range test needs the
 * SQLite database, since it reads the stored indexes.
 */
package com.pridavex.orbitrack.library.utils.datafilterreader;

import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.exceptions.NoNewDataToSendException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The <flt> rules DataLogger, scripts and uploads rest on: the WHERE clause, limits, order and the unsent range. */
public class DataFilterReaderTest {

	private static FilterResult read(String xml) throws Exception {
		return DataFilterReader.readFilter(OffAndroid.xml(xml));
	}

	@Test
	public void joinsGroupsBoundsAndQuotedValuesWithTheirOperators() throws Exception {
		FilterResult r = read("<flt type=\"mes\" ope=\"or\"><sel type=\"tst\" from=\"10\" to=\"20\"/>"
				+ "<and><sel type=\"did\" from=\"3\" to=\"3\"/><sel type=\"id\" to=\"9\"/></and><sel type=\"cls\" from=\"O'X\"/></flt>");
		// from becomes >=, to becomes <=, and equal bounds become =. A group with both bounds is
		// put in brackets, the flt ope joins the top-level terms, and a quote in a value is
		// doubled, so O'X becomes 'O''X'.
		assertEquals("(mesure.timestamp <= '20' and mesure.timestamp >= '10') or (mesure.idx = '3' and mesure.measurement_id <= '9')"
				+ " or appareils_mesure.class_id >= 'O''X'", r.getWhereClause());
		// Ascending is the default when no ord is given.
		assertEquals(FilterResult.OrderByType.ASC, r.getOrderby());
		assertNull(r.getEndLimit());
	}

	@Test
	public void takesLimitsAndOrderOutOfTheClause() throws Exception {
		// did adds nothing for processes; the limit drops the operator left behind
		FilterResult r = read("<flt type=\"pro\" ord=\"desc\"><sel type=\"pid\" from=\"7\"/><sel type=\"did\" from=\"1\"/>"
				+ "<sel type=\"lmt\" from=\"5\" to=\"15\"/></flt>");
		// The pid term stands alone: neither did nor lmt adds a term or a trailing operator.
		assertEquals("processus.process_id >= '7'", r.getWhereClause());
		assertEquals(Integer.valueOf(5), r.getBeginLimit());
		assertEquals(Integer.valueOf(15), r.getEndLimit());
		assertEquals(FilterResult.OrderByType.DESC, r.getOrderby());
	}

	@Test
	public void selectsTheUnsentRangeOrRefusesWhenNothingIsNew() throws Exception {
		OffAndroid.sqlite();
		StaticDataModule.insertSingleInStaticDataDB("component_connection_manager", "sent_measurement_index", "41");
		StaticDataModule.insertSingleInStaticDataDB("component_data_logger", "measurement_index", "45");
		FilterResult r = read("<flt type=\"mes\"><sel type=\"new\"/></flt>");
		// With 41 already sent and 45 logged, the range runs from 41 + 1 = 42 to 45.
		assertEquals("(mesure.measurement_id <= '45' and mesure.measurement_id >= '42')", r.getWhereClause());
		assertEquals("component_connection_manager", r.getNonSentDataInfo().getGroup());
		assertEquals("sent_measurement_index", r.getNonSentDataInfo().getKey());
		// 45 is the value to store as the new sent index once the data is sent.
		assertEquals("45", r.getNonSentDataInfo().getValue());

		StaticDataModule.insertSingleInStaticDataDB("component_connection_manager", "sent_measurement_index", "45");
		// When the sent index equals the logged index, there is nothing new and the read throws.
		assertThrows(NoNewDataToSendException.class, () -> read("<flt type=\"mes\"><sel type=\"new\"/></flt>"));
	}

	@Test
	public void refusesWhatItCannotTranslate() {
		for (String bad : new String[]{"<flt><sel type=\"foo\" from=\"1\"/></flt>", "<flt><sel type=\"lmt\" from=\"1\"/></flt>",
				"<flt type=\"pro\"><sel type=\"fld\" from=\"P\"/></flt>", "<flt><not/></flt>"}) {
			// An unknown selector, lmt without to, fld on processes and an unknown element each
			// throw.
			assertThrows(bad, Exception.class, () -> read(bad));
		}
	}
}
