package com.pridavex.orbitrack.api.orbiedge.business;

import com.pridavex.orbitrack.api.orbiedge.business.process.ProcessExecution;
import com.pridavex.orbitrack.api.utils.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Gère l'état d'un processus
 */
public class Process {
	/**
	 * Logger pour gérer les traces
	 */
	private static Logger logger = LoggerFactory.getLogger(Process.class);
	/*
	 * Logger pour gérer les traces
	 */
	private static Logger getLogger() {
		return logger;
	}

	/**
	 * Liste des éléments d'un processus valides concernant les opérations
	**/ 
	private static final List<String> OPE_TYP = Arrays.asList(
		new String[] {
			"awa",    "stt",
			"reb",    "ste",
			"nop",    "abort",
			"restart",   "sle",
			"disc"
		});
	
	/**
	 * Liste des éléments d'un processus valides concernant les opérations ayant besoin d'une référence
	 */
	private static final List<String> OPE_TYP_REF = Arrays.asList(
		new String[] { 
			"rgn", "rcl", 
			"wgn", "wcl"
		});
	
	
	/**
	 * Liste des éléments d'un processus valides concernant les opérations ayant besoin d'un paramètre
	**/ 
	private static final List<String> OPE_TYP_P1 = Arrays.asList(
		new String[] {"wgn", "wcl" });

	/**
	 * Identifiant du processus
	 */
	private int _id;
	/**
	 * Type du processus
	 */
	private int _type;
	/**
	 * Template de configuration (XML)
	 */
	private String _template;
	
	/**
	 * Détermine s'il s'agit d'un processus générique ou interne
	 */
	private final boolean isGeneric;

	/**
	 * Liste des exécutions de transfers formant le processus
	 */
	private List<ProcessExecution> _executions;

	/**
	 * Initialisation d'un processus
	 * @param id Identifiant affecté au processus
	 */
	public Process(int id, boolean isGeneric) {
		_id = id;
		// -1 lies outside the types accepted by checkType (0 or 1), so a process whose type was
		// never set does not pass that check.
		_type = -1;
		// The template starts as an empty string rather than null, so toString and
		// getProcessTemplate return "" until setTemplateDefinition is called.
		_template = "";
		this.isGeneric = isGeneric;
		_executions = new ArrayList<ProcessExecution>();
	}

	/**
	 * Retourner l'identifiant du processus
	 * @return identifiant du processus
	 */
	public int getId() {
		return _id;
	}

	/**
	 * Assigner un identifiant à un processus
	 * @param id Identifiant affecté au processus
	 */
	public void setId(int id) {
		_id = id;
	}

	/**
	 * Retourner le type du processus
	 * @return type du processus
	 */
	public int getType() {
		return _type;
	}

	/**
	 * Assigner un type au processus
	 * @param type type du processus
	 */
	public void setType(int type) {
		_type = type;
	}

	/**
	 * Retourner le template du processus
	 * @return template du processus
	 */
	public String getProcessTemplate() {
		return _template;
	}

	/**
	 * Changer le template du processus
	 * @param template Template
	 */
	public void setTemplateDefinition(String template) {
		_template = template;
	}
	
	/**
	 * Si le processus est générique
	 * @return true si générique, sinon false
	 */
	public boolean isGeneric() {
		return isGeneric;
	}

	/**
	 * Enregistrer une exécution du processus
	 * @param execution Exécution du processus
	 */
	public void addExecution(ProcessExecution execution) {
		_executions.add(execution);
	}

	/**
	 * Rechercher une exécution grâce à son identifiant
	 * @param id identifiant de l'exécution
	 * @return Exécution
	 */
	public ProcessExecution getExecution(int id) {
		// This is a linear scan. If several executions share an id, the first one added is
		// returned, and null is returned when none matches.
		for(ProcessExecution execution : _executions) {
			if(execution.getId() == id) {
				return execution;
			}
		}
		return null;
	}

	/**
	 * Retourner l'ensemble des exécutions de transfers
	 * @return Enumeration
	 */
	public Enumeration<ProcessExecution> getExecutions() {
		// The enumeration walks the live list through its iterator, so adding an execution while
		// enumerating makes the next read fail.
		return Collections.enumeration(_executions);
	}
	
	/**
	 * Vérifier les exécutions de transfers du processus
	 * @param template Template de config. d'un processus
	 * @return true si valide, sinon false
	 */
	public static boolean checkTemplateDefinition(String template) {
		Document xmlDoc = null;
		try {
			// SAX and I/O errors reject the template. A parser configuration error stops the JVM,
			// so xmlDoc is never null after this block.
			xmlDoc = Xml.parseDocument(template);
		} catch (SAXException e) {
			getLogger().error("", e);
			return false;
		} catch (IOException e) {
			getLogger().error("", e);
			return false;
		} catch (ParserConfigurationException e) {
			getLogger().error("", e);
			System.exit(1);
		}
		
		// The root is taken as the document element. It must be an element named pro
		// carrying both flt and cfg attributes.
		Element rootElem = xmlDoc.getDocumentElement();
		if(!rootElem.getNodeName().equals("pro"))
			return false;
		if(rootElem.getAttributeNode("flt") == null || rootElem.getAttributeNode("cfg") == null)
			return false;
		NodeList nl = rootElem.getChildNodes();

		// Only element children are checked, so text and comments between them are ignored.
		// Allowed children are ope, lbl and des, and any other name rejects the whole template.
		for(int i = 0; i < nl.getLength(); i++) {
			Node elem = nl.item(i);
			if(elem.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String elemName = elem.getNodeName();
			if(elemName.equals("ope")) {
				Element eopeElem = (Element) elem;
				// Every ope needs an ena attribute and a typ attribute.
				if(eopeElem.getAttributeNode("ena") == null)
					return false;
				Attr typAtt = eopeElem.getAttributeNode("typ");
				if(typAtt != null) {
					// rgn, rcl, wgn and wcl need ref. Of these, wgn and wcl also need p1.
					if(OPE_TYP_REF.contains(typAtt.getValue())) {
						if(eopeElem.getAttributeNode("ref") == null)
							return false;
						if(OPE_TYP_P1.contains(typAtt.getValue())) {
							if(eopeElem.getAttributeNode("p1") == null)
								return false;
						}
					} else if(typAtt.getValue().equals("rrc")) {
						// rrc needs at least one of p1 or p2, and having both is accepted.
						if(eopeElem.getAttributeNode("p1") == null && eopeElem.getAttributeNode("p2") == null)
							return false;
					} else {
						// Any other typ must appear in OPE_TYP, otherwise the template is
						// rejected.
						if(!OPE_TYP.contains(typAtt.getValue()))
							return false;
					}
				} else {
					return false;
				}
			} else if(!elemName.equals("lbl") && (!elemName.equals("des"))) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder msg = new StringBuilder();
		msg.append("Process[");
		msg.append("Identifier: ");
		msg.append(_id);
		msg.append("; type: ");
		msg.append(_type);
		msg.append("; template: ");
		msg.append(_template);
		// Each execution goes on its own indented line, numbered from 1 and followed by ", ".
		int listlen = _executions.size();
		if(listlen != 0){
			msg.append("\n\tExecutions: ");
			for(int i = 0; i < listlen; i++) {
				msg.append("\n\t\t" + (i + 1) + " => (");
				msg.append(_executions.get(i).toString());
				msg.append("), ");
			}
		}
		msg.append("\n");
		return msg.toString();
	}

	/*
	 * --------------------------------------------------------
	 * Méthodes static
	 * --------------------------------------------------------
	 */

	public static boolean checkType(int type) {
		// Only 0 and 1 are valid types.
		return (type == 0 || type == 1);
	}	
}
