/*
 * Wraps a list of Unit under a "units" root and converts it to and from XML through one cached
 * JAXBContext. Input is read through a SAX parser with external general and parameter entities
 * turned off. The lookups scan the list for the first unit of a measurement that is flagged chosen
 * or default.
 */
package com.pridavex.orbitrack.library.map.unit;

import java.io.BufferedReader;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Conteneur pour une liste d'unités
 */
@XmlRootElement(name = "units")
public class Units implements Serializable {

	private static final long	serialVersionUID	= 1L;
	/**
	 * Set lazily by getContext and reused by every conversion, while Marshaller and Unmarshaller
	 * objects are still created per call.
	 */
	private static JAXBContext	jaxbContext;

	public Units() {
		// Constructeur par défaut
	}

	private List<Unit>	units;

	@XmlElement(name = "unit")
	public List<Unit> getUnits() {
		return this.units;
	}

	public void setUnits(final List<Unit> units) {
		this.units = units;
	}

	private static JAXBContext getContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(Units.class);
		}
		return jaxbContext;
	}

	/**
	 * Source XML dont le parseur ne résout pas les entités externes
	 */
	private static SAXSource secureSource(final InputSource input) throws JAXBException {
		// Namespace awareness is turned on because JAXB matches elements by namespace. Parser
		// setup failures are rethrown as JAXBException, so callers handle one exception type.
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return new SAXSource(factory.newSAXParser().getXMLReader(), input);
		} catch (final ParserConfigurationException | SAXException e) {
			throw new JAXBException(e);
		}
	}

	public static Units fromXML(final String xml) throws JAXBException {
		return (Units) getContext().createUnmarshaller()
				.unmarshal(secureSource(new InputSource(new BufferedReader(new StringReader(xml)))));
	}

	public static Units fromXML(final File xml) throws JAXBException {
		// The file is passed as a URI system id, so the parser opens and reads it itself.
		return (Units) getContext().createUnmarshaller().unmarshal(secureSource(new InputSource(xml.toURI().toString())));
	}

	public String toXML() throws JAXBException {
		final Marshaller marshaller = getContext().createMarshaller();
		final StringWriter writer = new StringWriter();
		// Unlike toString, this output is not indented.
		marshaller.marshal(this, writer);
		return writer.toString();
	}

	@Override
	public String toString() {
		final StringWriter writer = new StringWriter();
		// A JAXB failure is swallowed, so the result is whatever was written before it, possibly
		// an empty string.
		try {
			final Marshaller marshaller = getContext().createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(this, writer);
		} catch (final JAXBException e) {
			// Intentionnaly empty
		}
		return writer.toString();
	}

	/**
	 * Returns null when measurement or the list is null or no unit matches; if several units of
	 * one measurement are chosen, only the first in list order is returned.
	 */
	public Unit getChosenUnit(final String measurement) {
		Unit unit = null;
		if ((measurement != null) && (getUnits() != null)) {
			for (final Unit item : getUnits()) {
				if (measurement.equals(item.getMeasurement())) {
					if (item.isChosen()) {
						unit = item;
						break;
					}
				}
			}
		}
		return unit;
	}

	/**
	 * Same scan as getChosenUnit but on the default flag, e.g. for "length" with km and m both
	 * default it returns km.
	 */
	public Unit getDefaultUnit(final String measurement) {
		Unit unit = null;
		if ((measurement != null) && (getUnits() != null)) {
			for (final Unit item : getUnits()) {
				if (measurement.equals(item.getMeasurement())) {
					if (item.isDef()) {
						unit = item;
						break;
					}
				}
			}
		}
		return unit;
	}
}
