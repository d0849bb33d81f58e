/*
 * Models a process definition as the pro element: the flt, cfg and epc attributes, an optional
 * params block, lbl and des texts, and an ordered list of operations. fromXML reads it from a
 * string or a file, and toString and toXML write it back, all through one JAXB context created on
 * first use. setValueByParam looks up a Param by index and uses its ope and att to choose the
 * target Operation and a setter from Operation's static map. name never appears in the XML and is
 * the sole basis of equality.
 */
package com.pridavex.orbitrack.library.map.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "pro")
public class ProcessOrbitrack {

	//Instance variables
	private String name;
	private String flt;
	private Integer cfg;
	private String epc;
	private Map<Integer, Param> params;
	private String lbl;
	private String des;
	private List<Operation> operations;
	
	private static JAXBContext jaxbContext;
	
	/**
	 * Transient, so fromXML leaves name null; the caller has to set it.
	 */
	@XmlTransient
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "flt", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getFlt() {
		return flt;
	}

	public void setFlt(String flt) {
		this.flt = flt;
	}

	@XmlAttribute(name = "cfg", required = true)
	public Integer getCfg() {
		return cfg;
	}

	public void setCfg(Integer cfg) {
		this.cfg = cfg;
	}

	@XmlAttribute(name = "epc")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getEpc() {
		return epc;
	}

	public void setEpc(String epc) {
		this.epc = epc;
	}

	/**
	 * MapParamAdapter writes the map as a params element with param children and rebuilds it keyed
	 * by each Param's index.
	 */
	@XmlElement(name = "params")
	@XmlJavaTypeAdapter(MapParamAdapter.class)
	public Map<Integer, Param> getParams() {
		return params;
	}

	public void setParams(Map<Integer, Param> params) {
		this.params = params;
	}

	@XmlElement(name = "lbl")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getLbl() {
		return lbl;
	}

	public void setLbl(String lbl) {
		this.lbl = lbl;
	}

	@XmlElement(name = "des")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	@XmlElement(name = "ope")
	public List<Operation> getOperations() {
		// Created on first access, so this getter never returns null and callers can iterate it
		// directly.
		if(operations == null) {
			operations = new ArrayList<Operation>();
		}
		return operations;
	}

	public void setOperations(List<Operation> operations) {
		this.operations = operations;
	}
	
	//Instance methods
	@Override
	public String toString() {
		//Marshal to XML
		StringWriter sw = new StringWriter();
		try {
			Marshaller m = getContext().createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(this, sw);
		} catch (JAXBException e) {
			return "ProcessOrbitrack";
		}
		return sw.toString();
	}
	
	public String toXML(boolean withParams) throws JAXBException {
		Marshaller m = getContext().createMarshaller();
		StringWriter sw = new StringWriter();
		// Hides params by setting the field to null during marshalling, which leaves the params
		// element out, then puts the saved map back; the object itself changes while marshal runs.
		Map<Integer, Param> pars = null;
		if(!withParams) {
			pars = this.getParams();
			this.setParams(null);
		}
		m.marshal(this, sw);
		if(pars != null) {
			this.setParams(pars);
		}
		return sw.toString();
	}
	
	public boolean setValueByParam(Integer paramIndex, String value) {
		if(this.getParams() == null) {
			return false;
		}
		Param param = this.getParams().get(paramIndex);
		// ope is 1-based: with 3 operations, ope 3 selects getOperations().get(2), while ope 4
		// returns false.
		if(param == null || param.getOpe() > this.getOperations().size()) {
			return false;
		}
		Operation op = this.getOperations().get(param.getOpe() - 1);
		// att picks the setter by name (typ, ena, ref, p1 or p2); an unknown att returns false and
		// leaves every operation untouched.
		ValueSetter<Operation, String> setter = Operation.getSetters().get(param.getAtt());
		if(setter == null) {
			return false;
		} else {
			return setter.setValue(op, value);
		}
	}
	
	/**
	 * Deep copy: each Operation and Param is copied through its own copy method, so edits made
	 * through the copy's setValueByParam leave this process unchanged. Without withName the copy's
	 * name is null, so the copy equals the original only if the original's name is also null.
	 */
	public ProcessOrbitrack copy(boolean withName) throws JAXBException {
		ProcessOrbitrack copy = new ProcessOrbitrack();
		copy.setCfg(this.getCfg());
		copy.setDes(this.getDes());
		copy.setEpc(this.getEpc());
		copy.setFlt(this.getFlt());
		copy.setLbl(this.getLbl());
		if(withName) {
			copy.setName(this.getName());
		}
		List<Operation> ops = new ArrayList<Operation>();
		for(Operation op : this.getOperations()) {
			ops.add(op.copy());
		}
		copy.setOperations(ops);
		if(this.getParams() == null) {
			copy.setParams(null);
		} else {
			Map<Integer, Param> ps = new HashMap<Integer, Param>();
			for(Map.Entry<Integer, Param> entry : this.getParams().entrySet()) {
				ps.put(entry.getKey(), entry.getValue().copy());
			}
			copy.setParams(ps);
		}
		return copy;
	}

	public List<Param> getParamsForOpe(int opeIndex) {
		List<Param> params = new ArrayList<Param>();
		if(this.getParams() == null) return params;
		// Collects the first run of consecutive Params whose ope matches, in the map's iteration
		// order, and stops at the first non-match after a match; matches that come after another
		// ope are not picked up.
		boolean found = false;
		for(Param p : this.getParams().values()) {
			if(p.getOpe() == opeIndex) {
				found = true;
				params.add(p);
			} else if(found) {
				break;
			}
		}
		return params;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// Only name counts, matching equals, so two processes with different content but the same
		// name are equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProcessOrbitrack other = (ProcessOrbitrack) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	//STATIC METHODS
	public static ProcessOrbitrack fromXML(String xmlString) throws JAXBException {
		BufferedReader reader = new BufferedReader(new StringReader(xmlString));
		return (ProcessOrbitrack) getContext().createUnmarshaller().unmarshal(reader);
	}
	
	public static ProcessOrbitrack fromXML(File processFile) throws JAXBException {
		return (ProcessOrbitrack) getContext().createUnmarshaller().unmarshal(processFile);
	}
	
	private static JAXBContext getContext() throws JAXBException {
		if(jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(ProcessOrbitrack.class);
		}
		return jaxbContext;
	}
}
