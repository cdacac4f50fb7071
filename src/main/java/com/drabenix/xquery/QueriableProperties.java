/*
 * Property names for queriables, held as QNames in one shared QNameTable; the built-in names have
 * no namespace, and further names or ids are looked up in that same table.
 */
package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

public abstract class QueriableProperties {
	public static final QNameTable PROPERTIES_TABLE = new QNameTable();
	
	public static final QName VERSION = PROPERTIES_TABLE.getName(null, "version");
	public static final QName URI = PROPERTIES_TABLE.getName(null, "uri");
	public static final QName BASIS_URI = PROPERTIES_TABLE.getName(null, "basis-uri");
	/**
	 * Uses an underscore where the neighbouring names use hyphens, so lookups must spell it
	 * exactly this way.
	 */
	public static final QName SHOULD_NOT_ENCODE_URI = PROPERTIES_TABLE.getName(null, "should_not_encode");
	public static final QName MAINTAIN_URI_FIDELITY = PROPERTIES_TABLE.getName(null, "maintain-uri-fidelity");

	public static QName register(String namespaceUri, String localPart) {
		return PROPERTIES_TABLE.get(namespaceUri, localPart);
	}
	
	public static QName getProperty(int id) {
		return PROPERTIES_TABLE.get(id);
	}
}
