package com.pridavex.orbitrack.api.utils;

import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers: building, parsing and serializing documents.
 */
public class Xml {

	private static Logger logger = LoggerFactory.getLogger(Xml.class);

	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private Xml() {
	}

	/**
	 * @return a new document builder (builders are not shared between threads)
	 */
	public static synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		return factory.newDocumentBuilder();
	}

	public static Document newDocument() throws ParserConfigurationException {
		return getDocumentBuilder().newDocument();
	}

	public static Document parseDocument(String xml) throws SAXException, IOException, ParserConfigurationException {
		return XMLUtil.documentFromString(xml);
	}

	/**
	 * Serializes the document, without XML declaration.
	 *
	 * @return the XML text, or null when the document cannot be serialized
	 */
	public static String convertXmlToString(Document document) {
		try {
			return XMLUtil.elementToString(document.getDocumentElement());
		} catch (TransformerException e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * @return the first direct child element of parent with the given tag name, null if none
	 */
	public static Node getFirstChildByTagName(Element parent, String tagName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the text content of the element
	 */
	public static String getText(Element element) {
		return element.getTextContent();
	}
}
