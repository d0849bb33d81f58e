package com.pridavex.orbitrack.library.utils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

/**
 * A constant of a data packet: a cst element of a connection script. It is sent as written,
 * after the packet's data, in the connection payload.
 */
public class Constant {

	/**
	 * The cst element as written in the script, markup and content included.
	 */
	private final String xml;

	private Constant(String xml) {
		this.xml = xml;
	}

	/**
	 * Reads a cst element, its attributes and content included.
	 */
	public static Constant fromXmlElement(Element element) throws TransformerException {
		return new Constant(XMLUtil.elementToString(element));
	}

	/**
	 * The constant as an XML element, without XML declaration.
	 */
	public String toXmlString() {
		return xml;
	}
}
