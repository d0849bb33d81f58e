/*
 * Wraps a ProcessOrbitrack under an oepro root element with a required id attribute and an
 * optional force attribute, and writes itself as XML. One JAXB context, built from this class, is
 * created on first use and shared by all instances; it also covers the classes reached through
 * getPro. toString gives indented XML, or the plain class name if marshalling fails, while toXML
 * gives unindented XML and lets the exception propagate.
 */
package com.pridavex.orbitrack.library.map.process;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "oepro")
public class OeProcess {

	//Instance variables
	private Integer id;
	private ProcessOrbitrack pro;
	private Boolean force;
	private static JAXBContext jaxbContext;
	
	public OeProcess() {}
	
	/**
	 * force is left null here, so the force attribute is omitted when marshalled.
	 */
	public OeProcess(int fileId, ProcessOrbitrack pro) {
		this.id = fileId;
		this.pro = pro;
	}
	
	@XmlAttribute(name="id", required=true)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@XmlElement(name="pro", required=true)
	public ProcessOrbitrack getPro() {
		return pro;
	}

	public void setPro(ProcessOrbitrack pro) {
		this.pro = pro;
	}
	
	@XmlAttribute(name="force")
	public Boolean getForce() {
		return force;
	}

	public void setForce(Boolean force) {
		this.force = force;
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
			return "OeProcess";
		}
		return sw.toString();
	}
	
	private static JAXBContext getContext() throws JAXBException {
		if(jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(OeProcess.class);
		}
		return jaxbContext;
	}
	
	public String toXML() throws JAXBException {
		Marshaller m = getContext().createMarshaller();
		StringWriter sw = new StringWriter();
		m.marshal(this, sw);
		return sw.toString();
	}
}
