/*
 * Per-element mode flags and counters for JSON writing, with reset clearing only the member count
 * and XML mode and inherit copying the XML and value modes and, only from a parent in array mode,
 * the array element name.
 */
package com.drabenix.xquery.serialize.json;

import com.drabenix.util.xml.QName;

public class JSONState {
	QName m_name;
	/**
	 * Members written so far in this state; a count above 1 after incrementing means a comma is
	 * needed.
	 */
	int m_objects;
	boolean m_asXML;
	boolean m_asArray;
	boolean m_asValue;
	QName m_arrayName;
	QName m_arrayElementName;
	boolean m_inOpenObject;
	boolean m_closeObject;
	
	/**
	 * Other flags keep their old values, as inherit overwrites them when a parent is given.
	 */
	public JSONState reset()
	{
		m_objects = 0;
		m_asXML = false;
		return this;
	}
	
	public JSONState inherit(QName qName, JSONState parentState)
	{
		m_name = qName;
		if (parentState != null)
		{
			m_asXML = parentState.m_asXML;
			m_asValue = parentState.m_asValue;
			// Outside array mode the element name is cleared so it does not leak into nested
			// elements.
			m_arrayElementName = parentState.m_asArray ? parentState.m_arrayElementName : null;
		}
		return this;
	}
}
