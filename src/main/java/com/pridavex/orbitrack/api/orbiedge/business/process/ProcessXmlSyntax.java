package com.pridavex.orbitrack.api.orbiedge.business.process;

/**
 * The class <b>ProcessXmlSyntax</b> is the xml structure of the configuration.
 */
public class ProcessXmlSyntax {

	/** Node Name for config file. */
	public static final String CFG_ELEM = "cfg";
	
	/** Node Name for process list. */
	public static final String PRO_ELEM = "pro";
	
	/** Tag Name for operator list. */
	public static final String OPE_ELEM = "ope";
	
	/** Tag Name for filter. */
	public static final String FLT_ELEM = "flt";
	
	/** Tag Name for Label. */
	public static final String LABEL_ELEM = "lbl";
	
	/** Tag Name for Description. */
	public static final String DESC_ELEM = "des";
	
	/** Attribute Name for enable flag. */
	public static final String ENA_ATT = "ena";
	
	/** Attribute Name for Reference. */
	public static final String REF_ATT = "ref";
	
	/** Attribute Name for Type. */
	public static final String TYPE_ATT = "typ";
	
	/** Attribute Name for first parameter. */
	public static final String P1_ATT = "p1";
	
	/** Attribute Name for second parameter. */
	public static final String P2_ATT = "p2";
}
