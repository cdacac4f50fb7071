package com.drabenix.xquery.streaming.parser.fastinfoset;

import com.drabenix.util.CharArrayReference;

import java.util.ArrayList;

/**
 * Index-addressed table whose slot 0 is filled at construction, so the first value added gets
 * index 1. Size, including that slot, is capped at MAX_TABLE_SIZE.
 */
public class DynamicStringTable {
	public static final int MAX_TABLE_SIZE = 1 << 20;

	private ArrayList m_backingList = new ArrayList();
	
	public DynamicStringTable() {
		m_backingList.add(CharArrayReference.NULL_REFERENCE);
	}
	
	/**
	 * Add a new value to the table.
	 * @return The index of the value.  If the table is full, -1 will be returned.
	 */
	public int add(CharArrayReference value) {
		assert !m_backingList.contains(value) 
			: "Attempting to add same item more than once. The value [ " + value.toString() + " ] is already present.";
		int result = -1;
		// Once the list holds MAX_TABLE_SIZE entries, the value is dropped and -1 is returned
		// instead of throwing.
		if (m_backingList.size() < MAX_TABLE_SIZE) {
			m_backingList.add(value);
			result = m_backingList.size() - 1;
		}
		return result;
	}
	
	public CharArrayReference get(int index) {
		CharArrayReference result;
		// -1 stands for "no entry" and maps to null. Any other out-of-range index throws from the
		// list.
		if (index != -1) {
			result = (CharArrayReference)m_backingList.get(index);
		} else {
			result = null;
		}
			
		return result;
	}
}
