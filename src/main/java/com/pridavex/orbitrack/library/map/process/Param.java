/*
 * Binds one process parameter: ope gives the 1-based position of the operation it targets, att the
 * attribute to set, index its key among the process parameters, and value the text to apply.
 * Equality and hash code use only index, so maps and sets treat two Params with the same index as
 * the same parameter.
 */
package com.pridavex.orbitrack.library.map.process;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "param")
public class Param {

	@XmlAttribute(name = "ope", required = true)
	public Integer getOpe() {
		return ope;
	}

	public void setOpe(Integer ope) {
		this.ope = ope;
	}

	@XmlAttribute(name = "att", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public String getAtt() {
		return att;
	}

	public void setAtt(String att) {
		this.att = att;
	}

	@XmlAttribute(name = "index", required = true)
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * This attribute has no collapsing adapter, so unlike att, value keeps its whitespace as
	 * written.
	 */
	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("param: ope=").append(this.getOpe()).append(", att=").append(this.getAtt()).append(", index=").append(this.getIndex()).append(", value=").append(this.getValue());
		return sb.toString();
	}
	
	/**
	 * All fields are Integer or String, so the copy shares no mutable state with this Param.
	 */
	public Param copy() {
		Param p = new Param();
		p.setAtt(this.getAtt());
		p.setIndex(this.getIndex());
		p.setOpe(this.getOpe());
		p.setValue(this.getValue());
		return p;
	}
	
	//Instance variables
	private Integer ope;
	private String att;
	private Integer index;
	private String value;

	//Instance methods
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// Example: index 5 gives 31 * 17 + 5 = 532; a null index gives 527.
		result = prime * result + ((index == null) ? 0 : index.hashCode());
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
		Param other = (Param) obj;
		if (index == null) {
			if (other.index != null)
				return false;
		} else if (!index.equals(other.index))
			return false;
		return true;
	}
}
