/*
 * Keeps parsed objects in three indexes that add fills together. The label map resolves
 * references, the per-type lists serve getObjects, and the full list is what release walks to free
 * each object.
 */
package com.drabenix.xquery.streaming.parser.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PDFObjectRepository {
	
	private Map<PDFLabel, PDFObject> m_labeledMap = new HashMap();
	private Map<Integer, List<PDFObject>> m_typeMap = new HashMap();
	private List<PDFObject> m_objects = new ArrayList();

	public void add (PDFObject object) {
		assert(object != null) : "PDFObjectRepository::add(): object is null";
		
		if (object.isLabeled()) {
			PDFLabel label = object.getLabel();
			// A later object with an equal label replaces the earlier one in this map, though both
			// stay in the type and full lists.
			m_labeledMap.put(label, object);
		}
		
		Integer type = object.getType();
		List<PDFObject> objects = m_typeMap.get(type);
		
		if (objects == null) {
			objects = new ArrayList();
			m_typeMap.put(type, objects);
		}
		
		objects.add(object);
		m_objects.add(object);
	}
	
	public PDFObject resolve (PDFLabel label) {
		return m_labeledMap.get(label);
	}
	
	/**
	 * Returns null, not an empty iterator, when no object of this type was added.
	 */
	public Iterator<PDFObject> getObjects (int type) {
		Iterator<PDFObject> itr = null;
		
		List<PDFObject> objects = (List) m_typeMap.get(type);
		
		if (objects != null) {
			itr = objects.iterator();
		}
		
		return itr;
	}
	
	/**
	 * The indexes are cleared first; release is then called once per add, so an object added twice
	 * is released twice.
	 */
	public void release () {
		m_labeledMap.clear();
		m_typeMap.clear();
	
		for (PDFObject obj : m_objects) {
			obj.release();
		}
		
		m_objects.clear();
	}
}
