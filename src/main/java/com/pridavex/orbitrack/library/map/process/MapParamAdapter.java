/*
 * Converts between the map of Param keyed by index and a Params wrapper that holds a set of param
 * elements, so the map is written as a list of param children. Unmarshalling keys each Param by
 * its own index.
 */
package com.pridavex.orbitrack.library.map.process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MapParamAdapter extends XmlAdapter<MapParamAdapter.Params, Map<Integer, Param>> {

	@XmlRootElement(name = "params")
	public static class Params {
		private Set<Param> params;
		@XmlElement(name = "param")
		public Set<Param> getParams() {
			// Created on first access, so marshal can add to it without a null check.
			if(params == null) {
				params = new HashSet<Param>();
			}
			return params;
		}
		public void setParams(Set<Param> params) {
			this.params = params;
		}
	}

	@Override
	public Params marshal(Map<Integer, Param> map) throws Exception {
		if(map == null) return null;
		Params params = new Params();
		// Param equality uses only index, so the set keeps one Param per index.
		params.getParams().addAll(map.values());
		return params;
	}

	@Override
	public Map<Integer, Param> unmarshal(Params params) throws Exception {
		if(params == null) return null;
		Map<Integer, Param> map = new HashMap<Integer, Param>();
		for(Param p : params.getParams()) {
			map.put(p.getIndex(), p);
		}
		return map;
	}

}
