/*
 * Models one process operation as the ope element with typ, ena, ref, p1 and p2 attributes, and
 * writes it as XML through a JAXB context built on first use and shared by all instances. A static
 * map, filled once when the class loads, links each attribute name to a ValueSetter that writes a
 * string into that attribute; ProcessOrbitrack.setValueByParam picks a setter from it by a Param's
 * att name.
 */
package com.pridavex.orbitrack.library.map.process;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ope")
public class Operation {

	/**
	 * CollapsedStringAdapter trims the attribute and collapses inner whitespace runs to single
	 * spaces when it is read.
	 */
	@XmlAttribute(name = "typ", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	/**
	 * Stored as a Boolean but written as 1 or 0 through IntToBooleanAdapter.
	 */
	@XmlAttribute(name = "ena", required = true)
	@XmlJavaTypeAdapter(IntToBooleanAdapter.class)
	public Boolean isEna() {
		return ena;
	}

	public void setEna(Boolean ena) {
		this.ena = ena;
	}

	@XmlAttribute(name = "ref")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	@XmlAttribute(name = "p1")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getP1() {
		return p1;
	}

	public void setP1(String p1) {
		this.p1 = p1;
	}

	@XmlAttribute(name = "p2")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getP2() {
		return p2;
	}

	public void setP2(String p2) {
		this.p2 = p2;
	}
	
	@Override
	public String toString() {
		//Marshal to XML
		StringWriter sw = new StringWriter();
		try {
			Marshaller m = getContext().createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(this, sw);
		} catch (JAXBException e) {
			return "Operation";
		}
		return sw.toString();
	}
	
	public String toXML() throws JAXBException {
		Marshaller m = getContext().createMarshaller();
		StringWriter sw = new StringWriter();
		m.marshal(this, sw);
		return sw.toString();
	}
	
	/**
	 * Every field is a String or Boolean, both immutable, so copying the references gives an
	 * independent Operation.
	 */
	public Operation copy() {
		Operation op = new Operation();
		op.setEna(this.isEna());
		op.setP1(this.getP1());
		op.setP2(this.getP2());
		op.setRef(this.getRef());
		op.setTyp(this.getTyp());
		return op;
	}

	//Instance variables
	private String typ;
	private Boolean ena;
	private String ref;
	private String p1;
	private String p2;
	
	private static JAXBContext jaxbContext;
	/**
	 * Shared by all instances and returned by getSetters as the live map, so a put through it
	 * affects every caller.
	 */
	private static Map<String, ValueSetter<Operation, String>> setters = new HashMap<String, ValueSetter<Operation, String>>();
	
	private static JAXBContext getContext() throws JAXBException {
		if(jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(Operation.class);
		}
		return jaxbContext;
	}
	
	public static Map<String, ValueSetter<Operation, String>> getSetters() {
		return setters;
	}
	
	static {
		setters.put("typ", new TypValueSetter());
		setters.put("ena", new EnaValueSetter());
		setters.put("ref", new RefValueSetter());
		setters.put("p1", new P1ValueSetter());
		setters.put("p2", new P2ValueSetter());
	}
}
