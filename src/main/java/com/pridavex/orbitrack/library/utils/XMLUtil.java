package com.pridavex.orbitrack.library.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Conversions between XML strings and DOM nodes. Parsing keeps whitespace text nodes; elements
 * and node lists are written without an XML declaration so they can be embedded in other
 * messages, whole documents with one.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * Parses a whole XML string into a new document.
	 */
	public static Document documentFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses an XML string and returns its root element, which belongs to a new document.
	 */
	public static Element elementFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		return documentFromString(xml).getDocumentElement();
	}

	/**
	 * Writes a whole document, XML declaration included.
	 */
	public static String xmlToString(Document document) throws TransformerException {
		return write(document, false);
	}

	/**
	 * Writes an element with its attributes and descendants, without XML declaration.
	 */
	public static String elementToString(Element element) throws TransformerException {
		return write(element, true);
	}

	/**
	 * Writes each node of the list with its markup, in order, e.g. the children of
	 * &lt;v&gt;a&lt;b/&gt;&lt;/v&gt; give "a&lt;b/&gt;". An empty list gives "".
	 */
	public static String nodeListToString(NodeList nodes) throws TransformerException {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			builder.append(write(nodes.item(i), true));
		}
		return builder.toString();
	}

	/**
	 * The text of the value, with &amp;, &lt;, &gt; and both quotes as entities; null gives "null".
	 */
	public static String escapeXml(Object value) {
		// & is replaced first, so the entities of the later replacements are not escaped twice.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String write(Node node, boolean omitDeclaration) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
