/*
 * Turns the XML text of an Orbitrack class into an OtClass, or into a ClassOrbitrack built from
 * one. parseOtClass parses the document once and reads the id and optional version from the root.
 * It then collects the label, the description, the fie fields under mst, the sen sensors under
 * sens, and the sensor references listed under mdy and under msgs/sta. Fields and sensors are
 * built by parseFieldElem and parseSensorElem, and both hand their dat child to parseDataElem. The
 * class keeps no state beyond constants and a logger.
 */
package com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack;

import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.api.utils.Xml;
import com.pridavex.orbitrack.library.map.classxml.OtClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Convertir un flux XML d'une classe
 */
public class XMLParserClass {

	private static final String MST_ELEM = "mst";
	
	private static final String FIELD_ELEM = "fie";
	
	private static final String DESC_ELEM = "des";

	private static final String LABEL_ELEM = "lbl";

	private static final String MSG_ELEM = "msgs";

	private static final String STA_ELEM = "sta";

	private static final String MDY_ELEM = "mdy";

	private static final String SENSORS_ELEM = "sens";

	private static final String SENSOR_ELEM = "sen";

	private static final String SHORTLABEL_ELEM = "shortlabel";

	private static final String DATUM_ELEM = "dat";

	private static final String DEFAULT_VALUE_ELEM = "VuDef";

	private static final String MIN_VALUE_ELEM = "Vu0";

	private static final String MAX_VALUE_ELEM = "VuMax";

	private static final String FORMAT_ELEM = "fmt";

	private static final String IDENTIFIANT_ATT = "id";

	private static final String TYPE_ATT = "typ";

	private static final String LENGTH_ATT = "len";

	private static final String UNIT_ATT = "uni";

	private static final String REFERENCE_ATT = "ref";

	private static final String ADDRESS_ATT = "adr";

	private static final String ROLE_ATT = "role";
	
	private static Logger logger = LoggerFactory.getLogger(XMLParserClass.class);
	
	private static final String VERSION_ATT = "v";

	/*
	 * Logger pour gérer les traces
	 */
	private static Logger getLogger() {
		return logger;
	}

	/**
	 * Convertir un flux XML d'une classe Orbitack
	 * @param otClass Flux XML
	 * @return Les différents composants de la classe Orbitrack 
	 */
	public static OtClass parseOtClass(String otClass) {
		Document xmlClass = null;
		try {
			// The text is expected to have no XML declaration of its own, since one is prepended
			// here. A second declaration makes the parse fail with a SAXException, and the method
			// then returns null.
			xmlClass = Xml.parseDocument("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + otClass);
		} catch (SAXException e) {
			getLogger().error("", e);
			return null;
		} catch (IOException e) {
			getLogger().error("", e);
			return null;
		} catch (ParserConfigurationException e) {
			getLogger().error("", e);
			System.exit(1);
		}

		Element rootElement = xmlClass.getDocumentElement();

		// Parsing de la racine du flux XML

		// Parsing de l'identifiant
		Attr id = rootElement.getAttributeNode(IDENTIFIANT_ATT);
		// The root must carry a decimal id attribute. Without it getAttributeNode returns null and
		// this call throws, and a non-numeric value throws NumberFormatException.
		int class_identifier = Integer.parseInt(id.getValue());
		
		//Version, 0 if not defined
		int version = 0;
		// A present v attribute must be a decimal integer, e.g. v="3" gives version 3; a
		// non-numeric value throws NumberFormatException.
		Attr ver = rootElement.getAttributeNode(VERSION_ATT);
		if(ver != null) {
			version = Integer.parseInt(ver.getValue());
		}
		
		// Parsing du label et de la description
		String class_label = Xml.getText((Element) rootElement.getElementsByTagName(LABEL_ELEM).item(0));

		// getElementsByTagName searches all descendants in document order, so item(0) is the first
		// des anywhere under the root, possibly one nested in a field or sensor.
		String class_description = Xml.getText((Element) rootElement.getElementsByTagName(DESC_ELEM).item(0));


		// Parsing des champs de données
		Element mstElement = (Element) rootElement.getElementsByTagName(MST_ELEM).item(0);

		// Liste des champs de données
		LinkedHashMap<String, ClassField> class_fields = new LinkedHashMap<String, ClassField>();
		if(mstElement != null) {
			NodeList fieldsNodeList = mstElement.getElementsByTagName(FIELD_ELEM);
			int sizeNodeList = fieldsNodeList.getLength();
			for (int i = 0; i < sizeNodeList; i++) {
				// Every fie under mst at any depth is visited. The LinkedHashMap keeps first-seen
				// order, and a repeated id replaces the earlier field's value while keeping its
				// original position.
				Element fieldElement = (Element) fieldsNodeList.item(i);
				ClassField otField = parseFieldElem(fieldElement);
				if(otField != null)
					class_fields.put(otField.getId(), otField);
			}
		}

		// Parsing des senseurs
		Element senseursElement = (Element) rootElement.getElementsByTagName(SENSORS_ELEM).item(0);

		LinkedHashMap<String, ClassSensor> class_sensors = new LinkedHashMap<String, ClassSensor>();

		if (senseursElement != null) {

			// Sensors follow the same scheme as fields: they are keyed by id in document order,
			// and a repeated id overwrites the earlier sensor.
			NodeList sensorsNodeList = senseursElement.getElementsByTagName(SENSOR_ELEM);

			int sizeNodeList = sensorsNodeList.getLength();

			for (int i = 0; i < sizeNodeList; i++) {
				ClassSensor elem = parseSensorElem((Element) sensorsNodeList.item(i));
				if(elem != null)
					class_sensors.put(elem.getId(), elem);
			}
		}

		// -- Liste des defines des mesures

		int nbDefinesMesure = 0;
		List<String> class_defines_mesure = new ArrayList<String>();

		Element mesureElement = (Element) rootElement.getElementsByTagName(MDY_ELEM).item(0);

		if (mesureElement != null) {
			// getAttribute yields an empty string when len is absent, which leaves the count at 0.
			// The count is taken as written and is not checked against the number of sen children
			// read below.
			String l = mesureElement.getAttribute(LENGTH_ATT);
			if(!l.isEmpty())
				nbDefinesMesure = Integer.parseInt(l);
			// Only the ref attribute of each sen is kept, and a sen without ref adds an empty
			// string to the list.
			NodeList senNodeList = mesureElement.getElementsByTagName(SENSOR_ELEM);
			int sizeNodeList = senNodeList.getLength();
			for (int i = 0; i < sizeNodeList; i++) {
				Element senElement = (Element) senNodeList.item(i);
				class_defines_mesure.add(senElement.getAttribute(REFERENCE_ATT));
			}
		}

		// Liste des Satellites States

		List<String> class_satellite_states = new ArrayList<String>();

		Element messElement = (Element) rootElement.getElementsByTagName(MSG_ELEM).item(0);

		if (messElement != null) {

			// Only the first sta under msgs is read, and its sen references become the satellite
			// state list in document order.
			Element staElement = (Element) messElement.getElementsByTagName(STA_ELEM).item(0);

			if (staElement != null) {

				// Si il y a des SENSOR (States)
				NodeList sensNodeList = staElement.getElementsByTagName(SENSOR_ELEM);
				int sizeOfSensorsNodeList = sensNodeList.getLength();
				for (int i = 0; i < sizeOfSensorsNodeList; i++) {
					Element senElem = (Element) sensNodeList.item(i);
					class_satellite_states.add(senElem.getAttribute(REFERENCE_ATT));
				}
			}
		}

		// Empty maps and lists, not null, are passed when mst, sens, mdy or msgs is missing.
		return new OtClass(class_identifier,version, class_description, class_label, nbDefinesMesure, class_sensors,
				class_fields, class_defines_mesure, class_satellite_states);

	}
	
	
	
	/**
	 * Convertir un flux XML d'une classe Orbitack
	 * @param classXml Flux XML
	 * @return Les différents composants de la classe Orbitrack 
	 */
	public static ClassOrbitrack parseClass(String classXml) {
		// Parses with parseOtClass and wraps the resulting OtClass in a ClassOrbitrack.
		OtClass oc = parseOtClass(classXml);
		ClassOrbitrack clo = new ClassOrbitrack(oc);
		return clo;
	}

	/**
	 * Convertir le flux XML d'une description d'une structure de données
	 * @param otField Flux XML
	 * @return Les différents composants d'une structure de données
	 */
	private static ClassField parseFieldElem(Element otField) {
		ClassField elem  = null;
		
		// Callers pass elements found by the fie tag name, so this check normally holds, and null
		// is returned only for an element with another name.
		if (otField.getNodeName()
				.equals(FIELD_ELEM)) {
			// The id attribute is required here. The ref and role attributes and the lbl and des
			// children are optional and stay null when absent.
			String id = otField.getAttributeNode(IDENTIFIANT_ATT).getValue();
			Attr refAtt = otField.getAttributeNode(REFERENCE_ATT);
			String ref = null;
			if(refAtt != null)
				ref = refAtt.getValue();
			
			Attr adrAttr = otField.getAttributeNode(ADDRESS_ATT);
			// The address is read as hexadecimal, e.g. adr="1A" gives 26, and it defaults to 0
			// without the attribute.
			int addr = 0;
			if(adrAttr != null)
				addr = (int) Integer.parseInt(adrAttr.getValue(),16);
			
			Attr roleAtt = otField.getAttributeNode(ROLE_ATT);
			String role = null;
			if(roleAtt != null)
				role = roleAtt.getValue();
			
			Element lblElem = (Element) otField.getElementsByTagName(LABEL_ELEM).item(0);
			String label = null;
			if(lblElem != null)
				label = Xml.getText(lblElem);
			
			Element desElem = (Element) otField.getElementsByTagName(DESC_ELEM).item(0);
			String descr = null;
			if(desElem != null)
				descr = Xml.getText(desElem);
			
			// The data description comes from the first dat element anywhere under the field, or
			// is null when there is none.
			ClassData otField_data = parseDataElem(otField);

			elem = new ClassField(id, descr, label, otField_data, addr, ref, role);
		}
		
		return elem;
	}

	/**
	 * Convertir un flux XML d'un composant relatif à un senseur
	 * @param xmlSensor Flux XML
	 * @return Les différents composants d'un senseur
	 */
	private static ClassSensor parseSensorElem(Element xmlSensor) {
		
		ClassSensor elem = null;
		
		// Mirrors parseFieldElem for sen elements: only id is required, and the label, short label
		// and description stay null when absent.
		if (xmlSensor.getNodeName().equals(SENSOR_ELEM)) {
			String id = xmlSensor.getAttributeNode(IDENTIFIANT_ATT).getValue();
			Element lblElem = (Element) xmlSensor.getElementsByTagName(LABEL_ELEM).item(0);
			String label = null;
			if(lblElem != null)
				label = Xml.getText(lblElem);
			
			Element shortElem = (Element) xmlSensor.getElementsByTagName(SHORTLABEL_ELEM).item(0);
			String shortlabel = null;
			if(shortElem != null)
				shortlabel = Xml.getText(shortElem);
			
			Element desElem = (Element) xmlSensor.getElementsByTagName(DESC_ELEM).item(0);
			String descr = null;
			if(desElem != null)
				descr = Xml.getText(desElem);
			
			ClassData sensor_data = parseDataElem(xmlSensor);
			
			elem = new ClassSensor(id, descr, label, shortlabel, sensor_data);
		}
		return elem;
	}
	
	/**
	 * Convertir un flux XML d'un composant relatif à une donnée
	 * @param xmlData Flux XML
	 * @return Les différents composants d'une donnée
	 */
	private static ClassData parseDataElem(Element xmlData) {
		// A missing dat makes the whole data description null rather than a ClassData of defaults.
		Element datElem = (Element) xmlData.getElementsByTagName(DATUM_ELEM).item(0);
		if(datElem == null)
			return null;
		// Once dat exists, its typ attribute is required. len defaults to 0 and uni to an empty
		// string, and a non-numeric len throws NumberFormatException.
		String typ = datElem.getAttributeNode(TYPE_ATT).getValue();
		Attr lenAttr = datElem.getAttributeNode(LENGTH_ATT);
		int len = 0;
		if(lenAttr != null)
			len = Integer.parseInt(lenAttr.getValue());
		
		Attr uniAttr = datElem.getAttributeNode(UNIT_ATT);
		String uni = "";
		if(uniAttr != null)
			uni = uniAttr.getValue();
		
		// Vu0 and VuMax are child elements, not attributes. Each Xml.getText result is parsed as a
		// float, e.g. <Vu0>-40.5</Vu0> gives -40.5, and each defaults to 0 when absent.
		Element vu0Elem = (Element) datElem.getElementsByTagName(MIN_VALUE_ELEM).item(0);
		float vU0 = 0;
		if(vu0Elem != null)
			vU0 =  Float.parseFloat(Xml.getText(vu0Elem));

		Element vuMaxElem = (Element) datElem.getElementsByTagName(MAX_VALUE_ELEM).item(0);
		float vuMax = 0;
		if(vuMaxElem != null)
			vuMax = Float.parseFloat(Xml.getText(vuMaxElem));
		
		Element fmtElem = (Element) datElem.getElementsByTagName(FORMAT_ELEM).item(0);
		String fmt = "";
		if(fmtElem != null) {
			fmt = Xml.getText(fmtElem);
		}
		return new ClassData(typ, len, uni, vU0, vuMax, fmt);
	}
}
